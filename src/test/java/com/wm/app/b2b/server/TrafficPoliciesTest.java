package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;


/**
 * The traffic examples of example/policies are deployed and called through the gateway to a native
 * service on loopback that counts the calls it gets. A monitor policy with a rejection lets 3 calls a minute pass
 * and answers the 4th with the policy's rejection code; an SLA does the same for one identified consumer. A cached
 * service answers a repeated call from the result cache without reaching the native service (REST: same URL, unless
 * the caller asks for no-cache; SOAP: same request text).
 */
public class TrafficPoliciesTest extends GatewayTestSupport {

	private final AtomicInteger nativeCalls = new AtomicInteger();

	@Test
	public void throttlingMonitorRejectsTheCallOverTheLimit() throws Exception {
		startNativeAndGateway();
		String deployed = deploymentService("update",
				example("policies/throttle-deploy.json", "9099", port(nativeService)));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));

		Map<String, String> none = Collections.emptyMap();
		for (int i = 0; i < 3; i++) {
			assertEquals("{\"n\":1}", call("GET", "/mediator/limited/items", none, null, 200));
		}
		// the policy's rejection code
		call("GET", "/mediator/limited/items", none, null, 503);
		assertEquals(3, nativeCalls.get());

		// an SLA for the consumer identified by its address (SOAP): 2 calls a minute, the 3rd gets the gateway's fault
		deployed = deploymentService("update",
				example("policies/sla-deploy.json", "9098", port(nativeService)));
		assertTrue(deployed, deployed.contains("\"med:key\":\"sla-echo-key\",\"med:statusCode\":\"OK\""));
		Map<String, String> soap = new HashMap<String, String>();
		soap.put("Content-Type", "text/xml; charset=UTF-8");
		soap.put("SOAPAction", "\"urn:echo\"");
		String request = new String(Files.readAllBytes(Paths.get("example/soap-request.xml")), StandardCharsets.UTF_8);
		for (int i = 0; i < 2; i++) {
			assertTrue(call("POST", "/ws/slaEcho", soap, request, 200).contains("<e:text>hello</e:text>"));
		}
		assertTrue(call("POST", "/ws/slaEcho", soap, request, 500).contains("<soapenv:Fault>"));
		assertEquals(5, nativeCalls.get());
	}

	@Test
	public void slaWhoseOnlyConsumerIsBlankIsNotDeployed() throws Exception {
		startNativeAndGateway();
		String deployed = deploymentService("update", example("policies/sla-deploy.json", "9098", port(nativeService))
				.replace("<consumer>loopbackApp</consumer>", "<consumer> </consumer>"));
		assertTrue(deployed, deployed.contains("\"med:key\":\"sla-echo-key\",\"med:statusCode\":\"FAILED\""));
	}

	@Test
	public void cachedServiceAnswersTheRepeatedCallFromTheCache() throws Exception {
		startNativeAndGateway();
		String deployed = deploymentService("update",
				example("policies/cache-deploy.json", "9099", port(nativeService))
						.replace("127.0.0.1:9098", "127.0.0.1:" + port(nativeService)));
		assertTrue(deployed, deployed.contains("\"med:key\":\"cached-key\",\"med:statusCode\":\"OK\""));
		assertTrue(deployed, deployed.contains("\"med:key\":\"soap-cached-key\",\"med:statusCode\":\"OK\""));

		Map<String, String> none = Collections.emptyMap();
		assertEquals("{\"n\":1}", call("GET", "/mediator/cached/items", none, null, 200));
		assertEquals(1, nativeCalls.get());
		assertEquals("{\"n\":1}", call("GET", "/mediator/cached/items", none, null, 200));
		assertEquals("application/json", last.getContentType());
		assertEquals(1, nativeCalls.get());
		call("GET", "/mediator/cached/items?other=1", none, null, 200);
		assertEquals(2, nativeCalls.get());
		call("GET", "/mediator/cached/items", Collections.singletonMap("Cache-Control", "no-cache"), null, 200);
		assertEquals(3, nativeCalls.get());

		// SOAP: the cache key is the request's text
		Map<String, String> soap = new HashMap<String, String>();
		soap.put("Content-Type", "text/xml; charset=UTF-8");
		soap.put("SOAPAction", "\"urn:echo\"");
		String request = new String(Files.readAllBytes(Paths.get("example/soap-request.xml")), StandardCharsets.UTF_8);
		for (int i = 0; i < 2; i++) {
			assertTrue(call("POST", "/ws/soapCached", soap, request, 200).contains("<e:text>hello</e:text>"));
		}
		assertEquals(4, nativeCalls.get());
		call("POST", "/ws/soapCached", soap, request.replace("hello", "other"), 200);
		assertEquals(5, nativeCalls.get());
	}

	/** Starts the native service (REST calls get {"n":1}, SOAP calls an echo response) and the gateway. */
	private void startNativeAndGateway() throws Exception {
		nativeService = nativeService(exchange -> {
			nativeCalls.incrementAndGet();
			read(exchange.getRequestBody());
			boolean soap = exchange.getRequestURI().getPath().equals("/soap");
			byte[] out = (soap ? "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
					+ "<e:echoResponse xmlns:e=\"http://example.org/echo\"><e:text>hello</e:text></e:echoResponse>"
					+ "</s:Body></s:Envelope>" : "{\"n\":1}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", soap ? "text/xml; charset=UTF-8" : "application/json");
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		copyPackage();
		start();
	}
}
