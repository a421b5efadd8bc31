package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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
import java.util.Base64;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the host stand-in on a copy of package/ (so that deployed services land outside the source tree) and calls
 * it over HTTP.
 */
public abstract class GatewayTestSupport {

	protected HostServer host;

	protected Path home;

	/** The answer of the last call: its status, headers and body. */
	protected HttpURLConnection last;

	/** The native service the gateway calls, where the test keeps one for all its methods. */
	protected HttpServer nativeService;

	@After
	public void stopHostAndNativeService() {
		if (host != null) {
			host.stop();
		}
		if (nativeService != null) {
			nativeService.stop(0);
		}
	}

	/** A native service on a free loopback port, started, handing every request to the handler. */
	protected static HttpServer nativeService(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/** A native service answering (as JSON) with its name, the method, the URI and the body it got. */
	protected static HttpServer nativeService(String name) throws IOException {
		return nativeService(exchange -> {
			byte[] out = (name + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			respond(exchange, 200, "application/json", out);
		});
	}

	/** Answers a native's exchange with the status and the body, of the content type. */
	protected static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** A native's NTLM challenge header (flags unicode, NTLM, always sign, extended security). */
	protected static String ntlmChallenge() {
		byte[] challenge = new byte[48];
		System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII), 0, challenge, 0, 8);
		challenge[8] = 2;
		challenge[16] = challenge[44] = 48;
		challenge[20] = 1;
		challenge[21] = (byte) 0x82;
		challenge[22] = 8;
		challenge[24] = 7;
		return "NTLM " + Base64.getEncoder().encodeToString(challenge);
	}

	protected static int port(HttpServer server) {
		return server.getAddress().getPort();
	}

	protected void start() throws Exception {
		System.setProperty("synapse.home", home.resolve("config").toString());
		System.setProperty("host.http.port", "0");
		System.setProperty("host.home", new File("target/pg-host-" + getClass().getSimpleName()).getAbsolutePath());
		host = new HostServer(home.toFile());
		host.start();
	}

	/** Sends the request and returns the body of the answer, after checking its status. */
	protected String call(String method, String path, Map<String, String> headers, String body, int status)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + path)
				.openConnection();
		connection.setRequestMethod(method);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		last = connection;
		assertEquals(path, status, connection.getResponseCode());
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return in == null ? "" : new String(read(in), StandardCharsets.UTF_8);
	}

	/** Runs one of the package's deployment services with a JSON pipeline and returns the pipeline it gives back. */
	protected String deploymentService(String name, String pipeline) throws IOException {
		return call("POST", "/invoke/mediator/integration/" + name,
				java.util.Collections.singletonMap("Content-Type", "application/json"), pipeline, 200);
	}

	/** An example deployment of the README, its native service's port replaced by the given one. */
	protected static String example(String file, String port, int nativePort) throws IOException {
		return new String(Files.readAllBytes(Paths.get("example", file)), StandardCharsets.UTF_8)
				.replace("127.0.0.1:" + port, "127.0.0.1:" + nativePort);
	}

	protected static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	protected void copyPackage() throws IOException {
		Path source = Paths.get("package");
		home = Paths.get("target", getClass().getSimpleName(), "package");
		if (Files.exists(home)) {
			try (Stream<Path> old = Files.walk(home)) {
				old.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
		copy(source, home);
	}

	/** Copies the folder's tree into the target folder, replacing files that stand there. */
	protected static void copy(Path source, Path target) throws IOException {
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
	}
}
