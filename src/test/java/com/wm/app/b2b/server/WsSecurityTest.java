package com.wm.app.b2b.server;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * WS-Security through Rampart: the README's example {@code example/wss/wss-out-deploy.json} is a SOAP virtual
 * service whose {@code outbound-security} policy sends a username token (user and password configured, the password
 * moved into the password store at deployment) with a timestamp, as the native service's WSDL policy asks, with the
 * host's keystore named by the package's settings. The native service echoes the user, password and timestamp it got,
 * and answers with a timestamp of its own.
 */
public class WsSecurityTest extends GatewayTestSupport {

	@Test
	public void outboundUsernameTokenAndTimestamp() throws Exception {
		HttpServer nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		nativeService.createContext("/soap", exchange -> {
			String request = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
			String seen = request.replaceAll("(?s).*<wsse:Username>([^<]*)</wsse:Username>.*", "$1") + " "
					+ request.replaceAll("(?s).*<wsse:Password[^>]*>([^<]*)</wsse:Password>.*", "$1") + " "
					+ request.matches("(?s).*<wsu:Timestamp.*<wsu:Created>.*");
			Instant now = Instant.now();
			byte[] out = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header><wsse:Security "
					+ "xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" "
					+ "xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" "
					+ "s:mustUnderstand=\"1\"><wsu:Timestamp wsu:Id=\"TS-1\"><wsu:Created>" + now + "</wsu:Created><wsu:Expires>"
					+ now.plusSeconds(300) + "</wsu:Expires></wsu:Timestamp></wsse:Security></s:Header><s:Body>"
					+ "<e:echoResponse xmlns:e=\"http://example.org/echo\"><e:text>" + seen
					+ "</e:text></e:echoResponse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
			respond(exchange, 200, "text/xml; charset=UTF-8", out);
		});
		nativeService.start();
		copyPackage();
		// WS-Security needs the host's keystore (the RampartConfig's signature crypto)
		HostKeystoreTest.keystores(new File("target/pg-host-WsSecurityTest/config"));
		Files.write(home.resolve("config/resources/pg-config.properties"),
				"pg.keystore.keyStoreHandle=gw\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		try {
			start();
			String deployed = deploymentService("update",
					example("wss/wss-out-deploy.json", "9096", nativeService.getAddress().getPort()));
			assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
			Map<String, String> soap = new HashMap<String, String>();
			soap.put("Content-Type", "text/xml; charset=UTF-8");
			soap.put("SOAPAction", "\"urn:echo\"");
			String request = new String(Files.readAllBytes(Paths.get("example/soap-request.xml")), StandardCharsets.UTF_8);
			String answer = call("POST", "/ws/wssOut", soap, request, 200);
			assertTrue(answer, answer.contains("<e:text>svc svc-secret true</e:text>"));
		} finally {
			host.stop();
			nativeService.stop(0);
		}
	}
}
