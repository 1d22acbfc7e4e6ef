"""Shared plumbing of the stand-in servers in this folder: a JSON-over-HTTP handler and a runner."""
import json
import re
import sys
import urllib.error
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class JsonHandler(BaseHTTPRequestHandler):
    """Routes each request to the first (method, path regex) of ROUTES; handlers return (code, body)."""

    ROUTES = []

    def _handle(self, method):
        path = self.path.split("?", 1)[0]
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            body = json.loads(raw) if raw else {}
        except ValueError:
            body = None
        for verb, pattern, fn in self.ROUTES:
            match = re.fullmatch(pattern, path)
            if verb == method and match:
                if body is None or not isinstance(body, dict):
                    return self.reply(400, {"error": "bad_json"})
                code, reply, *headers = fn(self, body, *match.groups())
                return self.reply(code, reply, *headers)
        self.reply(404, {"error": "not_found"})

    def do_GET(self):
        self._handle("GET")

    def do_POST(self):
        self._handle("POST")

    def cookie(self, name):
        for part in (self.headers.get("Cookie") or "").split(";"):
            key, _, value = part.strip().partition("=")
            if key == name:
                return value
        return None

    def reply(self, code, body, headers=()):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for key, value in headers:
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.server.server_address[0], fmt % args))


def call(url, body=None):
    """One JSON call to another stand-in: (status, body)."""
    data = None if body is None else json.dumps(body).encode()
    request = urllib.request.Request(url, data=data, headers={"Content-Type": "application/json"})
    try:
        with urllib.request.urlopen(request, timeout=5) as response:
            return response.status, json.loads(response.read() or b"{}")
    except urllib.error.HTTPError as e:
        return e.code, json.loads(e.read() or b"{}")


def serve(handler, host, port):
    server = ThreadingHTTPServer((host, port), handler)
    server.daemon_threads = True
    return server
