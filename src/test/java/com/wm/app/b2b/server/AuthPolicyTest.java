package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;


/**
 * Inbound identification and authentication policies of the README's examples under
 * {@code example/policies/}, with a native service on loopback: HTTP Basic against a user the host knows, API keys
 * deployed with the services for their clients (SOAP and REST), and consumer identification by IP address and by
 * host name with registered consumer applications. A rejected call gets the gateway's answer: 401 for HTTP Basic,
 * 500 for an API key on REST, the SOAP fault on SOAP.
 */
public class AuthPolicyTest extends GatewayTestSupport {

	@Test
	public void identifyAndAuthenticate() throws Exception {
		// HTTP Basic: the host reads the users it knows from config/users.properties in its home at start
		File users = new File("target/pg-host-" + getClass().getSimpleName(), "config/users.properties");
		users.getParentFile().mkdirs();
		Files.write(users.toPath(), "alice=secret\n".getBytes(StandardCharsets.UTF_8));
		startNativeAndGateway();
		String deployed = deploymentService("update", example("policies/basic-auth-deploy.json", "9099", port(nativeService)));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
		call("GET", "/mediator/basicEcho/items", Collections.<String, String>emptyMap(), null, 401);
		assertTrue(last.getHeaderField("WWW-Authenticate").startsWith("Basic"));
		call("GET", "/mediator/basicEcho/items", basic("alice:wrong"), null, 401);
		call("GET", "/mediator/basicEcho/items", basic("bob:secret"), null, 401);
		assertEquals("GET /native/items ", call("GET", "/mediator/basicEcho/items", basic("alice:secret"), null, 200));

		// API keys deployed with the services for their clients: requireAPIKey (SOAP), enforcement-actions (REST)
		deployed = deploymentService("update", example("policies/api-key-deploy.json", "9098", port(nativeService))
				.replace("127.0.0.1:9099", "127.0.0.1:" + port(nativeService)).replace("k-rest-51", "k-rest-51=="));
		assertTrue(deployed, deployed.contains("{\"med:key\":\"keyEcho-client-key\",\"med:statusCode\":\"OK\""));
		assertTrue(deployed, deployed.contains("{\"med:key\":\"keyRest-client-key\",\"med:statusCode\":\"OK\""));
		call("GET", "/mediator/keyRest/items", Collections.singletonMap("x-CentraSite-APIKey", "k-7f3a9c"), null, 500);
		assertEquals("GET /native/items ", call("GET", "/mediator/keyRest/items",
				Collections.singletonMap("x-CentraSite-APIKey", "k-rest-51=="), null, 200));
		// a key ending in '=' (base64 padding) given as the APIKey query parameter is taken whole
		assertEquals("GET /native/items ", call("GET", "/mediator/keyRest/items?APIKey=k-rest-51==",
				Collections.<String, String>emptyMap(), null, 200));
		Map<String, String> soap = soapHeaders();
		assertTrue(call("POST", "/ws/keyEcho", soap, request(), 500).contains("<soapenv:Fault>"));
		soap.put("x-CentraSite-APIKey", "not-a-key");
		assertTrue(call("POST", "/ws/keyEcho", soap, request(), 500).contains("<soapenv:Fault>"));
		soap.put("x-CentraSite-APIKey", "k-rest-51=="); // the key of another service
		assertTrue(call("POST", "/ws/keyEcho", soap, request(), 500).contains("<soapenv:Fault>"));
		soap.put("x-CentraSite-APIKey", "k-7f3a9c");
		assertTrue(call("POST", "/ws/keyEcho", soap, request(), 200).contains("<e:text>hello</e:text>"));

		// consumer identification by IP address and by host name, with registered consumer applications that
		// first admit another address or host only
		String deployment = example("policies/id-consumer-deploy.json", "9098", port(nativeService));
		deployed = deploymentService("update", deployment.replace("\"127.0.0.1\"", "\"127.0.0.2\"")
				.replace("\"localhost\"", "\"127.0.0.2\""));
		assertTrue(deployed, deployed.contains("{\"med:key\":\"loopback-app-key\",\"med:statusCode\":\"OK\""));
		assertTrue(deployed, deployed.contains("{\"med:key\":\"localhost-app-key\",\"med:statusCode\":\"OK\""));
		assertTrue(call("POST", "/ws/ipEcho", soapHeaders(), request(), 500).contains("<soapenv:Fault>"));
		assertTrue(call("POST", "/ws/hostEcho", soapHeaders(), request(), 500).contains("<soapenv:Fault>"));
		deploymentService("update", deployment);
		assertTrue(call("POST", "/ws/ipEcho", soapHeaders(), request(), 200).contains("<e:text>hello</e:text>"));
		assertTrue(call("POST", "/ws/hostEcho", soapHeaders(), request(), 200).contains("<e:text>hello</e:text>"));
	}

	/** Starts a native service answering REST calls with what it got and SOAP calls with their text, and the gateway. */
	private void startNativeAndGateway() throws Exception {
		nativeService = nativeService(exchange -> {
			String in = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
			byte[] out = (exchange.getRequestURI().getPath().equals("/soap")
					? "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><e:echoResponse "
							+ "xmlns:e=\"http://example.org/echo\"><e:text>"
							+ in.replaceAll("(?s).*<e:text>([^<]*)</e:text>.*", "$1")
							+ "</e:text></e:echoResponse></s:Body></s:Envelope>"
					: exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + in)
					.getBytes(StandardCharsets.UTF_8);
			respond(exchange, 200, "text/xml; charset=UTF-8", out);
		});
		copyPackage();
		start();
	}

	private static Map<String, String> basic(String userAndPassword) {
		return Collections.singletonMap("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8)));
	}

	private static Map<String, String> soapHeaders() {
		Map<String, String> soap = new HashMap<String, String>();
		soap.put("Content-Type", "text/xml; charset=UTF-8");
		soap.put("SOAPAction", "\"urn:echo\"");
		return soap;
	}

	private static String request() throws Exception {
		return new String(Files.readAllBytes(Paths.get("example/soap-request.xml")), StandardCharsets.UTF_8);
	}
}
