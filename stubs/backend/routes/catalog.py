# Stand-in (not the product's server) for the catalog screens: the channel list (lista.json) and
# channel logos, the app's update information, client notices, channel reports, push registration
# and error reports, answered from data/catalog.json and what clients sent since the last reset.
import hashlib
import json
import time
import urllib.parse

from server import json_response as _json, png as _png

CATALOG_HOST = "catalogo.example"
API_HOST = "api.streaming.example"
CDN_HOST = "cdn.stream-host.example"
REPORTS_HOST = "reports.example"
CDN_BASE = "http://" + CDN_HOST
API = "/pd/api/api.php"
APK_PATH = "/pd/downloads/app.apk"


def _error(status, msg):
    return _json({"status": "error", "message": msg}, status)


def _data(req):
    return req.state.data("catalog")


def _memory(req, name):
    with req.state.lock:
        return req.state.memory.setdefault("catalog." + name, [])


def _text(value):
    return str(value).strip() if value is not None else ""


# ---- channel list -----------------------------------------------------------------------------

def _logo_url(slug):
    return CDN_BASE + "/logos/logo.png?c=" + urllib.parse.quote(slug)


def _stream(s):
    # A stream of the CDN is its path there; one the resolvers handle (portal, shared playlist,
    # redirect) is its whole URL.
    out = {"url": s.get("url") or CDN_BASE + s["path"],
           # The app reads headers as the text of a JSON object (name -> value).
           "headers": json.dumps(s["headers"], ensure_ascii=False) if s.get("headers") else None}
    if s.get("kid") and s.get("key"):
        out["kid"] = s["kid"]
        out["key"] = s["key"]
    return out


def _channels(cat):
    return [ch for ch in cat["channels"] if ch.get("active", True)]


def lista(req):
    if req.method not in ("GET", "HEAD"):
        return _error(405, "method")
    out = []
    for cat in _data(req)["categories"]:
        channels = [{"id": ch["id"], "name": ch["name"], "icon": _logo_url(ch["slug"]),
                     "cookie_url": ch.get("cookie_url"),
                     "streams": [_stream(s) for s in ch.get("streams", [])]}
                    for ch in _channels(cat)]
        if channels:
            out.append({"name": cat["name"], "icon_category": _logo_url(cat["slug"]), "lista": channels})
    status, ctype, body = _json(out)
    return status, ctype, body, {"Cache-Control": "no-store"}


def _find_channel(req, canal_id):
    for cat in _data(req)["categories"]:
        for ch in _channels(cat):
            if str(ch["id"]) == _text(canal_id):
                return ch
    return None


def logo(req):
    slug = _text(req.query.get("c"))
    known = {cat["slug"] for cat in _data(req)["categories"]}
    known.update(ch["slug"] for cat in _data(req)["categories"] for ch in _channels(cat))
    if slug not in known:
        return _error(404, "logo desconocido")
    # One solid colour per slug, so logos differ from each other.
    rgb = hashlib.md5(slug.encode("utf-8")).digest()[:3]
    return 200, "image/png", _png(64, 48, rgb), {"Cache-Control": "max-age=86400"}


# ---- update information -----------------------------------------------------------------------

def _apk_url(app):
    return "https://" + API_HOST + APK_PATH + "?v=" + str(app["latest_version_code"])


def app_update(req):
    app = _data(req)["app"]
    package = _text(req.param("package"))
    code = _text(req.param("version_code"))
    if not package or not code.isdigit():
        return _error(400, "package y version_code requeridos")
    if package != app["package"]:
        return _error(404, "paquete desconocido")
    return _json({"status": "ok", "package": app["package"],
                  "latest_version_code": app["latest_version_code"],
                  "latest_version_name": app["latest_version_name"],
                  "min_version_code": app["min_version_code"],
                  "update_available": int(code) < app["latest_version_code"],
                  "apk_url": _apk_url(app)})


def app_release(req):
    """Publishing side: a new release, optionally required for every older install."""
    if req.method != "POST":
        return _error(405, "method")
    app = _data(req)["app"]
    code = _text(req.param("version_code"))
    name = _text(req.param("version_name"))
    if not code.isdigit() or not name:
        return _error(400, "version_code y version_name requeridos")
    if int(code) <= app["latest_version_code"]:
        return _error(409, "version_code debe superar la publicada")
    app["latest_version_code"] = int(code)
    app["latest_version_name"] = name
    if req.param("required") in (True, "1", "true"):
        app["min_version_code"] = int(code)
    return _json({"status": "ok", "app": app, "apk_url": _apk_url(app)})


def apk(req):
    app = _data(req)["app"]
    if _text(req.query.get("v")) != str(app["latest_version_code"]):
        return _error(404, "version no publicada")
    body = ("stand-in package for version %s" % app["latest_version_name"]).encode("utf-8")
    return 200, "application/vnd.android.package-archive", body


# ---- client notices ---------------------------------------------------------------------------

def _targets(notice, usuario):
    target = notice.get("target", "all")
    return target == "all" or usuario.lower() in [t.lower() for t in target]


def notices_latest(req):
    usuario = _text(req.param("usuario"))
    after = _text(req.param("after_id") or "0")
    if not usuario or not after.lstrip("-").isdigit():
        return _error(400, "usuario requerido")
    candidates = [n for n in _data(req)["notices"]
                  if n.get("active") and _targets(n, usuario) and n["id"] > int(after)]
    latest = max(candidates, key=lambda n: n["id"]) if candidates else None
    if latest is not None:
        latest = {k: latest.get(k) for k in ("id", "title", "message", "link_url")}
    return _json({"status": "ok", "notice": latest})


def notices_publish(req):
    """Panel side: publishes a notice (to everyone, or to the listed users)."""
    if req.method != "POST":
        return _error(405, "method")
    title = _text(req.param("title"))
    message = _text(req.param("message"))
    if not title or not message:
        return _error(400, "title y message requeridos")
    notices = _data(req)["notices"]
    target = req.param("target") or "all"
    notice = {"id": max([n["id"] for n in notices] + [0]) + 1, "title": title, "message": message,
              "active": True, "target": target, "link_url": req.param("link_url")}
    notices.append(notice)
    return _json({"status": "ok", "notice": notice})


# ---- channel reports --------------------------------------------------------------------------

def channel_report(req):
    reports = _memory(req, "channel_reports")
    if req.method == "GET":
        canal_id = _text(req.query.get("canal_id"))
        return _json({"status": "ok", "reports": [r for r in reports
                                                  if not canal_id or str(r["canal_id"]) == canal_id]})
    if req.method != "POST":
        return _error(405, "method")
    usuario = _text(req.param("usuario"))
    canal_id = _text(req.param("canal_id"))
    if not usuario or not canal_id:
        return _error(400, "usuario y canal_id requeridos")
    channel = _find_channel(req, canal_id)
    if channel is None:
        return _error(404, "canal desconocido")
    with req.state.lock:
        for r in reports:
            if r["usuario"].lower() == usuario.lower() and str(r["canal_id"]) == canal_id:
                return _json({"status": "duplicate", "id": r["id"]})
        report = {"id": len(reports) + 1, "usuario": usuario, "device_id": _text(req.param("device_id")),
                  "canal_id": channel["id"], "canal": channel["name"],
                  "stream_url": req.param("stream_url"), "app_version": _text(req.param("app_version")),
                  "platform": _text(req.param("platform")), "received_at": int(time.time())}
        reports.append(report)
    return _json({"status": "ok", "id": report["id"]})


# ---- push registration ------------------------------------------------------------------------

def push_register(req):
    devices = _memory(req, "push_devices")
    if req.method != "POST":
        return _error(405, "method")
    fields = {k: _text(req.param(k)) for k in ("usuario", "device_id", "fcm_token", "platform",
                                                "model", "app_version_name", "app_version_code")}
    if not fields["usuario"] or not fields["device_id"] or not fields["fcm_token"]:
        return _error(400, "usuario, device_id y fcm_token requeridos")
    with req.state.lock:
        # One registration per user and device; a new token replaces the old one.
        devices[:] = [d for d in devices if not (d["usuario"].lower() == fields["usuario"].lower()
                                                 and d["device_id"] == fields["device_id"])]
        fields["registered_at"] = int(time.time())
        devices.append(fields)
    return _json({"status": "ok", "registered": True})


# ---- error reports ----------------------------------------------------------------------------

def error_report(req):
    reports = _memory(req, "error_reports")
    if req.method == "GET":
        tag = _text(req.query.get("tag"))
        return _json({"status": "ok", "reports": [r for r in reports if not tag or r.get("tag") == tag]})
    if req.method != "POST":
        return _error(405, "method")
    if not isinstance(req.json, dict) or not _text(req.json.get("tag")) or "message" not in req.json:
        return _error(400, "tag y message requeridos")
    with req.state.lock:
        report = dict(req.json)
        report["id"] = len(reports) + 1
        reports.append(report)
    return _json({"status": "ok", "id": report["id"]})


ROUTES = {
    (CATALOG_HOST, "/lista.json"): lista,
    (CDN_HOST, "/logos/logo.png"): logo,
    (API_HOST, API + "/app/update"): app_update,
    (API_HOST, API + "/app/release"): app_release,
    (API_HOST, APK_PATH): apk,
    (API_HOST, API + "/notices/latest"): notices_latest,
    (API_HOST, API + "/notices"): notices_publish,
    (API_HOST, API + "/channels/report"): channel_report,
    (API_HOST, API + "/push/register"): push_register,
    (REPORTS_HOST, "/error_report.php"): error_report,
}
