# Native service for the transformation examples: answers every request on 127.0.0.1:9095 with an XML document
# holding the method, the content type and the body it received. Run: python3 example/policies/xml-echo.py
from http.server import BaseHTTPRequestHandler, HTTPServer
from xml.sax.saxutils import escape


class XmlEcho(BaseHTTPRequestHandler):
    def answer(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8") if length else ""
        out = ("<echo><method>%s</method><type>%s</type><body>%s</body></echo>" % (
            self.command, escape(self.headers.get("Content-Type") or ""), escape(body))).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/xml")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    do_GET = do_POST = do_PUT = do_DELETE = answer


HTTPServer(("127.0.0.1", 9095), XmlEcho).serve_forever()
