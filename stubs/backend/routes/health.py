"""Stand-in backend: liveness probe used by the test harness."""


def ping(req):
    return 200, "text/plain", "pong " + req.host


ROUTES = {("*", "/__ping"): ping}
