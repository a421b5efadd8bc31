package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;


/**
 * The routing examples of example/policies deployed and called through the gateway, against two native
 * services on loopback that answer with their name and what they got.
 */
public class RoutingPolicyTest extends TwoNativesTestSupport {

	@Test
	public void loadBalanceTakesTurns() throws Exception {
		deploy("loadbalance", port(first), port(second));
		// Calls alternate between the natives, starting with the first: first, second, first.
		assertEquals("first GET /native/items ", call("GET", "/mediator/lb/items", NONE, null, 200));
		assertEquals("second GET /native/items ", call("GET", "/mediator/lb/items", NONE, null, 200));
		assertEquals("first GET /native/items ", call("GET", "/mediator/lb/items", NONE, null, 200));
	}

	@Test
	public void failoverAsksTheSecondWhenTheFirstIsDown() throws Exception {
		int down;
		// Binding to port 0 and closing the socket at once yields a free port with nothing
		// listening on it, so the first endpoint refuses connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			down = socket.getLocalPort();
		}
		deploy("failover", down, port(second));
		assertEquals("second GET /native/items ", call("GET", "/mediator/fo/items", NONE, null, 200));
		// A second call must also reach the second native.
		assertEquals("second GET /native/items ", call("GET", "/mediator/fo/items", NONE, null, 200));
	}

	@Test
	public void contentChoosesByPayload() throws Exception {
		deploy("content", port(first), port(second));
		Map<String, String> xml = Collections.singletonMap("Content-Type", "application/xml");
		Map<String, String> json = Collections.singletonMap("Content-Type", "application/json");
		// The region element decides: eu goes to the first native and us to the second.
		assertTrue(call("POST", "/mediator/cbr/items", xml, "<order><region>eu</region></order>", 200).startsWith("first"));
		assertTrue(call("POST", "/mediator/cbr/items", xml, "<order><region>us</region></order>", 200).startsWith("second"));
		// The same rule applies to a JSON body, which reaches the native as it was sent.
		assertEquals("first POST /native/items {\"order\":{\"region\":\"eu\"}}",
				call("POST", "/mediator/cbr/items", json, "{\"order\":{\"region\":\"eu\"}}", 200));
	}

	@Test
	public void contextChoosesByClientAddress() throws Exception {
		deploy("context", port(first), port(second));
		assertEquals("second GET /native/items ", call("GET", "/mediator/ctx/items", NONE, null, 200));
		assertEquals("first GET /native/items ", call("GET", "/mediator/ctx/items",
				Collections.singletonMap("X-Forwarded-For", "10.1.2.3"), null, 200));
	}

	@Test
	public void contextChoosesByIPv6ClientAddress() throws Exception {
		// the client's last group 9 lies between the range's 1 and 10, though "9" sorts after "10" as text
		String deployed = deploymentService("update", example("policies/context-deploy.json", "9181", port(first))
				.replace("127.0.0.1:9182", "127.0.0.1:" + port(second)).replace("10.0.0.0", "2001:db8:0:0:0:0:0:1")
				.replace("10.255.255.255", "2001:db8:0:0:0:0:0:10"));
		// The IPv6 range replaces the IPv4 one in the same rule, so an address inside it routes to
		// the first native.
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
		assertEquals("first GET /native/items ", call("GET", "/mediator/ctx/items",
				Collections.singletonMap("X-Forwarded-For", "2001:db8:0:0:0:0:0:9"), null, 200));
	}

	@Test
	public void contextChoosesByDateNotEqual() throws Exception {
		// a date rule "not equal" to a past day holds today
		String deployed = deploymentService("update", example("policies/context-deploy.json", "9181", port(first))
				.replace("127.0.0.1:9182", "127.0.0.1:" + port(second)).replace("variable=\\\"ip\\\"><property name="
						+ "\\\"from\\\">10.0.0.0</property><property name=\\\"to\\\">10.255.255.255</property>",
						"variable=\\\"date\\\"><property name=\\\"NE\\\">2000-01-01</property>"));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
		// Today is not 2000-01-01, so the date rule holds and the first native answers.
		assertEquals("first GET /native/items ", call("GET", "/mediator/ctx/items", NONE, null, 200));
	}

	/**
	 * Routes to the example file by name, e.g. "failover" reads policies/failover-deploy.json, and
	 * requires an OK status.
	 */
	private void deploy(String name, int firstPort, int secondPort) throws Exception {
		String deployed = deploymentService("update", example("policies/" + name + "-deploy.json", "9181", firstPort)
				.replace("127.0.0.1:9182", "127.0.0.1:" + secondPort));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
	}
}
