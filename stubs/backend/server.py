#!/usr/bin/env python3
"""Stand-in backend for VelnoRex TV (not the product's server).

One small HTTP(S) server for every placeholder host the app calls (api.streaming.example,
backend.example, api.tvservice.example, catalogo.example, reports.example,
cdn.stream-host.example, media-share.example, and the channel portal mtd.llc and shared playlists
at listas.playlist-api.example). It listens on this machine's ports 80 and 443
(or the ports given with --http/--https) and answers each request from the request itself and
its own data files in data/, through the handlers in routes/*.py.

Each routes module defines ROUTES = {(host or "*", path): handler}. A handler takes a Request
and returns (status, content_type, body) or (status, content_type, body, headers); json_response
and png below build the common bodies. Route modules are loaded once at start; data files are
read on first use.
POST /__reset (any host) drops the state the handlers changed and reads the data files again.
"""
import argparse
import importlib
import json
import os
import ssl
import struct
import sys
import threading
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# Route modules import this file as "server": let them share this module, not a second copy.
sys.modules.setdefault("server", sys.modules[__name__])

HERE = os.path.dirname(os.path.abspath(__file__))
ROUTES_DIR = os.path.join(HERE, "routes")
DATA_DIR = os.path.join(HERE, "data")


class State:
    """Data files (data/NAME.json) loaded on first use; handlers may change them in memory."""

    def __init__(self):
        self.lock = threading.RLock()
        self.reset()

    def reset(self):
        with self.lock:
            self._data = {}
            self.memory = {}

    def data(self, name):
        with self.lock:
            if name not in self._data:
                with open(os.path.join(DATA_DIR, name + ".json"), encoding="utf-8") as f:
                    self._data[name] = json.load(f)
            return self._data[name]


STATE = State()
ROUTES = {}


def load_routes():
    for fn in sorted(os.listdir(ROUTES_DIR)):
        if fn.endswith(".py") and not fn.startswith("_"):
            ROUTES.update(importlib.import_module("routes." + fn[:-3]).ROUTES)


class Request:
    def __init__(self, handler, method, body):
        self.method = method
        self.host = (handler.headers.get("Host") or "").split(":")[0].lower()
        parsed = urllib.parse.urlsplit(handler.path)
        self.path = parsed.path
        self.query = {k: v[-1] for k, v in urllib.parse.parse_qs(parsed.query, keep_blank_values=True).items()}
        self.headers = {k.lower(): v for k, v in handler.headers.items()}
        self.body = body
        self.state = STATE
        self.form = {}
        self.json = None
        ctype = self.headers.get("content-type", "")
        if body and "json" in ctype:
            try:
                self.json = json.loads(body.decode("utf-8"))
            except ValueError:
                self.json = None
        elif body:
            self.form = {k: v[-1] for k, v in
                         urllib.parse.parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()}

    def param(self, name, default=None):
        if name in self.form:
            return self.form[name]
        if isinstance(self.json, dict) and name in self.json:
            return self.json[name]
        return self.query.get(name, default)


def json_response(obj, status=200):
    return status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False)


def png(w, h, rgb):
    """A w x h PNG of one solid colour."""
    raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if os.environ.get("STANDIN_LOG"):
            sys.stderr.write("%s %s\n" % (self.headers.get("Host"), fmt % args))

    def _handle(self, method):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        req = Request(self, method, body)
        if req.path == "/__reset":
            STATE.reset()
            result = json_response({"status": "ok"})
        else:
            fn = ROUTES.get((req.host, req.path)) or ROUTES.get(("*", req.path))
            if fn is None:
                result = json_response({"status": "error", "message": "not found"}, 404)
            else:
                try:
                    result = fn(req)
                except Exception as e:  # a handler fault is a 500, the server stays up
                    result = json_response({"status": "error", "message": repr(e)}, 500)
        status, ctype, payload = result[0], result[1], result[2]
        headers = result[3] if len(result) > 3 else {}
        if isinstance(payload, str):
            payload = payload.encode("utf-8")
        self.send_response(status)
        if ctype:
            self.send_header("Content-Type", ctype)
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        if method != "HEAD":
            self.wfile.write(payload)

    def do_GET(self):
        self._handle("GET")

    def do_POST(self):
        self._handle("POST")

    def do_HEAD(self):
        self._handle("HEAD")

    def do_PUT(self):
        self._handle("PUT")

    def do_DELETE(self):
        self._handle("DELETE")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--http", type=int, default=80)
    ap.add_argument("--https", type=int, default=443)
    ap.add_argument("--bind", default="127.0.0.1")
    args = ap.parse_args()
    load_routes()
    plain = ThreadingHTTPServer((args.bind, args.http), Handler)
    secure = ThreadingHTTPServer((args.bind, args.https), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    secure.socket = ctx.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    print("stand-in backend on http:%d https:%d" % (args.http, args.https), flush=True)
    plain.serve_forever()


if __name__ == "__main__":
    main()
