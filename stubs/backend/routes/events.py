# Stand-in (not the product's server) for the events screen: the events list, expanded from the
# weekly schedule in data/events.json into dated events (epoch ms) from now on, with only the
# channel ids that are active in the catalog (data/catalog.json).
import time
from datetime import datetime, timedelta, timezone

from server import json_response as _json

API_HOST = "api.streaming.example"
API = "/pd/api/api.php"


def _active_channels(req):
    return {ch["id"] for cat in req.state.data("catalog")["categories"]
            for ch in cat["channels"] if ch.get("active", True)}


def events(req):
    if req.method not in ("GET", "HEAD"):
        return _json({"status": "error", "message": "method"}, 405)
    data = req.state.data("events")
    tz = timezone(timedelta(minutes=data["utc_offset_min"]))
    now = datetime.now(tz)
    horizon = now + timedelta(days=data["days_ahead"])
    active = _active_channels(req)
    out = []
    # Yesterday too: an event that started before midnight may still be on.
    for offset in range(-1, data["days_ahead"] + 1):
        day = (now + timedelta(days=offset)).date()
        for item in data["schedule"]:
            if item["days"] != "daily" and day.weekday() not in item["days"]:
                continue
            hh, mm = (int(x) for x in item["time"].split(":"))
            start = datetime(day.year, day.month, day.day, hh, mm, tzinfo=tz)
            end = start + timedelta(minutes=item["duration_min"])
            if end <= now or start > horizon:
                continue
            channels = [c for c in item["channels"] if c in active]
            if not channels:
                continue
            event = {"id": "%s-%s" % (item["id"], day.strftime("%Y%m%d")),
                     "title": item["title"], "subtitle": item.get("subtitle"),
                     "type": item.get("type"), "icon": item.get("icon"),
                     "start": int(start.timestamp() * 1000), "end": int(end.timestamp() * 1000),
                     "country": item.get("country"), "channels": channels}
            for side in ("home", "away"):
                if item.get(side):
                    event[side] = item[side]
            out.append(event)
    out.sort(key=lambda e: (e["start"], e["id"]))
    return _json({"status": "ok", "server_time": int(time.time() * 1000), "events": out})


ROUTES = {(API_HOST, API + "/events"): events}
