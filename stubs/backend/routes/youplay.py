# Stand-in (not the product's server) for YouPlay browse: the CDN token, search, channel pages and
# categories, answered from the small catalog in data/youplay.json (videos, channels, categories).
import base64
import calendar
import hashlib
import hmac
import json
import time
import unicodedata
import urllib.parse

from server import json_response as _json, png as _png

API_HOST = "api.streaming.example"
CDN_HOST = "cdn.stream-host.example"
API_BASE = "http://" + API_HOST
CDN_BASE = "http://" + CDN_HOST

TOKEN_SECRET = b"youplay-standin-token-key"
TOKEN_TTL = 3600
AUTH_HEADER = "xauthorization"


def _error(status, msg):
    return _json({"ok": False, "error": msg}, status)


def _catalog(req):
    return req.state.data("youplay")


# ---- token ------------------------------------------------------------------------------------

def _b64(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode("ascii")


def _sign(payload):
    return hmac.new(TOKEN_SECRET, payload.encode("ascii"), hashlib.sha256).hexdigest()[:32]


def issue_token(usuario, device, now=None):
    exp = int(now if now is not None else time.time()) + TOKEN_TTL
    payload = _b64(json.dumps({"u": usuario, "d": device, "exp": exp}, separators=(",", ":")).encode("utf-8"))
    return payload + "." + _sign(payload)


def token_valid(token, now=None):
    """True for a token this server signed that has not expired."""
    if not token or "." not in token:
        return False
    payload, sig = token.rsplit(".", 1)
    if not hmac.compare_digest(_sign(payload), sig):
        return False
    try:
        body = json.loads(base64.urlsafe_b64decode(payload + "=" * (-len(payload) % 4)))
    except ValueError:
        return False
    return int(body.get("exp", 0)) > int(now if now is not None else time.time())


def get_yt_token(req):
    usuario = (req.param("usuario") or "").strip()
    device = (req.param("device") or "").strip()
    if not usuario or not device:
        return _error(400, "usuario y device requeridos")
    return _json({"ok": True, "token": issue_token(usuario, device), "expires_in": TOKEN_TTL})


def _authorized(req):
    return token_valid(req.headers.get(AUTH_HEADER))


# ---- items ------------------------------------------------------------------------------------

def _fold(text):
    """Lower case without accents, so "Música" matches "musica"."""
    norm = unicodedata.normalize("NFKD", text or "")
    return "".join(ch for ch in norm if not unicodedata.combining(ch)).lower()


def _words(text):
    out, cur = [], []
    for ch in _fold(text):
        if ch.isalnum():
            cur.append(ch)
        elif cur:
            out.append("".join(cur))
            cur = []
    if cur:
        out.append("".join(cur))
    return out


def _published_ts(v):
    try:
        return calendar.timegm(time.strptime(v["published"], "%Y-%m-%dT%H:%M:%SZ"))
    except (KeyError, ValueError):
        return 0


def channel_by_id(req, cid):
    for c in _catalog(req)["channels"]:
        if c["id"] == cid:
            return c
    return None


def _find_channel(req, ref):
    ref = (ref or "").strip()
    key = ref.lower().lstrip("@")
    for c in _catalog(req)["channels"]:
        if c["id"] == ref or c["handle"].lower().lstrip("@") == key:
            return c
    return None


def _channel_url(cid):
    return API_BASE + "/get-yt-channel.json?ch=" + urllib.parse.quote(cid)


def art_url(kind, ref, q):
    """Placeholder art of a video (kind "v") or channel ("c"), served by yt_thumb below."""
    return CDN_BASE + "/yt-thumb.png?%s=%s&q=%s" % (kind, urllib.parse.quote(ref), q)


def video_item(req, v):
    """A video as the app's PlaylistItem reads it."""
    name = channel_by_id(req, v["channel_id"])["name"]
    live = v.get("type") == "live"
    item = {
        "video_id": v["id"],
        "title": v["title"],
        "duration": 0 if live else v.get("duration", 0),
        "uploader": name,
        "url": CDN_BASE + "/get-watch-yt.m3u8?ch=" + urllib.parse.quote(v["id"]),
        "channel_id": v["channel_id"],
        "channel_name": name,
        "channel_url": _channel_url(v["channel_id"]),
        "channel_thumbnail": art_url("c", v["channel_id"], "avatar"),
        "type": "live" if live else "video",
        "thumbnail": art_url("v", v["id"], "hq"),
        "view_count": v.get("view_count", 0),
        "live_status": "is_live" if live else "not_live",
        "upload_date": v["published"][:10].replace("-", ""),
        "description": v.get("description"),
    }
    if live:
        item["release_timestamp"] = _published_ts(v)
    return item


def channel_item(c):
    return {
        "video_id": c["id"],
        "title": c["name"],
        "channel_id": c["id"],
        "channel_name": c["name"],
        "channel_url": _channel_url(c["id"]),
        "channel_thumbnail": art_url("c", c["id"], "avatar"),
        "thumbnail": art_url("c", c["id"], "avatar"),
        "type": "channel",
        "subscriber_count": c.get("subscriber_count", 0),
        "description": c.get("description"),
    }


def _page_args(req, default_per=20):
    try:
        page = max(1, int(req.param("page") or 1))
        per_page = int(req.param("per_page") or default_per)
    except ValueError:
        return None
    return page, max(1, min(per_page, 100))


def _paginate(items, page, per_page):
    start = (page - 1) * per_page
    chunk = items[start:start + per_page]
    pagination = {
        "page": page, "per_page": per_page, "items_in_page": len(chunk),
        "has_next": start + per_page < len(items), "has_prev": page > 1,
        "total_seen": min(len(items), start + len(chunk)),
    }
    return chunk, pagination


def _newest_first(videos):
    return sorted(videos, key=lambda v: v.get("published", ""), reverse=True)


# ---- search -----------------------------------------------------------------------------------

def _matches(tokens, words):
    # Every query word must start some word of the text.
    return all(any(w.startswith(t) for w in words) for t in tokens)


def get_yt_search(req):
    if not _authorized(req):
        return _error(401, "token inválido")
    query = (req.param("ch") or "").strip()
    tokens = _words(query)
    if not tokens:
        return _error(400, "query vacía")
    types = [t.strip() for t in (req.param("type") or "video,live,channel").split(",") if t.strip()]
    args = _page_args(req)
    if args is None:
        return _error(400, "paginación inválida")
    page, per_page = args
    results = []
    cat = _catalog(req)
    if "video" in types or "live" in types:
        scored = []
        for v in cat["videos"]:
            kind = "live" if v.get("type") == "live" else "video"
            if kind not in types:
                continue
            title_words = _words(v["title"])
            channel = channel_by_id(req, v["channel_id"])["name"]
            words = title_words + _words(channel) + _words(v.get("description"))
            if _matches(tokens, words):
                # Title hits rank first, then the newest.
                scored.append((0 if _matches(tokens, title_words) else 1, v))
        scored.sort(key=lambda s: s[1].get("published", ""), reverse=True)
        scored.sort(key=lambda s: s[0])
        results.extend(video_item(req, v) for _, v in scored)
    if "channel" in types:
        for c in cat["channels"]:
            words = _words(c["name"]) + _words(c["handle"]) + _words(c.get("description"))
            if _matches(tokens, words):
                results.append(channel_item(c))
    chunk, pagination = _paginate(results, page, per_page)
    return _json({"ok": True, "query": query, "type": ",".join(types), "total": len(results),
                  "items": chunk, "pagination": pagination})


# ---- channel ----------------------------------------------------------------------------------

def get_yt_channel(req):
    if not _authorized(req):
        return _error(401, "token inválido")
    c = _find_channel(req, req.param("ch"))
    if c is None:
        return _error(404, "canal no encontrado")
    videos = [v for v in _catalog(req)["videos"] if v["channel_id"] == c["id"]]
    # Live streams first, then the newest uploads.
    videos = sorted(_newest_first(videos), key=lambda v: 0 if v.get("type") == "live" else 1)
    body = {
        "ok": True, "channel_id": c["id"], "channel_name": c["name"], "handle": c["handle"],
        "channel_url": _channel_url(c["id"]), "subscriber_count": c.get("subscriber_count", 0),
        "description": c.get("description"),
        "thumbnails": {"avatar": art_url("c", c["id"], "avatar"),
                       "banner": art_url("c", c["id"], "banner")},
    }
    if req.param("page"):
        args = _page_args(req)
        if args is None:
            return _error(400, "paginación inválida")
        chunk, body["pagination"] = _paginate(videos, *args)
    else:
        try:
            max_recent = int(req.param("max_recent") or 30)
        except ValueError:
            return _error(400, "max_recent inválido")
        chunk = videos[:max(1, max_recent)]
    body["recent_videos"] = [video_item(req, v) for v in chunk]
    return _json(body)


# ---- categories -------------------------------------------------------------------------------

def _category_videos(req, cat):
    videos = _catalog(req)["videos"]
    if cat["id"] == "trending":
        # Most viewed of the general catalog.
        pool = [v for v in videos if not channel_by_id(req, v["channel_id"]).get("kids")]
        return sorted(pool, key=lambda v: v.get("view_count", 0), reverse=True)
    return _newest_first([v for v in videos if cat["id"] in v.get("categories", [])])


def _category_meta(req, cat):
    vids = _category_videos(req, cat)
    return {"id": cat["id"], "name": cat["name"],
            "thumbnail": art_url("v", vids[0]["id"], "hq") if vids else None,
            "videos_url": API_BASE + "/get-yt-category.json?id=" + urllib.parse.quote(cat["id"])}


def get_yt_categories(req):
    if not _authorized(req):
        return _error(401, "token inválido")
    kids = (req.param("kids") or "") in ("1", "true")
    cats = [c for c in _catalog(req)["categories"] if bool(c.get("kids")) == kids]
    return _json({"ok": True, "categories": [_category_meta(req, c) for c in cats]})


def get_yt_category(req):
    if not _authorized(req):
        return _error(401, "token inválido")
    ref = (req.param("id") or "").strip()
    cat = None
    for c in _catalog(req)["categories"]:
        if c["id"] == ref or _fold(c["name"]) == _fold(ref):
            cat = c
            break
    if cat is None:
        return _error(404, "categoría no encontrada")
    args = _page_args(req, default_per=15)
    if args is None:
        return _error(400, "paginación inválida")
    videos = _category_videos(req, cat)
    chunk, pagination = _paginate(videos, *args)
    return _json({"ok": True, "category": _category_meta(req, cat), "types": ["video", "live"],
                  "total": len(videos), "items": [video_item(req, v) for v in chunk],
                  "pagination": pagination})


# ---- thumbnails -------------------------------------------------------------------------------

def yt_thumb(req):
    """Plain placeholder art: one solid colour per video or channel."""
    ref = req.query.get("v") or req.query.get("c") or ""
    cat = _catalog(req)
    known = any(v["id"] == ref for v in cat["videos"]) or any(c["id"] == ref for c in cat["channels"])
    if not known:
        return _error(404, "sin imagen")
    digest = hashlib.md5(ref.encode("utf-8")).digest()
    rgb = [40 + b % 160 for b in digest[:3]]
    q = req.query.get("q") or "hq"
    w, h = {"avatar": (88, 88), "banner": (320, 80), "mq": (160, 90)}.get(q, (240, 135))
    return 200, "image/png", _png(w, h, rgb), {"Cache-Control": "max-age=86400"}


ROUTES = {(CDN_HOST, "/get-yt-token.json"): get_yt_token,
          (CDN_HOST, "/yt-thumb.png"): yt_thumb}
for _host in (API_HOST, CDN_HOST):
    ROUTES[(_host, "/get-yt-search.json")] = get_yt_search
    ROUTES[(_host, "/get-yt-channel.json")] = get_yt_channel
    ROUTES[(_host, "/get-yt-categories.json")] = get_yt_categories
    ROUTES[(_host, "/get-yt-category.json")] = get_yt_category
