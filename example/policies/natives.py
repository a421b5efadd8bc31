# native services for the routing examples: one per port given (python3 natives.py 9181 9182), each answering
# with JSON naming its port, the call and the body it got
import http.server, sys, threading, json
class Native(http.server.BaseHTTPRequestHandler):
    def answer(self):
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length).decode()
        out = ('{"port": %d, "call": "%s %s", "body": %s}' % (self.server.server_port, self.command, self.path, json.dumps(body))).encode()
        self.send_response(200); self.send_header('Content-Type','application/json'); self.send_header('Content-Length', str(len(out))); self.end_headers(); self.wfile.write(out)
    do_GET = do_POST = answer
    def log_message(self, *args): pass
for port in map(int, sys.argv[1:]):
    server = http.server.ThreadingHTTPServer(('127.0.0.1', port), Native); threading.Thread(target=server.serve_forever).start()
