package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 2 and 3: the REST example of the README is deployed through the package's deployment service, called through
 * the gateway (GET and POST) to a native service on loopback, found again after a restart, and removed.
 */
public class RestServiceTest {

	private HostServer host;

	@Test
	public void deployCallRestartAndRemove() throws Exception {
		HttpServer nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		nativeService.createContext("/", exchange -> {
			byte[] in = read(exchange.getRequestBody());
			byte[] out = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(in, StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Native", "echo");
			exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 201 : 200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		nativeService.start();
		Path home = copyPackage();
		try {
			start(home);
			String definition = new String(Files.readAllBytes(Paths.get("example/rest-deploy.json")), StandardCharsets.UTF_8)
					.replace("127.0.0.1:9099", "127.0.0.1:" + nativeService.getAddress().getPort());
			assertTrue(call("POST", "/invoke/mediator/integration/update", definition, 200).contains("\"med:statusCode\":\"OK\""));
			assertTrue(new File(home.toFile(), "config/proxies/echo-key/echo-key.xml").isFile());

			assertEquals("GET /native/items?a=1 ", call("GET", "/mediator/echo/items?a=1", null, 200));
			assertEquals("POST /native/items {\"n\":1}", call("POST", "/mediator/echo/items", "{\"n\":1}", 201));

			host.stop();
			start(home);
			assertEquals("GET /native/items ", call("GET", "/mediator/echo/items", null, 200));

			String remove = "{\"med:remove\":{\"med:serviceInfos\":{\"med:serviceUndeployInfo\":[{\"med:name\":\"echo\",\"med:key\":\"echo-key\"}]}}}";
			assertTrue(call("POST", "/invoke/mediator/integration/remove", remove, 200).contains("\"med:statusCode\":\"OK\""));
			call("GET", "/mediator/echo/items", null, 404);
		} finally {
			host.stop();
			nativeService.stop(0);
		}
	}

	private void start(Path home) throws Exception {
		System.setProperty("synapse.home", home.resolve("config").toString());
		System.setProperty("host.http.port", "0");
		System.setProperty("host.home", new File("target/pg-host-rest").getAbsolutePath());
		host = new HostServer(home.toFile());
		host.start();
	}

	private String call(String method, String path, String body, int status) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + path).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(path, status, connection.getResponseCode());
		if (status >= 400) {
			return null;
		}
		if (path.startsWith("/mediator/")) {
			assertEquals("echo", connection.getHeaderField("X-Native"));
		}
		return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
	}

	private static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** A copy of package/, so that deployed services land outside the source tree. */
	private static Path copyPackage() throws Exception {
		Path source = Paths.get("package");
		Path target = Paths.get("target/rest-test/package");
		if (Files.exists(target)) {
			try (Stream<Path> old = Files.walk(target)) {
				old.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = target.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return target;
	}
}
