# Native service for the outbound authentication examples, on 127.0.0.1:9097: a call without an Authorization
# header or a WS-Security header gets 401 (challenges Basic and NTLM); otherwise the answer names what it got (JSON
# for REST, a SOAP envelope for a SOAP call, whose security header is echoed as text). NTLM runs the handshake
# (negotiate, challenge, authenticate) on one kept-alive connection and echoes "NTLM domain\user" of the client's last
# message; an authenticate message on a connection it did not challenge, or of a domain other than EXAMPLE, gets 401.
# Run: python3 example/policies/auth-echo.py
import base64, http.server, json, os, re, struct, sys


class AuthEcho(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    challenged = False

    def answer(self):
        body = self.body().decode("utf-8")
        auth = self.headers.get("Authorization")
        if auth and auth.startswith("NTLM "):
            auth = self.ntlm(base64.b64decode(auth[5:]))
            if auth is None:
                return
        security = re.search(r"<([\w-]+:)?Security\b.*?</([\w-]+:)?Security>", body, re.S)
        if not auth and not security:
            self.send_response(401)
            self.send_header("WWW-Authenticate", 'Basic realm="native"')
            self.send_header("WWW-Authenticate", "NTLM")
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        if "<" in body and "Envelope" in body:
            got = security.group(0) if security else auth
            out = ('<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body><e:echoResponse '
                   'xmlns:e="http://example.org/echo"><e:authorization>%s</e:authorization><e:security>%s'
                   '</e:security></e:echoResponse></s:Body></s:Envelope>'
                   % (auth or "", (got if security else "").replace("&", "&amp;").replace("<", "&lt;")))
            ctype = "text/xml; charset=UTF-8"
        else:
            out = json.dumps({"call": self.command + " " + self.path, "authorization": auth})
            ctype = "application/json"
        out = out.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def ntlm(self, msg):
        """Answers a negotiate message with a challenge (and None); gives "NTLM domain\\user" of an authenticate
        message that carries a response."""
        kind = struct.unpack("<I", msg[8:12])[0] if msg[:8] == b"NTLMSSP\0" else 0
        if kind == 1:
            challenge = b"NTLMSSP\0" + struct.pack("<IHHIIQQHHI", 2, 0, 0, 48, 0x00088201,
                                                    int.from_bytes(os.urandom(8), "little"), 0, 0, 0, 48)
            self.challenged = True
            self.send_response(401)
            self.send_header("WWW-Authenticate", "NTLM " + base64.b64encode(challenge).decode())
            self.send_header("Content-Length", "0")
            self.end_headers()
            return None
        field = lambda at: msg[struct.unpack("<I", msg[at + 4:at + 8])[0]:][:struct.unpack("<H", msg[at:at + 2])[0]]
        if kind != 3 or not field(20):
            return "refused"
        encoding = "utf-16-le" if struct.unpack("<I", msg[60:64])[0] & 1 else "latin-1"
        if not self.challenged or field(28).decode(encoding).upper() != "EXAMPLE":
            self.send_response(401)
            self.send_header("WWW-Authenticate", "NTLM")
            self.send_header("Content-Length", "0")
            self.end_headers()
            return None
        return "NTLM %s\\%s" % (field(28).decode(encoding), field(36).decode(encoding))

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        out = b""
        while True:
            n = int(self.rfile.readline().split(b";")[0], 16)
            out += self.rfile.read(n)
            self.rfile.readline()
            if n == 0:
                return out

    do_GET = do_POST = answer


http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 9097), AuthEcho).serve_forever()
