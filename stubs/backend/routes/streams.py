# Stand-in (not the product's CDN) for the channel streams: live HLS playlists and MPEG-TS
# segments it generates itself (silent AAC), plus what the player's resolvers and auth recovery
# ask for: cookie_url JSON, a stream that answers 401 until its cookie is set, redirects to
# tokenised URLs, portal JSON and shared-playlist JSON. Behaviour per stream: data/streams.json.
import hashlib
import hmac
import time

from server import STATE, json_response as _json

CDN_HOST = "cdn.stream-host.example"
CDN_BASE = "http://" + CDN_HOST

SAMPLE_RATE = 44100
FRAME_SAMPLES = 1024
# Silent AAC-LC stereo raw frame (one channel pair element of zeros).
SILENT_AAC = bytes([0x21, 0x00, 0x49, 0x90, 0x02, 0x19, 0x00, 0x23, 0x80])
PMT_PID = 0x1000
AUDIO_PID = 0x101


def _cfg(req):
    return req.state.data("streams")


def _slug(path):
    # /live/<slug>/index.m3u8 or /live/<slug>/segment.ts
    parts = path.strip("/").split("/")
    return parts[1] if len(parts) >= 3 else ""


def _rule(req, slug):
    return _cfg(req)["streams"].get(slug, {})


def _token(req, slug, exp):
    msg = ("%s:%d" % (slug, exp)).encode()
    return hmac.new(_cfg(req)["cookie_secret"].encode(), msg, hashlib.sha256).hexdigest()[:32]


def _cookie_value(req, slug):
    return _token(req, "cookie:" + slug, 0)


def _check(req, slug):
    """Returns an error response when the request may not have this stream, else None."""
    rule = _rule(req, slug)
    if rule.get("status"):
        return _json({"error": "stream unavailable"}, rule["status"])
    for name, value in rule.get("require_headers", {}).items():
        if req.headers.get(name.lower()) != value:
            return _json({"error": "missing or wrong header " + name}, 403)
    if rule.get("cookie"):
        cookies = {}
        for part in req.headers.get("cookie", "").split(";"):
            if "=" in part:
                k, v = part.strip().split("=", 1)
                cookies[k] = v
        if cookies.get(rule["cookie"]) != _cookie_value(req, slug):
            return _json({"error": "auth required"}, 401)
    if rule.get("token"):
        try:
            exp = int(req.query.get("exp", "0"))
        except ValueError:
            exp = 0
        if exp < time.time() or req.query.get("token") != _token(req, slug, exp):
            return None if req.path.endswith(".m3u8") and "token" not in req.query else \
                _json({"error": "bad token"}, 403)
    return None


def playlist(req):
    slug = _slug(req.path)
    denied = _check(req, slug)
    if denied:
        return denied
    rule = _rule(req, slug)
    suffix = ""
    if rule.get("token"):
        if "token" not in req.query:
            exp = int(time.time()) + 600
            loc = "%s?token=%s&exp=%d" % (req.path, _token(req, slug, exp), exp)
            return 302, "text/plain", "", {"Location": loc}
        suffix = "&token=%s&exp=%s" % (req.query["token"], req.query["exp"])
    cfg = _cfg(req)
    seg = cfg["segment_seconds"]
    last = int(time.time() // seg)
    first = max(0, last - cfg["window_segments"] + 1)
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % seg,
             "#EXT-X-MEDIA-SEQUENCE:%d" % first]
    for n in range(first, last + 1):
        lines += ["#EXTINF:%.3f," % seg, "segment.ts?seq=%d%s" % (n, suffix)]
    return 200, "application/vnd.apple.mpegurl", "\n".join(lines) + "\n", {"Cache-Control": "no-store"}


def segment(req):
    slug = _slug(req.path)
    denied = _check(req, slug)
    if denied:
        return denied
    try:
        seq = int(req.query.get("seq", ""))
    except ValueError:
        return _json({"error": "seq"}, 400)
    return 200, "video/mp2t", _ts_segment(seq, _cfg(req)["segment_seconds"])


def cookies(req):
    """cookie_url of a channel: the cookies its stream asks for."""
    slug = req.query.get("canal", "")
    name = _rule(req, slug).get("cookie")
    if not name:
        return _json({"error": "unknown channel"}, 404)
    return _json({"cookies": [{"name": name, "value": _cookie_value(req, slug),
                               "domain": CDN_HOST, "path": "/live/" + slug + "/",
                               "expires": int(time.time()) + 3600}]})


def portal(req):
    name = req.path.rsplit("/", 1)[-1]
    entry = _cfg(req).get("portal", {}).get(name)
    if not entry:
        return _json({"error": "unknown channel"}, 404)
    return _json({"url": "%s/live/%s/index.m3u8" % (CDN_BASE, entry["stream"]),
                  "headers": entry.get("headers", {})})


def shared_playlist(req):
    pid = req.query.get("id", "")
    entry = _cfg(req).get("playlists", {}).get(pid)
    if not entry:
        return _json({"ok": False, "items": []})
    items = [{"video_id": "%s-%d" % (pid, i), "title": s, "type": "video",
              "url": "%s/live/%s/index.m3u8" % (CDN_BASE, s)} for i, s in enumerate(entry["streams"])]
    return _json({"ok": True, "playlist_id": pid, "playlist_title": entry["title"],
                  "uploader": entry.get("uploader"), "total": len(items), "items": items})


# ---- MPEG-TS ---------------------------------------------------------------------------------

def _crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) & 0xFFFFFFFF if crc & 0x80000000 else (crc << 1) & 0xFFFFFFFF
    return crc


def _section(table_id, ext_id, body):
    length = 5 + len(body) + 4
    head = bytes([table_id, 0xB0 | (length >> 8), length & 0xFF, ext_id >> 8, ext_id & 0xFF,
                  0xC1, 0x00, 0x00])
    sec = head + body
    return sec + _crc32_mpeg(sec).to_bytes(4, "big")


def _packets(pid, payload, counters, pcr=None):
    out = []
    first = True
    while payload or first:
        header = bytes([0x47, (0x40 if first else 0) | (pid >> 8), pid & 0xFF])
        adapt = b""
        if first and pcr is not None:
            base = pcr
            adapt = bytes([0x10]) + bytes([(base >> 25) & 0xFF, (base >> 17) & 0xFF, (base >> 9) & 0xFF,
                                           (base >> 1) & 0xFF, ((base & 1) << 7) | 0x7E, 0x00])
        room = 184 - (len(adapt) + 1 if adapt else 0)
        chunk, payload = payload[:room], payload[room:]
        if len(chunk) < room:
            # stuffing through the adaptation field
            need = 184 - len(chunk)
            flags = adapt[:1] if adapt else b"\x00"
            rest = adapt[1:] if adapt else b""
            if need == 1:
                adapt_field = bytes([0])
            else:
                adapt_field = bytes([need - 1]) + flags + rest + b"\xff" * (need - 2 - len(rest))
        elif adapt:
            adapt_field = bytes([len(adapt)]) + adapt
        else:
            adapt_field = b""
        cc = counters.get(pid, 0)
        counters[pid] = (cc + 1) & 0x0F
        ctrl = 0x30 if adapt_field else 0x10
        out.append(header + bytes([ctrl | cc]) + adapt_field + chunk)
        first = False
    return b"".join(out)


def _pts(value, marker=0x21):
    return bytes([marker | ((value >> 29) & 0x0E), (value >> 22) & 0xFF, ((value >> 14) & 0xFE) | 1,
                  (value >> 7) & 0xFF, ((value << 1) & 0xFE) | 1])


def _adts(raw):
    length = 7 + len(raw)
    # AAC LC (profile 1), 44.1 kHz (index 4), 2 channels, no CRC
    return bytes([0xFF, 0xF1, (1 << 6) | (4 << 2) | (2 >> 2), ((2 & 3) << 6) | (length >> 11),
                  (length >> 3) & 0xFF, ((length & 7) << 5) | 0x1F, 0xFC]) + raw


def _ts_segment(seq, seconds):
    counters = {}
    pat = _section(0x00, 1, bytes([0x00, 0x01, 0xE0 | (PMT_PID >> 8), PMT_PID & 0xFF]))
    pmt = _section(0x02, 1, bytes([0xE0 | (AUDIO_PID >> 8), AUDIO_PID & 0xFF, 0xF0, 0x00,
                                   0x0F, 0xE0 | (AUDIO_PID >> 8), AUDIO_PID & 0xFF, 0xF0, 0x00]))
    out = [_packets(0, b"\x00" + pat, counters), _packets(PMT_PID, b"\x00" + pmt, counters)]
    frames = int(seconds * SAMPLE_RATE / FRAME_SAMPLES)
    start = seq * seconds * SAMPLE_RATE
    frame = _adts(SILENT_AAC)
    for i in range(frames):
        pts = ((start + i * FRAME_SAMPLES) * 90000 // SAMPLE_RATE + 90000) % (1 << 33)
        pes = b"\x00\x00\x01\xC0" + (3 + 5 + len(frame)).to_bytes(2, "big") + b"\x80\x80\x05" \
            + _pts(pts) + frame
        out.append(_packets(AUDIO_PID, pes, counters, pcr=pts if i == 0 else None))
    return b"".join(out)


# ---- routes ----------------------------------------------------------------------------------

def _stream_slugs():
    slugs = set(STATE.data("streams")["streams"])
    for cat in STATE.data("catalog").get("categories", []):
        for ch in cat.get("channels", []):
            for s in ch.get("streams", []):
                slugs.add(_slug(s.get("path", "")))
    slugs.discard("")
    return slugs


def _routes():
    table = {(CDN_HOST, "/auth/cookies.json"): cookies,
             ("*", "/get-playlist.json"): shared_playlist}
    for slug in _stream_slugs():
        table[("*", "/live/%s/index.m3u8" % slug)] = playlist
        table[("*", "/live/%s/segment.ts" % slug)] = segment
    for name in STATE.data("streams").get("portal", {}):
        table[("*", "/channels/" + name)] = portal
    return table


ROUTES = _routes()
