package com.wm.app.b2b.server;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.security.keystore.ISKeyStoreManager;
import com.zallador.pg.axis2.rampart.RampartCreationHandler;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.security.ISPGKeystoreManager;
import com.zallador.pg.util.ConfigUtil;

/**
 * Outbound WS-Security with an issued token (the README's {@code example/wss/sts-out-deploy.json}): the native
 * service's policy asks for a SAML token from a security token service; the service's {@code sts-config} gives Rampart
 * the policy towards the STS (a username token), Rampart asks the STS for the token and sends it on in the security
 * header. The STS here takes the user {@code svc} with the password it is given, the native echoes the assertion's
 * subject. Rampart loads the gateway's signature crypto for the request, so the host has a keystore.
 */
public class StsTokenTest extends GatewayTestSupport {

	private static final String STORE = "stsKeys";

	private HttpServer sts;

	private volatile String stsPassword = "sts-secret";

	@After
	public void stopSts() {
		sts.stop(0);
	}

	@Test
	public void samlTokenFromTheStsReachesTheNative() throws Exception {
		sts = nativeService(exchange -> {
			String rst = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
			boolean known = rst.matches("(?s).*<wsse:Username>svc</wsse:Username>.*") && rst.matches(
					"(?s).*<wsse:Password[^>]*>" + stsPassword + "</wsse:Password>.*");
			String now = Instant.now().toString(), later = Instant.now().plusSeconds(300).toString();
			answer(exchange, known ? 200 : 500, known ? "<t:RequestSecurityTokenResponse xmlns:t=\""
					+ "http://schemas.xmlsoap.org/ws/2005/02/trust\"><t:RequestedSecurityToken><saml2:Assertion xmlns:saml2=\""
					+ "urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_a1\" IssueInstant=\"" + now + "\" Version=\"2.0\">"
					+ "<saml2:Issuer>test-sts</saml2:Issuer><saml2:Subject><saml2:NameID>svc</saml2:NameID></saml2:Subject>"
					+ "</saml2:Assertion></t:RequestedSecurityToken><t:RequestedAttachedReference><wsse:SecurityTokenReference "
					+ "xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
					+ "<wsse:KeyIdentifier>_a1</wsse:KeyIdentifier></wsse:SecurityTokenReference></t:RequestedAttachedReference>"
					+ "<t:Lifetime><wsu:Created xmlns:wsu=\"" + WSU + "\">" + now + "</wsu:Created><wsu:Expires xmlns:wsu=\""
					+ WSU + "\">" + later + "</wsu:Expires></t:Lifetime></t:RequestSecurityTokenResponse>"
					: "<s:Fault><faultcode>s:Client</faultcode><faultstring>refused</faultstring></s:Fault>");
		});
		nativeService = nativeService(exchange -> {
			String request = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
			answer(exchange, 200, "<e:echoResponse xmlns:e=\"http://example.org/echo\"><e:text>" + request.replaceAll(
					"(?s).*<wsse:Security.*<saml2:NameID>([^<]*)</saml2:NameID>.*", "$1") + "</e:text></e:echoResponse>");
		});
		File keys = new File("target/" + getClass().getSimpleName() + "-keys.jks").getAbsoluteFile();
		keys.delete();
		assertTrue(new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-dname", "CN=gateway", "-storetype", "jks",
				"-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start()
				.waitFor() == 0);
		ISKeyStoreManager.getInstance().addKeyStore(STORE, keys.getPath(), "jks", "changeit".toCharArray(), null);
		copyPackage();
		start();
		// the gateway's keystore, as its general settings give it (pg.keystore.keyStoreHandle)
		((IPasswordManager) ConfigUtil.getInstance().getBean("passman")).storePassword("wm.security.keystore." + STORE,
				"changeit");
		ISPGKeystoreManager keystore = (ISPGKeystoreManager) ConfigUtil.getInstance().getBean("keystore");
		keystore.setKeyStoreHandle(STORE);
		keystore.initKeyStore();
		((RampartCreationHandler) ConfigUtil.getInstance().getBean("rampartcreationhandler")).init();

		String deployed = deploymentService("update", example("wss/sts-out-deploy.json", "9097", port(nativeService))
				.replace("127.0.0.1:9094", "127.0.0.1:" + port(sts)));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
		Map<String, String> soap = new HashMap<String, String>();
		soap.put("Content-Type", "text/xml; charset=UTF-8");
		soap.put("SOAPAction", "\"urn:echo\"");
		String request = new String(Files.readAllBytes(Paths.get("example/soap-request.xml")), StandardCharsets.UTF_8);
		String answer = call("POST", "/ws/stsOut", soap, request, 200);
		assertTrue(answer, answer.contains("<e:text>svc</e:text>"));
		// the STS refuses the gateway's user: no token, and the native is not called
		stsPassword = "changed";
		answer = call("POST", "/ws/stsOut", soap, request, 500);
		assertTrue(answer, answer.contains("Fault") && !answer.contains("<e:text>"));
	}

	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	private static void answer(com.sun.net.httpserver.HttpExchange exchange, int status, String body)
			throws java.io.IOException {
		byte[] out = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body
				+ "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
		respond(exchange, status, "text/xml; charset=UTF-8", out);
	}
}
