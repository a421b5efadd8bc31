package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;


/**
 * Outbound authentication of the README's example {@code example/policies/outbound-http-deploy.json}: the
 * gateway sends HTTP Basic credentials configured in the service's {@code http-config} (mode "new", the password
 * moved into the password store at deployment) to a REST and a SOAP native service, passes the client's own
 * credentials on (mode "incoming"), and answers the native's NTLM challenge with the configured user and domain
 * (the host's HTTP client runs the handshake). The native service refuses a call without an Authorization header
 * and echoes the one it got.
 */
public class OutboundAuthTest extends GatewayTestSupport {

	@Test
	public void outboundBasicAuthentication() throws Exception {
		nativeService = nativeService(exchange -> {
			read(exchange.getRequestBody());
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("NTLM ")) {
				byte[] message = Base64.getDecoder().decode(auth.substring(5));
				if (message[8] == 1) {
					// negotiate: answer with a challenge (flags unicode, NTLM, always sign, extended security)
					exchange.getResponseHeaders().add("WWW-Authenticate", ntlmChallenge());
					exchange.sendResponseHeaders(401, -1);
					exchange.close();
					return;
				}
				// authenticate: the user name's field (UTF-16LE) at 36
				int length = message[36] & 0xff, offset = (message[40] & 0xff) | (message[41] & 0xff) << 8;
				auth = "NTLM " + new String(message, offset, length, StandardCharsets.UTF_16LE);
			}
			if (auth == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			byte[] out = (exchange.getRequestURI().getPath().equals("/soap")
					? "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><e:echoResponse "
							+ "xmlns:e=\"http://example.org/echo\"><e:authorization>" + auth
							+ "</e:authorization></e:echoResponse></s:Body></s:Envelope>"
					: exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + auth)
					.getBytes(StandardCharsets.UTF_8);
			respond(exchange, 200, "text/xml; charset=UTF-8", out);
		});
		copyPackage();
		start();
		String deployed = deploymentService("update", example("policies/outbound-http-deploy.json", "9097",
				port(nativeService)));
		for (String key : new String[] { "outBasic-key", "outIncoming-key", "outNtlm-key", "outSoap-key" }) {
			assertTrue(deployed, deployed.contains("{\"med:key\":\"" + key + "\",\"med:statusCode\":\"OK\""));
		}
		// the configured credentials, whatever the client sends
		String svc = basic("svc:svc-secret");
		assertEquals("GET /native/items " + svc, call("GET", "/mediator/outBasic/items",
				Collections.<String, String>emptyMap(), null, 200));
		assertEquals("GET /native/items " + svc, call("GET", "/mediator/outBasic/items",
				Collections.singletonMap("Authorization", basic("carol:pw")), null, 200));
		// the client's credentials passed on; without them the native's refusal reaches the client
		assertEquals("GET /native/items " + basic("carol:pw"), call("GET", "/mediator/outIncoming/items",
				Collections.singletonMap("Authorization", basic("carol:pw")), null, 200));
		call("GET", "/mediator/outIncoming/items", Collections.<String, String>emptyMap(), null, 401);
		// NTLM: negotiate, the native's challenge, the answer with the configured user
		assertEquals("GET /native/items NTLM svc", call("GET", "/mediator/outNtlm/items",
				Collections.<String, String>emptyMap(), null, 200));
		// SOAP through Axis2 with the configured credentials
		Map<String, String> soap = new HashMap<String, String>();
		soap.put("Content-Type", "text/xml; charset=UTF-8");
		soap.put("SOAPAction", "\"urn:echo\"");
		String request = new String(Files.readAllBytes(Paths.get("example/soap-request.xml")), StandardCharsets.UTF_8);
		assertTrue(call("POST", "/ws/outSoap", soap, request, 200).contains("<e:authorization>" + svc + "</e:authorization>"));
	}

	@Test
	public void outboundBasicAuthenticationIsTheDefaultScheme() throws Exception {
		// mode "new" without a scheme: HTTP Basic with the configured user and password
		nativeService = nativeService(exchange -> {
			read(exchange.getRequestBody());
			respond(exchange, 200, "text/xml; charset=UTF-8", String.valueOf(exchange.getRequestHeaders()
					.getFirst("Authorization")).getBytes(StandardCharsets.UTF_8));
		});
		copyPackage();
		start();
		String deployed = deploymentService("update", example("policies/outbound-http-deploy.json", "9097",
				port(nativeService)).replace("authentication scheme=\\\"basicauth\\\" mode=\\\"new\\\"",
						"authentication mode=\\\"new\\\""));
		assertTrue(deployed, deployed.contains("{\"med:key\":\"outBasic-key\",\"med:statusCode\":\"OK\""));
		assertEquals(basic("svc:svc-secret"), call("GET", "/mediator/outBasic/items",
				Collections.<String, String>emptyMap(), null, 200));
	}

	private static String basic(String userAndPassword) {
		return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
	}
}
