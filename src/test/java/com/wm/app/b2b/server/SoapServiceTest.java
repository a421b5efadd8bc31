/*
 * Deploys the SOAP example and calls it through the gateway's web-services path to a native SOAP
 * service on loopback. The first test builds its own native, which echoes the request's text
 * element or returns a fault with status 500 for "fail". It checks the published endpoint address,
 * the WSDL location, the echo and the fault. The second test has the native return a 500 whose
 * body is not XML, and checks that this text appears escaped in the fault.
 */
package com.wm.app.b2b.server;

import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The SOAP example of the README is deployed and called over the web-services directive through Axis2 and
 * Synapse to a native SOAP service on loopback; the native service's fault comes back as a SOAP fault.
 */
public class SoapServiceTest extends GatewayTestSupport {

	@Test
	public void deployAndCallThroughAxis2() throws Exception {
		// Port 0 lets the system pick a free port, which is then substituted for 9098 in the
		// example.
		HttpServer nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		nativeService.createContext("/soap", exchange -> {
			// When no text element is present, the pattern does not match and the whole body is
			// kept.
			String text = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)
					.replaceAll("(?s).*<e:text>([^<]*)</e:text>.*", "$1");
			String body = "fail".equals(text)
					? "<s:Fault><faultcode>s:Server</faultcode><faultstring>refused " + text + "</faultstring></s:Fault>"
					: "<e:echoResponse xmlns:e=\"http://example.org/echo\"><e:text>" + text + "</e:text></e:echoResponse>";
			byte[] out = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body
					+ "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
			respond(exchange, "fail".equals(text) ? 500 : 200, "text/xml; charset=UTF-8", out);
		});
		nativeService.start();
		copyPackage();
		try {
			start();
			String deployed = deploymentService("update",
					example("soap-deploy.json", "9098", nativeService.getAddress().getPort()));
			assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
			// The endpoint address is built from the host's port and /ws/soapEcho/1.0. It must
			// appear both in the deployment answer and as the WSDL's location.
			String address = "http://127.0.0.1:" + host.getPort() + "/ws/soapEcho/1.0";
			assertTrue(deployed, deployed.contains(address));
			String wsdl = call("GET", "/ws/soapEcho?wsdl", java.util.Collections.<String, String>emptyMap(), null, 200);
			assertTrue(wsdl, wsdl.contains("location=\"" + address + "\""));

			Map<String, String> soap = new HashMap<String, String>();
			soap.put("Content-Type", "text/xml; charset=UTF-8");
			soap.put("SOAPAction", "\"urn:echo\"");
			String request = new String(Files.readAllBytes(Paths.get("example/soap-request.xml")), StandardCharsets.UTF_8);
			String answer = call("POST", "/ws/soapEcho", soap, request, 200);
			assertTrue(answer, answer.contains("<e:text>hello</e:text>"));
			// The native's 500 fault reaches the client as a 500 that keeps its faultstring.
			String fault = call("POST", "/ws/soapEcho", soap, request.replace("hello", "fail"), 500);
			assertTrue(fault, fault.contains("<faultstring>refused fail</faultstring>"));
		} finally {
			host.stop();
			nativeService.stop(0);
		}
	}

	@Test
	public void providerErrorThatIsNotXml() throws Exception {
		nativeService = nativeService(exchange -> {
			read(exchange.getRequestBody());
			// The body contains "]]>", which cannot stand raw in XML text.
			respond(exchange, 500, "text/xml; charset=UTF-8", "broken ]]> answer".getBytes(StandardCharsets.UTF_8));
		});
		copyPackage();
		start();
		deploymentService("update", example("soap-deploy.json", "9098", port(nativeService)));
		Map<String, String> soap = new HashMap<String, String>();
		soap.put("Content-Type", "text/xml; charset=UTF-8");
		soap.put("SOAPAction", "\"urn:echo\"");
		String request = new String(Files.readAllBytes(Paths.get("example/soap-request.xml")), StandardCharsets.UTF_8);
		String fault = call("POST", "/ws/soapEcho", soap, request, 500);
		// The native's text comes back inside providerResponse, with > escaped as &gt;.
		assertTrue(fault, fault.contains("<providerResponse>broken ]]&gt; answer</providerResponse>"));
	}
}
