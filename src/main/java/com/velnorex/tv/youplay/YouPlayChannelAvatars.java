/*
 * Picks a channel avatar URL and a channel identifier for a playlist item by trying sources in a
 * fixed order and returning the first non-empty value, or null when every source is empty. resolve
 * falls back from the hint URL to the item's own thumbnail, then the video detail, then a peer
 * item that shares the channel id. channelSource prefers the detail's handle or id over the item's
 * channel id or the handle taken from its channel URL.
 */
package com.velnorex.tv.youplay;

import android.net.Uri;
import android.text.TextUtils;

import com.velnorex.tv.playlist.PlaylistItem;

import java.util.List;

/**
 * Resolves a channel avatar URL from a hint URL, the item, the video detail, then same-channel peers.
 */
public final class YouPlayChannelAvatars {

    private YouPlayChannelAvatars() {
    }

    public static String resolve(
            PlaylistItem playlistItem,
            YouPlayVideoDetail detail,
            List<PlaylistItem> peers,
            String avatarHintUrl
    ) {
        // Only the hint URL goes through normalizeMediaUrl; values from the later sources are
        // returned as stored.
        if (!TextUtils.isEmpty(avatarHintUrl)) {
            return PlaylistItem.normalizeMediaUrl(avatarHintUrl);
        }
        if (playlistItem != null) {
            String t = playlistItem.getChannelThumbnail();
            if (!TextUtils.isEmpty(t)) {
                return t;
            }
        }
        if (detail != null) {
            String t = detail.pickChannelAvatarUrl();
            if (!TextUtils.isEmpty(t)) {
                return t;
            }
        }
        // The peer search needs the target item for its channel id, and a null peer list skips it.
        if (playlistItem != null && peers != null) {
            String sameChannel = findPeerChannelThumbnail(playlistItem, peers);
            if (!TextUtils.isEmpty(sameChannel)) {
                return sameChannel;
            }
        }
        return null;
    }

    public static String channelSource(PlaylistItem playlistItem, YouPlayVideoDetail detail) {
        if (detail != null && detail.getChannel() != null) {
            YouPlayVideoDetail.Channel ch = detail.getChannel();
            if (!TextUtils.isEmpty(ch.handle)) {
                return ch.handle;
            }
            if (!TextUtils.isEmpty(ch.id)) {
                return ch.id;
            }
        }
        if (playlistItem != null) {
            if (!TextUtils.isEmpty(playlistItem.getChannelId())) {
                return playlistItem.getChannelId();
            }
            String url = playlistItem.getChannelUrl();
            if (!TextUtils.isEmpty(url)) {
                String h = extractHandleFromChannelUrl(url);
                if (!TextUtils.isEmpty(h)) {
                    return h;
                }
            }
        }
        return null;
    }

    /**
     * Matches on exact channel id, so a target without an id finds nothing. The first matching
     * peer with a thumbnail wins in list order, and the target itself is skipped by identity.
     */
    private static String findPeerChannelThumbnail(PlaylistItem target, List<PlaylistItem> peers) {
        String targetId = target.getChannelId();
        if (TextUtils.isEmpty(targetId)) {
            return null;
        }
        for (PlaylistItem p : peers) {
            if (p == null || p == target) {
                continue;
            }
            if (targetId.equals(p.getChannelId()) && !TextUtils.isEmpty(p.getChannelThumbnail())) {
                return p.getChannelThumbnail();
            }
        }
        return null;
    }

    /**
     * Reads the handle from the ch query parameter; a URL without it, or one that throws while
     * parsing, yields null.
     */
    private static String extractHandleFromChannelUrl(String channelUrl) {
        try {
            Uri u = Uri.parse(channelUrl);
            if (u == null) {
                return null;
            }
            String ch = u.getQueryParameter("ch");
            if (!TextUtils.isEmpty(ch)) {
                return ch;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
