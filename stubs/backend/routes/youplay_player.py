# Stand-in (not the product's server) for the YouPlay player: video detail, audio tracks and the
# HLS playlists + segments of each video, built from the YouPlay catalog in data/youplay.json
# (read-only here) plus data/youplay_player.json (extra audio dubs / chapters by video id).
import re
import urllib.parse

from routes.youplay import AUTH_HEADER, art_url, channel_by_id, token_valid
from server import json_response as _json

API_HOST = "api.streaming.example"
CDN_HOST = "cdn.stream-host.example"
CDN_BASE = "http://" + CDN_HOST

SEGMENT_SECONDS = 4
# One MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, mono. All-zero side info and main data
# decode as silence. 144 * 128000 / 44100 = 417 bytes, 1152 samples (~26.1 ms) per frame.
_MP3_FRAME = bytes([0xFF, 0xFB, 0x90, 0xC4]) + bytes(417 - 4)
_FRAME_SECONDS = 1152.0 / 44100.0
# Live videos are served as a sliding window of this many segments.
LIVE_WINDOW = 5

_CHAPTER_LINE = re.compile(r"^\s*((?:\d{1,2}:)?\d{1,2}:\d{2})\s+[-–·]?\s*(.+?)\s*$")

ORIGINAL_LANGUAGE = "es"
_LANG_LABELS = {
    "es": "Español", "en": "English", "pt": "Português", "fr": "Français",
    "it": "Italiano", "de": "Deutsch",
}


def _error(status, msg):
    return _json({"ok": False, "error": msg}, status)


def _find_video(req, vid):
    for v in req.state.data("youplay")["videos"]:
        if v["id"] == vid:
            return v
    return None


def _extras(req, vid):
    return req.state.data("youplay_player").get(vid) or {}


def _is_live(video):
    return video.get("type") == "live"


def _playlist_url(vid, lang=None):
    q = {"ch": vid}
    if lang:
        q["lang"] = lang
    return CDN_BASE + "/get-watch-yt.m3u8?" + urllib.parse.urlencode(q)


def _audio_tracks(req, video):
    """Original language first (the default), then the dubs listed for the video."""
    vid = video["id"]
    tracks = [{
        "language": ORIGINAL_LANGUAGE,
        "label": _LANG_LABELS[ORIGINAL_LANGUAGE],
        "url": _playlist_url(vid),
        "is_original": True,
        "dubbed_auto": False,
        "is_default": True,
    }]
    for dub in _extras(req, vid).get("dubs", []):
        lang = dub["language"]
        tracks.append({
            "language": lang,
            "label": _LANG_LABELS.get(lang, lang),
            "url": _playlist_url(vid, lang),
            "is_original": False,
            "dubbed_auto": bool(dub.get("auto")),
            "is_default": False,
        })
    return tracks


def _chapters(req, video):
    """Chapters listed for the video, else the "m:ss Title" lines of its description."""
    listed = _extras(req, video["id"]).get("chapters")
    if listed:
        return [{"start_time": float(c["start"]), "title": c["title"]} for c in listed]
    out = []
    for line in (video.get("description") or "").splitlines():
        m = _CHAPTER_LINE.match(line)
        if not m:
            continue
        secs = 0
        for part in m.group(1).split(":"):
            secs = secs * 60 + int(part)
        out.append({"start_time": float(secs), "title": m.group(2)})
    # A chapter list only counts when it starts at 0:00 and has at least two entries.
    if len(out) < 2 or out[0]["start_time"] != 0:
        return []
    return out


def _video_param(req):
    if not token_valid(req.headers.get(AUTH_HEADER)):
        return None, _error(401, "token inválido")
    vid = (req.param("ch") or "").strip()
    if not vid:
        return None, _error(400, "missing ch")
    video = _find_video(req, vid)
    if video is None:
        return None, _error(404, "video not found")
    return video, None


def get_yt_tracks(req):
    video, err = _video_param(req)
    if err:
        return err
    tracks = _audio_tracks(req, video)
    return _json({
        "ok": True,
        "video_id": video["id"],
        "multi_audio": len(tracks) > 1,
        "audio_tracks": tracks,
    })


def get_yt_video(req):
    video, err = _video_param(req)
    if err:
        return err
    vid = video["id"]
    tracks = _audio_tracks(req, video)
    channel = channel_by_id(req, video["channel_id"])
    return _json({
        "ok": True,
        "video_id": vid,
        "title": video.get("title"),
        "description": video.get("description") or "",
        "url": _playlist_url(vid),
        "thumbnail": art_url("v", vid, "hq"),
        "duration": 0 if _is_live(video) else float(video.get("duration") or 0),
        "is_live": _is_live(video),
        "view_count": int(video.get("view_count") or 0),
        "channel": {
            "id": channel["id"],
            "name": channel["name"],
            "handle": channel["handle"],
            "avatar": art_url("c", channel["id"], "avatar"),
            "follower_count": int(channel.get("subscriber_count") or 0),
        },
        "chapters": _chapters(req, video),
        "multi_audio": len(tracks) > 1,
        "audio_tracks": tracks,
    })


def _track_language(req, video, lang):
    """The language asked for, if the video has that track; None when it doesn't."""
    langs = [t["language"] for t in _audio_tracks(req, video)]
    if not lang:
        return langs[0]
    return lang if lang in langs else None


def _segment_count(video):
    dur = float(video.get("duration") or 0)
    return max(1, int(-(-dur // SEGMENT_SECONDS)))


def get_watch_yt(req):
    video, err = _video_param(req)
    if err:
        return err
    vid = video["id"]
    lang = _track_language(req, video, req.query.get("lang"))
    if lang is None:
        return _error(404, "audio track not found")

    def seg(n):
        return "yt-seg.mp3?" + urllib.parse.urlencode({"ch": vid, "lang": lang, "n": n})

    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEGMENT_SECONDS]
    if _is_live(video):
        # Live: the window slides with the memory clock the server keeps per video.
        live = req.state.memory.setdefault("youplay_live_seq", {})
        first = live.get(vid, 0)
        live[vid] = first + 1
        lines.append("#EXT-X-MEDIA-SEQUENCE:%d" % first)
        for n in range(first, first + LIVE_WINDOW):
            lines += ["#EXTINF:%.3f," % SEGMENT_SECONDS, seg(n)]
    else:
        total = float(video.get("duration") or 0)
        count = _segment_count(video)
        lines.append("#EXT-X-MEDIA-SEQUENCE:0")
        lines.append("#EXT-X-PLAYLIST-TYPE:VOD")
        for n in range(count):
            length = min(SEGMENT_SECONDS, total - n * SEGMENT_SECONDS) if total > 0 else SEGMENT_SECONDS
            lines += ["#EXTINF:%.3f," % length, seg(n)]
        lines.append("#EXT-X-ENDLIST")
    return 200, "application/vnd.apple.mpegurl", "\n".join(lines) + "\n"


def yt_segment(req):
    video, err = _video_param(req)
    if err:
        return err
    if _track_language(req, video, req.query.get("lang")) is None:
        return _error(404, "audio track not found")
    try:
        n = int(req.query.get("n", ""))
    except ValueError:
        return _error(400, "bad segment number")
    if n < 0 or (not _is_live(video) and n >= _segment_count(video)):
        return _error(404, "segment out of range")
    seconds = SEGMENT_SECONDS
    if not _is_live(video) and float(video.get("duration") or 0) > 0:
        seconds = min(SEGMENT_SECONDS, float(video["duration"]) - n * SEGMENT_SECONDS)
    frames = max(1, int(round(seconds / _FRAME_SECONDS)))
    return 200, "audio/mpeg", _MP3_FRAME * frames


ROUTES = {
    (API_HOST, "/get-yt-tracks.json"): get_yt_tracks,
    (API_HOST, "/get-yt-video.json"): get_yt_video,
    (CDN_HOST, "/get-watch-yt.m3u8"): get_watch_yt,
    (CDN_HOST, "/yt-seg.mp3"): yt_segment,
}
