#!/usr/bin/env python3
# Stand-in for the site's config endpoint, which can't be had here: serves stubs/config.json, read
# anew on each request, at /admin/api/config.php on 127.0.0.1; 404 elsewhere. Usage: config_server.py PORT
import http.server
import os
import sys

CONFIG = os.path.join(os.path.dirname(os.path.abspath(__file__)), "config.json")


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/admin/api/config.php":
            self.send_error(404)
            return
        with open(CONFIG, "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


http.server.HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
