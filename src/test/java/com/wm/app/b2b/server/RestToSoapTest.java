/*
 * Runs a native SOAP echo service and the gateway before each test, then deploys the rest2soap
 * example, edited by one string replacement, and calls it over REST or plain SOAP. The tests check
 * how XML, JSON, query and form input reach the native as SOAP, and how the answers come back in
 * the type the client asked for. They also cover how a deployment with an unsupported message type
 * is refused and how the gateway answers after repeated SOAP faults.
 */
package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The SOAP service of example/policies/rest2soap-deploy.json exposed as REST (expose-as-rest) over the
 * web-services directive. The native SOAP service answers with the text of the request (and the SOAPAction it got);
 * the text "fail" gets a SOAP fault with status 200.
 */
public class RestToSoapTest extends GatewayTestSupport {

	@Before
	public void startNativeAndGateway() throws Exception {
		nativeService = nativeService(exchange -> {
			// The greedy pattern keeps the content of a text element in any namespace prefix; when
			// no such element is present, nothing matches and the whole body becomes the text.
			String text = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)
					.replaceAll("(?s).*<(?:\\w+:)?text>([^<]*)<.*", "$1");
			// The reply's text is the request's text, a space and the SOAPAction header, so "x"
			// with "urn:echo" comes back as x "urn:echo". The text "fail" gets a fault that is
			// still sent with status 200.
			String body = "fail".equals(text) ? "<s:Fault><faultcode>s:Server</faultcode><faultstring>refused</faultstring></s:Fault>"
					: "<e:echoResponse xmlns:e=\"http://example.org/echo\"><e:text>" + text + " "
							+ exchange.getRequestHeaders().getFirst("SOAPAction") + "</e:text></e:echoResponse>";
			byte[] out = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body
					+ "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Native", "soap");
			respond(exchange, 200, "text/xml; charset=UTF-8", out);
		});
		copyPackage();
		start();
	}

	/**
	 * Swaps from for to in the example JSON, with the native's port given in place of 9098, and
	 * requires an OK status. Passing the same string twice deploys the example unchanged.
	 */
	private void deploy(String from, String to) throws Exception {
		String deployed = deploymentService("update",
				example("policies/rest2soap-deploy.json", "9098", port(nativeService)).replace(from, to));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
	}

	private static Map<String, String> headers(String contentType, String accept) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", contentType);
		headers.put("Accept", accept);
		return headers;
	}

	@Test
	public void restCallsReachTheNativeAsSoap() throws Exception {
		// an http-config in the out-sequence adds a header with a value and one without
		deploy("<send/></outSequence>", "<http-config><headers><header name=\\\"X-Empty\\\"/></headers></http-config><send/></outSequence>");
		// Accept asks for JSON, so the native's SOAP answer is turned into JSON, with the quoted
		// SOAPAction escaped inside the string.
		String xmlToJson = call("POST", "/ws/restEcho/echo", headers("application/xml", "application/json"),
				"<e:echo xmlns:e=\"http://example.org/echo\"><e:text>x</e:text></e:echo>", 200);
		assertEquals("{\"echoResponse\":{\"text\":\"x \\\"urn:echo\\\"\"}}", xmlToJson);
		assertEquals("soap", last.getHeaderField("X-Native"));
		assertEquals("gateway", last.getHeaderField("X-Answered-By"));
		// A configured header with no value reaches the client as an empty string.
		assertEquals("", last.getHeaderField("X-Empty"));
		String jsonToXml = call("POST", "/ws/restEcho/echo", headers("application/json", "application/xml"),
				"{\"text\":\"j\"}", 200);
		assertTrue(jsonToXml, jsonToXml.contains("<e:text>j \"urn:echo\"</e:text>"));
		String get = call("GET", "/ws/restEcho/echo?text=g", headers(null, "application/xml"), null, 200);
		assertTrue(get, get.contains("<e:text>g \"urn:echo\"</e:text>"));
		String form = call("POST", "/ws/restEcho/echo?text=f", headers("application/x-www-form-urlencoded",
				"application/json"), "a=1", 200);
		assertTrue(form, form.contains("\"text\":\"f \\\"urn:echo\\\"\""));
		// the Accept header names the answer's type as it is
		String any = call("GET", "/ws/restEcho/echo?text=a", headers(null, "*/*"), null, 200);
		assertTrue(any, any.contains("<e:text>a \"urn:echo\"</e:text>"));
		// An operation the service does not have is answered with 500 and the Axis2 message about
		// the operation's endpoint reference.
		String refused = call("GET", "/ws/restEcho/nothing?text=n", headers(null, "application/xml"), null, 500);
		assertTrue(refused, refused.contains("(EPR) for the Operation not found"));
	}

	@Test
	public void jsonMessageTypes() throws Exception {
		deploy("<expose-as-rest/>", "<expose-as-rest/><request-message-type type=\\\"application/json\\\"/>");
		// neither Content-Type nor Accept: the service's message types apply
		try (Socket socket = new Socket("127.0.0.1", host.getPort())) {
			OutputStream out = socket.getOutputStream();
			out.write(("POST /ws/restEcho/echo HTTP/1.0\r\nContent-Length: 12\r\n\r\n{\"text\":\"d\"}")
					.getBytes(StandardCharsets.UTF_8));
			InputStream in = socket.getInputStream();
			String answer = new String(read(in), StandardCharsets.UTF_8);
			assertTrue(answer, answer.contains("application/json") && answer.endsWith("{\"echoResponse\":{\"text\":\"d \\\"urn:echo\\\"\"}}"));
		}
		String refused = deploymentService("update", example("policies/rest2soap-deploy.json", "9098",
				port(nativeService)).replace("application/json", "application/x-none"));
		// The refusal names the service key and the type it does not accept.
		assertTrue(refused, refused.contains("0010.0853 [rest-echo-key, application/x-none]"));
	}

	@Test(timeout = 120000)
	public void connectionsAreReleasedAfterAFailedAnswer() throws Exception {
		// Removing expose-as-rest leaves the service callable only as SOAP at /ws/restEcho. The
		// timeout turns a hanging call into a failure.
		deploy("<expose-as-rest/>", "");
		Map<String, String> soap = headers("text/xml; charset=UTF-8", "text/xml");
		soap.put("SOAPAction", "\"urn:echo\"");
		String request = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<e:echo xmlns:e=\"http://example.org/echo\"><e:text>fail</e:text></e:echo></s:Body></s:Envelope>";
		// The native answers "fail" with a 200 fault, and the gateway passes it on as 500. After
		// three of these, a normal call must still succeed.
		for (int i = 0; i < 3; i++) {
			String fault = call("POST", "/ws/restEcho", soap, request, 500);
			assertTrue(fault, fault.contains("<faultstring>refused</faultstring>"));
		}
		String answer = call("POST", "/ws/restEcho", soap, request.replace("fail", "ok"), 200);
		assertTrue(answer, answer.contains("<e:text>ok \"urn:echo\"</e:text>"));
	}

	@Test
	public void formValuesReachTheNativeDecoded() throws Exception {
		deploy("<expose-as-rest/>", "<expose-as-rest/>");
		// %20 and + decode to spaces and %2B to a plus, giving "a b+c d".
		String get = call("GET", "/ws/restEcho/echo?text=a%20b%2Bc+d", headers(null, "application/xml"), null, 200);
		assertTrue(get, get.contains("<e:text>a b+c d \"urn:echo\"</e:text>"));
	}
}
