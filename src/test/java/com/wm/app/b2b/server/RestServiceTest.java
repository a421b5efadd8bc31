package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The REST example of the README is deployed through the package's deployment service, pinged, called
 * through the gateway (GET and POST) to a native service on loopback, found again after a restart, replaced and
 * removed.
 */
public class RestServiceTest extends GatewayTestSupport {

	private static final Map<String, String> NONE = Collections.emptyMap();

	@Test
	public void deployCallRestartAndRemove() throws Exception {
		HttpServer nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		nativeService.createContext("/", exchange -> {
			byte[] out = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Native", "echo");
			exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 201 : 200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		nativeService.start();
		copyPackage();
		try {
			start();
			String deployed = deploymentService("update",
					example("rest-deploy.json", "9099", nativeService.getAddress().getPort()));
			assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
			assertTrue(new File(home.toFile(), "config/proxies/echo-key/echo-key.xml").isFile());
			String ping = deploymentService("ping", "{\"med:ping\":{\"med:pingInput\":{\"med:type\":\"deploy\"}}}");
			assertTrue(ping, ping.contains("\"med:version\":\"1.0\",\"med:statusCode\":\"OK\""));

			assertEquals("GET /native/items?a=1 ", call("GET", "/mediator/echo/items?a=1", NONE, null, 200));
			assertEquals("echo", last.getHeaderField("X-Native"));
			assertEquals("POST /native/items {\"n\":1}", call("POST", "/mediator/echo/items",
					Collections.singletonMap("Content-Type", "application/json"), "{\"n\":1}", 201));

			host.stop();
			start();
			assertEquals("GET /native/items ", call("GET", "/mediator/echo/items", NONE, null, 200));

			// deploying an edited definition under the same name replaces the service
			deploymentService("update", example("rest-deploy.json", "9099", nativeService.getAddress().getPort())
					.replace("/native$", "/replaced$"));
			assertEquals("GET /replaced/items ", call("GET", "/mediator/echo/items", NONE, null, 200));

			String removed = deploymentService("remove",
					"{\"med:remove\":{\"med:serviceInfos\":{\"med:serviceUndeployInfo\":[{\"med:name\":\"echo\",\"med:key\":\"echo-key\"}]}}}");
			assertTrue(removed, removed.contains("\"med:statusCode\":\"OK\""));
			call("GET", "/mediator/echo/items", NONE, null, 404);
		} finally {
			host.stop();
			nativeService.stop(0);
		}
	}

	@Test
	public void formBodyWithAStrayPercentSignAndAddressWithDollarQueryOption() throws Exception {
		nativeService = nativeService("native");
		copyPackage();
		start();
		// a form body with a stray percent sign reaches the native as it is
		deploymentService("update", example("rest-deploy.json", "9099", port(nativeService)));
		assertEquals("native POST /native/items a=100%", call("POST", "/mediator/echo/items",
				Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"), "a=100%", 200));
		// an endpoint address holding a dollar query option deploys and routes
		String deployed = deploymentService("update", example("rest-deploy.json", "9099", port(nativeService))
				.replace("/native${sys:resource_path}", "/native/items?$top=1"));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
		assertEquals("native GET /native/items?$top=1 ", call("GET", "/mediator/echo/items", NONE, null, 200));
		// a connect timeout written with spaces around its number deploys and routes
		deployed = deploymentService("update", example("rest-deploy.json", "9099", port(nativeService)).replace(
				"_path}\\\"/>", "_path}\\\"><connect-timeout><duration> 5 </duration></connect-timeout></address>"));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
		assertEquals("native GET /native/items ", call("GET", "/mediator/echo/items", NONE, null, 200));
	}
}
