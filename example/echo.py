# Native service for the examples: answers every request on 127.0.0.1:9099 with a JSON document holding the method,
# path and body it received (and status 201 for POST). Run: python3 example/echo.py
import json
from http.server import BaseHTTPRequestHandler, HTTPServer


class Echo(BaseHTTPRequestHandler):
    def answer(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8") if length else ""
        out = json.dumps({"method": self.command, "path": self.path, "body": body}).encode("utf-8")
        self.send_response(201 if self.command == "POST" else 200)
        self.send_header("Content-Type", "application/json")
        self.send_header("X-Native", "echo")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    do_GET = do_POST = do_PUT = do_DELETE = answer


HTTPServer(("127.0.0.1", 9099), Echo).serve_forever()
