# Stand-in for a security token service (a sign-in service, not rebuilt): on 127.0.0.1:9094 it answers a WS-Trust
# Issue request (RequestSecurityToken, WS-Trust 2005/02 or 1.3) with a SAML 2.0 assertion (bearer, unsigned) for the
# user of the request's username token, its audience the request's AppliesTo. A request without a username token, or
# with a user or password not given on the command line, gets a SOAP fault.
# Run: python3 example/wss/sts.py [port] [user:password ...]      (default: 9094 svc:sts-secret)
import datetime, http.server, re, sys, uuid

USERS = dict(a.split(":", 1) for a in sys.argv[2:]) or {"svc": "sts-secret"}


def first(pattern, text):
    found = re.search(pattern, text, re.S)
    return found.group(1) if found else None


class Sts(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        request = self.body().decode("utf-8")
        soap = first(r"<(?:[\w-]+:)?Envelope[^>]*xmlns(?::[\w-]+)?=\"([^\"]*envelope[^\"]*)\"", request)
        trust = first(r"\"(http://docs\.oasis-open\.org/ws-sx/ws-trust/200512|http://schemas\.xmlsoap\.org/ws/2005/02/"
                      r"trust)\"", request) if "RequestSecurityToken>" in request else None
        user = first(r"<(?:[\w-]+:)?Username>([^<]*)<", request)
        password = first(r"<(?:[\w-]+:)?Password[^>]*>([^<]*)<", request)
        if trust is None or user is None or USERS.get(user) != password:
            return self.answer(500, soap, '<s:Fault><faultcode>s:Client</faultcode><faultstring>%s</faultstring></s:Fault>'
                               % ("no token request" if trust is None else "user %s refused" % user))
        applies_to = first(r"AppliesTo\b.*?Address>([^<]*)<", request) or ""
        now = datetime.datetime.now(datetime.timezone.utc)
        created, expires = (t.strftime("%Y-%m-%dT%H:%M:%SZ") for t in (now, now + datetime.timedelta(minutes=5)))
        assertion_id = "_" + uuid.uuid4().hex
        assertion = ('<saml2:Assertion xmlns:saml2="urn:oasis:names:tc:SAML:2.0:assertion" ID="%s" IssueInstant="%s" '
                     'Version="2.0"><saml2:Issuer>example-sts</saml2:Issuer><saml2:Subject><saml2:NameID>%s'
                     '</saml2:NameID><saml2:SubjectConfirmation Method="urn:oasis:names:tc:SAML:2.0:cm:bearer"/>'
                     '</saml2:Subject><saml2:Conditions NotBefore="%s" NotOnOrAfter="%s"><saml2:AudienceRestriction>'
                     '<saml2:Audience>%s</saml2:Audience></saml2:AudienceRestriction></saml2:Conditions>'
                     '<saml2:AuthnStatement AuthnInstant="%s"><saml2:AuthnContext><saml2:AuthnContextClassRef>'
                     'urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml2:AuthnContextClassRef></saml2:AuthnContext>'
                     '</saml2:AuthnStatement></saml2:Assertion>'
                     % (assertion_id, created, user, created, expires, applies_to, created))
        wsse = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
        wsu = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
        response = ('<t:RequestSecurityTokenResponse xmlns:t="%s"><t:TokenType>http://docs.oasis-open.org/wss/'
                    'oasis-wss-saml-token-profile-1.1#SAMLV2.0</t:TokenType><t:RequestedSecurityToken>%s'
                    '</t:RequestedSecurityToken><t:RequestedAttachedReference><wsse:SecurityTokenReference '
                    'xmlns:wsse="%s"><wsse:KeyIdentifier ValueType="http://docs.oasis-open.org/wss/oasis-wss-saml-'
                    'token-profile-1.1#SAMLID">%s</wsse:KeyIdentifier></wsse:SecurityTokenReference>'
                    '</t:RequestedAttachedReference><t:Lifetime><wsu:Created xmlns:wsu="%s">%s</wsu:Created>'
                    '<wsu:Expires xmlns:wsu="%s">%s</wsu:Expires></t:Lifetime></t:RequestSecurityTokenResponse>'
                    % (trust, assertion, wsse, assertion_id, wsu, created, wsu, expires))
        if trust.endswith("200512"):
            response = ('<t:RequestSecurityTokenResponseCollection xmlns:t="%s">%s'
                        '</t:RequestSecurityTokenResponseCollection>' % (trust, response))
        self.answer(200, soap, response)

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

    def answer(self, status, soap, body):
        out = ('<s:Envelope xmlns:s="%s"><s:Body>%s</s:Body></s:Envelope>'
               % (soap or "http://schemas.xmlsoap.org/soap/envelope/", body)).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/xml; charset=UTF-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


http.server.HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 9094), Sts).serve_forever()
