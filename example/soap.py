# Native SOAP service for the examples, on 127.0.0.1:9098: answers a SOAP 1.1 request with an echoResponse holding
# the text of the request's <text> element, and with a SOAP fault when that text is "fail". Run: python3 example/soap.py
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ENVELOPE = ('<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"><soapenv:Body>%s'
            '</soapenv:Body></soapenv:Envelope>')


class Soap(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        body = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            chunk = self.rfile.read(size + 2)[:size]
            if size == 0:
                return body
            body += chunk

    def do_POST(self):
        request = self.read_body().decode("utf-8")
        match = re.search(r"<(?:\w+:)?text>([^<]*)</", request)
        text = match.group(1) if match else ""
        if text == "fail":
            status, body = 500, ('<soapenv:Fault><faultcode>soapenv:Server</faultcode>'
                                 '<faultstring>native service refused: fail</faultstring></soapenv:Fault>')
        else:
            status, body = 200, '<e:echoResponse xmlns:e="http://example.org/echo"><e:text>%s</e:text></e:echoResponse>' % text
        out = (ENVELOPE % body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/xml; charset=UTF-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


ThreadingHTTPServer(("127.0.0.1", 9098), Soap).serve_forever()
