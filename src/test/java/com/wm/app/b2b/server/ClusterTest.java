package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Two gateways in a cluster (setting {@code host.cluster}) share deployed services through the replicated
 * caches: a REST and a SOAP service deployed on the first are answered by the second, and once removed on the second
 * the first answers 404; a service deployed on the second refuses on the first the key of another service; the second,
 * started again after changes on the first, takes the cluster's services, not its folder's. The second gateway runs in
 * a JVM of its own, as the host's state is static.
 */
public class ClusterTest extends GatewayTestSupport {

	private static final String REMOVE = "{\"med:remove\":{\"med:serviceInfos\":{\"med:serviceUndeployInfo\":["
			+ "{\"med:name\":\"echo\",\"med:key\":\"echo-key\"},{\"med:name\":\"soapEcho\",\"med:key\":\"soap-echo-key\"}]}}}";

	@Test
	public void servicesDeployedOnOneNodeAreServedAndRemovedOnTheOther() throws Exception {
		nativeService = nativeService(exchange -> {
			byte[] out = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><e:echoResponse "
					+ "xmlns:e=\"http://example.org/echo\"><e:text>hi</e:text></e:echoResponse></s:Body></s:Envelope>")
					.getBytes(StandardCharsets.UTF_8);
			respond(exchange, 200, "text/xml; charset=UTF-8", out);
		});
		copyPackage();
		Path secondHome = home.resolveSibling("package2");
		if (Files.exists(secondHome)) {
			try (Stream<Path> old = Files.walk(secondHome)) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		Files.move(home, secondHome);
		copyPackage();
		int firstCache = freePort(), secondCache = freePort(), secondHttp = freePort();
		ProcessBuilder secondGateway = new ProcessBuilder(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--patch-module", "jdk.unsupported=" + new File("target/jdk8-patch").getAbsolutePath(),
				"-Dsynapse.home=" + secondHome.resolve("config").toAbsolutePath(), "-Dhost.http.port=" + secondHttp,
				"-Dhost.home=" + new File("target/pg-host-ClusterTest2").getAbsolutePath(), "-Dhost.cluster=true",
				"-Dhost.cluster.port=" + secondCache, "-Dhost.cluster.peer=127.0.0.1:" + firstCache,
				"-Djava.rmi.server.hostname=127.0.0.1", "-cp", System.getProperty("java.class.path"),
				HostServer.class.getName(), secondHome.toAbsolutePath().toString())
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/ClusterTest/second.log")));
		Process second = secondGateway.start();
		try {
			await(secondHttp, "/", null, 404);
			System.setProperty("host.cluster", "true");
			System.setProperty("host.cluster.port", String.valueOf(firstCache));
			System.setProperty("host.cluster.peer", "127.0.0.1:" + secondCache);
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
			start();
			for (String example : new String[] { "rest-deploy.json:9099", "soap-deploy.json:9098" }) {
				String[] fileAndPort = example.split(":");
				String deployed = deploymentService("update", example(fileAndPort[0], fileAndPort[1], port(nativeService)));
				assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
			}
			String soap = new String(Files.readAllBytes(Paths.get("example/soap-request.xml")), StandardCharsets.UTF_8);
			assertTrue(await(secondHttp, "/mediator/echo/items", null, 200).contains("<e:text>hi</e:text>"));
			assertTrue(await(secondHttp, "/ws/soapEcho", soap, 200).contains("<e:text>hi</e:text>"));

			assertTrue(await(secondHttp, "/invoke/mediator/integration/remove", REMOVE, 200).contains("\"med:statusCode\":\"OK\""));
			await(host.getPort(), "/mediator/echo/items", null, 404);
			await(host.getPort(), "/ws/soapEcho?wsdl", null, 404);

			// a service deployed on the second refuses, on the first too, the key of another service
			String keys = example("policies/api-key-deploy.json", "9098", port(nativeService))
					.replace("127.0.0.1:9099", "127.0.0.1:" + port(nativeService));
			assertTrue(await(secondHttp, "/invoke/mediator/integration/update", keys, 200)
					.contains("\"med:statusCode\":\"OK\""));
			await(host.getPort(), "/ws/keyEcho", soap, 200, "k-7f3a9c");
			await(host.getPort(), "/ws/keyEcho", soap, 500, "k-rest-51");

			// a gateway started while the cluster runs takes its state: what changed while it was down, not its folder
			stop(second);
			deploymentService("update", example("rest-deploy.json", "9099", port(nativeService)));
			deploymentService("remove", "{\"med:remove\":{\"med:serviceInfos\":{\"med:serviceUndeployInfo\":["
					+ "{\"med:name\":\"keyRest\",\"med:key\":\"keyRest\"}]}}}");
			second = secondGateway.start();
			assertTrue(await(secondHttp, "/mediator/echo/items", null, 200).contains("<e:text>hi</e:text>"));
			await(secondHttp, "/mediator/keyRest/items", null, 404);
			await(secondHttp, "/ws/keyEcho", soap, 500, "k-rest-51");
			await(host.getPort(), "/mediator/keyRest/items", null, 404);
		} finally {
			stop(second);
		}
	}

	private static void stop(Process gateway) throws InterruptedException {
		gateway.destroy();
		if (!gateway.waitFor(30, TimeUnit.SECONDS)) {
			gateway.destroyForcibly();
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Calls the gateway on the port (a POST of the body, JSON or SOAP, where there is one, with the API key where one is
	 * given) until it answers with the status, for a minute at most; returns the body of that answer.
	 */
	private static String await(int port, String path, String body, int status, String... apiKey) throws Exception {
		int got = -1;
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path)
						.openConnection();
				if (body != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "text/xml");
					connection.setRequestProperty("SOAPAction", "\"urn:echo\"");
					if (apiKey.length > 0) {
						connection.setRequestProperty("x-CentraSite-APIKey", apiKey[0]);
					}
					try (OutputStream out = connection.getOutputStream()) {
						out.write(body.getBytes(StandardCharsets.UTF_8));
					}
				}
				if ((got = connection.getResponseCode()) == status) {
					return status >= 400 ? "" : new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
				}
			} catch (IOException notYetListening) {
				// the gateway's port is not open yet
			}
		}
		assertEquals(path, status, got);
		return null;
	}
}
