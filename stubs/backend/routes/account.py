# Stand-in (not the product's server) for the account screens: login (validarusuario.php), active
# sessions and device removal, autologin from a phone, the device and expiry checks, the check
# intervals and the server time, answered from data/account.json and what clients changed since
# the last reset. The expiry check (fecha.php) always answers "expired".
import time

from server import json_response as _json

MAX_DEVICES = 3
API = "api.streaming.example"
BACKEND = "backend.example"
TVSERVICE = "api.tvservice.example"


def _text(value):
    return str(value).strip() if value is not None else ""


def _data(req):
    return req.state.data("account")


def _user(req, email):
    email = _text(email).lower()
    if not email:
        return None
    for u in _data(req)["users"]:
        if u["email"].lower() == email:
            return u
    return None


def _device(user, device_id):
    for d in user["devices"]:
        if d["id"] == device_id:
            return d
    return None


def _open_session(req, user, device_id, modelo):
    """Device logic shared by login and autologin: known device, limit reached, or a new one."""
    if not device_id:
        return _json({"response": {"msg": "error", "detail": "falta id de dispositivo"}}, 400)
    with req.state.lock:
        dev = _device(user, device_id)
        if dev is not None:
            msg = "dispositivo_activo"
        elif len(user["devices"]) >= MAX_DEVICES:
            return _json({"response": {"msg": "dispositivos_superados"}})
        else:
            data = _data(req)
            dev = {"id": device_id, "modelo": modelo or "N/A", "idv": data["next_idv"]}
            data["next_idv"] += 1
            user["devices"].append(dev)
            msg = "success_login"
    return _json({"response": {"msg": msg, "idv": str(dev["idv"]), "cuentaCreada": user["created"]}})


def validar_usuario(req):
    if req.method != "POST":
        return _json({"response": {"msg": "error"}}, 405)
    user = _user(req, req.param("usuario"))
    if user is None or user["password"] != (req.param("password") or ""):
        return _json({"response": {"msg": "usuario_invalido"}}, 404)
    return _open_session(req, user, _text(req.param("id")), _text(req.param("modelo")))


def autologin(req):
    # The phone sends the account e-mail and its own device id ("origen"): it must be a device
    # already signed in to that account.
    if req.method != "POST":
        return _json({"response": {"msg": "error"}}, 405)
    user = _user(req, req.param("usuario"))
    origen = _text(req.param("origen"))
    if user is None or not origen or _device(user, origen) is None:
        return _json({"response": {"msg": "origen_no_autorizado"}}, 404)
    return _open_session(req, user, _text(req.param("id")), _text(req.param("modelo")))


def sesiones_activas(req):
    user = _user(req, req.param("correo"))
    if user is None:
        return _json([])
    row = {"correo": user["email"]}
    for i in range(1, MAX_DEVICES + 1):
        dev = user["devices"][i - 1] if i <= len(user["devices"]) else None
        row["device%d" % i] = dev["id"] if dev else None
        row["modelo%d" % i] = dev["modelo"] if dev else None
    return _json([row])


def eliminar_device(req):
    if req.method != "POST":
        return _json({"status": "error"}, 405)
    device_id = _text(req.param("id"))
    removed = 0
    with req.state.lock:
        for u in _data(req)["users"]:
            before = len(u["devices"])
            u["devices"] = [d for d in u["devices"] if d["id"] != device_id]
            removed += before - len(u["devices"])
    if not removed:
        return _json({"status": "error", "message": "dispositivo no encontrado"}, 404)
    return _json({"status": "ok", "eliminados": removed})


def verificar_device(req):
    user = _user(req, req.param("usuario"))
    active = user is not None and _device(user, _text(req.param("device"))) is not None
    return _json({"status": "dispositivo_activo" if active else "dispositivo_desactivado"})


def fecha(req):
    # Expiry check: the stand-in always answers "expired" (status error, restan null).
    user = _user(req, req.param("gmail"))
    return _json([{
        "status": "error",
        "restan": None,
        "tell": user["phone"] if user else None,
        "plan": user["plan"] if user else None,
    }])


def intervalos(req):
    cfg = _data(req)["intervalos"]
    return _json({"device_ms": cfg["device_ms"], "fecha_ms": cfg["fecha_ms"]})


def _clock_offset(req):
    with req.state.lock:
        return req.state.memory.get("account.clock_offset_ms", 0)


def hora(req):
    return _json({"server_ms": int(time.time() * 1000) + _clock_offset(req)})


def set_clock(req):
    # Stand-in control (like /__reset): moves the server clock by offset_ms, e.g. to try the
    # date-mismatch screen. POST /__reset puts it back.
    try:
        offset = int(req.param("offset_ms", "0"))
    except ValueError:
        return _json({"status": "error", "message": "offset_ms"}, 400)
    with req.state.lock:
        req.state.memory["account.clock_offset_ms"] = offset
    return _json({"status": "ok", "offset_ms": offset})


ROUTES = {
    (API, "/tvapp/apis-protect/validarusuario.php"): validar_usuario,
    (API, "/tvapp/apis-protect/sesiones_activas_api.php"): sesiones_activas,
    (API, "/tvapp/api/eliminar_device.php"): eliminar_device,
    (API, "/tvapp/apis-protect/autologin.php"): autologin,
    (BACKEND, "/app/apis-protect/verificar_device.php"): verificar_device,
    (BACKEND, "/fecha.php"): fecha,
    (BACKEND, "/app/apis-protect/hora.php"): hora,
    (TVSERVICE, "/digitalplay/apis-protect/intervalos.php"): intervalos,
    ("*", "/__clock"): set_clock,
}
