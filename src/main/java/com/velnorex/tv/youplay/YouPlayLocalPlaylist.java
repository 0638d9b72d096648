/*
 * Serializable record of a user playlist. A random UUID id and the creation time are set when the
 * object is built, the name is trimmed, and videos are held as PlaylistItem entries in an
 * ArrayList.
 */
package com.velnorex.tv.youplay;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnorex.tv.playlist.PlaylistItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Named user playlist of video items.
 */
public final class YouPlayLocalPlaylist implements Serializable {

    public String id = UUID.randomUUID().toString();
    public String name = "";
    public long createdAtMs = System.currentTimeMillis();
    @NonNull
    public List<PlaylistItem> items = new ArrayList<>();

    public YouPlayLocalPlaylist() {
    }

    public YouPlayLocalPlaylist(@NonNull String name) {
        this.name = name.trim();
    }

    /**
     * Returns 0 if items has been set to null, since the field is public.
     */
    public int videoCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Scans the items one by one and matches on getVideoId; null and empty ids never match.
     */
    public boolean containsVideo(@Nullable String videoId) {
        if (videoId == null || videoId.isEmpty() || items == null) {
            return false;
        }
        for (PlaylistItem item : items) {
            if (item != null && videoId.equals(item.getVideoId())) {
                return true;
            }
        }
        return false;
    }
}
