package com.wm.app.b2b.server;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Inbound and outbound authentication with Kerberos, on the README's example {@code example/policies/kerberos-deploy.json} and a KDC on
 * loopback ({@link Kdc}): the REST service krbIn accepts a client's ticket for the gateway's principal with the
 * keytab of the host setting and refuses a ticket made for another service; the SOAP service krbOut sends the
 * native a Negotiate token of its client principal, which the native's keytab accepts, and none when the
 * principal's password is wrong.
 */
public class KerberosTest extends GatewayTestSupport {

	@Test
	public void kerberosInboundAndOutbound() throws Exception {
		File dir = new File("target/kdc").getAbsoluteFile();
		int kdcPort;
		try (ServerSocket free = new ServerSocket(0)) {
			kdcPort = free.getLocalPort();
		}
		SimpleKdcServer kdc = Kdc.start(dir, kdcPort);
		HttpServer echo = nativeService("echo");
		try {
			// the host's settings: krb5 configuration, JAAS entries, the gateway's keytab
			System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
			System.setProperty("java.security.auth.login.config", "example/kerberos/jaas.conf");
			System.setProperty("host.kerberos.keytab", new File(dir, "gateway.keytab").getPath());
			nativeService = Kdc.nativeService(new File(dir, "native.keytab"), 0);
			copyPackage();
			start();
			String deployment = example("policies/kerberos-deploy.json", "9094", port(nativeService))
					.replace("127.0.0.1:9099", "127.0.0.1:" + port(echo));
			String deployed = deploymentService("update", deployment);
			assertTrue(deployed, deployed.contains("{\"med:key\":\"krbIn-key\",\"med:statusCode\":\"OK\""));
			assertTrue(deployed, deployed.contains("{\"med:key\":\"krbOut-key\",\"med:statusCode\":\"OK\""));

			// inbound: alice's ticket for the gateway passes, one for the native's principal does not
			call("GET", "/mediator/krbIn/items", negotiate(Kdc.token("alice", "alice-secret", "HTTP@localhost")), null, 200);
			call("GET", "/mediator/krbIn/items", negotiate(Kdc.token("alice", "alice-secret", "HTTP@127.0.0.1")), null, 500);

			// outbound: the native accepts the gateway's token as svc; with a wrong password the native refuses
			Map<String, String> soap = new HashMap<String, String>();
			soap.put("Content-Type", "text/xml; charset=UTF-8");
			soap.put("SOAPAction", "\"urn:echo\"");
			String request = new String(Files.readAllBytes(Paths.get("example/soap-request.xml")), StandardCharsets.UTF_8);
			assertTrue(call("POST", "/ws/krbOut", soap, request, 200).contains("<e:text>svc@EXAMPLE.COM</e:text>"));
			deploymentService("update", deployment.replace("c3ZjLXNlY3JldA==", "d3Jvbmc="));
			assertTrue(call("POST", "/ws/krbOut", soap, request, 500).contains("<soapenv:Fault>"));
		} finally {
			echo.stop(0);
			kdc.stop();
		}
	}

	private static Map<String, String> negotiate(String token) {
		return Collections.singletonMap("Authorization", "Negotiate " + token);
	}
}
