package com.wm.app.b2b.server;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Job 13, more destinations: the log invocation policy of example/monitoring/events-deploy.json sends each call to
 * Elasticsearch (JSON posted over HTTP), by e-mail (SMTP) and as an SNMP trap. The servers run on loopback in the
 * test: a JDK HttpServer for Elasticsearch, a small SMTP responder on a ServerSocket and a UDP socket as trap
 * receiver; their addresses go into the copied package's pg-config.properties (pg.es.*, pg.email.*, pg.snmp.*). The
 * gateway starts once for all methods: after a stop, the event publisher of the same process keeps the stopped
 * reporting pool and drops the next start's events.
 */
public class EventsTest extends GatewayTestSupport {

	private static HttpServer nativeService;

	private static HttpServer elasticsearch;

	private static ServerSocket smtp;

	private static DatagramSocket trapReceiver;

	private static HostServer started;

	/** The SNMP traps received, as ISO-8859-1 text of their bytes. */
	private static final List<String> traps = new CopyOnWriteArrayList<>();

	/** The requests Elasticsearch got: method, path and body. */
	private static final List<String> posted = new CopyOnWriteArrayList<>();

	/** The SMTP commands and the message data the responder got, one line each. */
	private static final List<String> mailed = new CopyOnWriteArrayList<>();

	@Before
	public void startServersAndGateway() throws Exception {
		if (started != null) {
			host = started;
			return;
		}
		nativeService = nativeService(exchange -> {
			byte[] out = "{\"stored\":true}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		elasticsearch = nativeService(exchange -> {
			posted.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
			byte[] out = "{\"result\":\"created\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(201, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		smtp = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		Thread responder = new Thread(EventsTest::answerSmtp, "smtp-responder");
		responder.setDaemon(true);
		responder.start();

		trapReceiver = new DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"));
		Thread receiver = new Thread(() -> {
			byte[] buffer = new byte[65535];
			while (!trapReceiver.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					trapReceiver.receive(packet);
					traps.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1));
				} catch (Exception e) {
					// closed by stop()
				}
			}
		}, "trap-receiver");
		receiver.setDaemon(true);
		receiver.start();

		copyPackage();
		Path properties = home.resolve("config/resources/pg-config.properties");
		Files.write(properties, ("pg.es.hostName=127.0.0.1\npg.es.port=" + port(elasticsearch)
				+ "\npg.email.smtpHost=127.0.0.1\npg.email.smtpPort=" + smtp.getLocalPort()
				+ "\npg.email.SenderActive=true\npg.snmp.communityTarget.port=" + trapReceiver.getLocalPort()
				+ "\npg.snmp.customTarget.sendTraps=true\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		start();
		started = host;
		String deployed = deploymentService("update", example("monitoring/events-deploy.json", "9099",
				port(nativeService)));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
		String answer = call("POST", "/mediator/evented/items",
				Collections.singletonMap("Content-Type", "application/json"), "{\"n\":2}", 200);
		assertTrue(answer, answer.equals("{\"stored\":true}"));
	}

	/** A plain SMTP server: greets, accepts every command, keeps each message's data. */
	private static void answerSmtp() {
		while (!smtp.isClosed()) {
			try (Socket client = smtp.accept()) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
				OutputStream out = client.getOutputStream();
				out.write("220 127.0.0.1 ready\r\n".getBytes(StandardCharsets.US_ASCII));
				boolean data = false;
				for (String line; (line = in.readLine()) != null;) {
					mailed.add(line);
					String reply = null;
					if (data) {
						if (line.equals(".")) {
							data = false;
							reply = "250 queued";
						}
					} else if (line.toUpperCase().startsWith("DATA")) {
						data = true;
						reply = "354 go ahead";
					} else if (line.toUpperCase().startsWith("QUIT")) {
						out.write("221 bye\r\n".getBytes(StandardCharsets.US_ASCII));
						break;
					} else {
						reply = "250 ok";
					}
					if (reply != null) {
						out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
						out.flush();
					}
				}
			} catch (Exception e) {
				// closed by stop()
			}
		}
	}

	/** The gateway and the servers stay up for the next method: {@link #stop()} stops them after the last one. */
	@Override
	public void stopHostAndNativeService() {
	}

	@AfterClass
	public static void stop() throws Exception {
		if (started != null) {
			started.stop();
		}
		smtp.close();
		trapReceiver.close();
		elasticsearch.stop(0);
		nativeService.stop(0);
	}

	/** Waits for the asynchronous event publishing to bring a line holding the text. */
	private static String await(List<String> lines, String text) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (String line : lines) {
				if (line.contains(text)) {
					return line;
				}
			}
		}
		return null;
	}

	@Test
	public void logInvocationPostsTheTransactionToElasticsearch() throws Exception {
		String post = await(posted, "/gateway/transactionalEvents/");
		assertTrue(posted.toString(), post != null && post.startsWith("POST /gateway/transactionalEvents/ {"));
		assertTrue(post, post.contains("\"apiName\":\"evented\""));
		assertTrue(post, post.contains("\"consumerIp\":\"127.0.0.1\""));
		assertTrue(post, post.contains("\"request\":\"{\\\"n\\\":2}\""));
		assertTrue(post, post.contains("\"response\":\"{\\\"stored\\\":true}\""));
	}

	@Test
	public void logInvocationSendsTheTransactionByEmail() throws Exception {
		assertTrue(mailed.toString(), await(mailed, "RCPT TO:<ops@example.com>") != null);
		assertTrue(mailed.toString(), await(mailed, "MAIL FROM:<gateway@localhost>") != null);
		// the message: the response and the request as attachments, then the end of the data
		assertTrue(mailed.toString(), await(mailed, "{\"stored\":true}") != null);
		assertTrue(mailed.toString(), await(mailed, "{\"n\":2}") != null);
		assertTrue(mailed.toString(), await(mailed, "filename=requestPayload.xml") != null);
		assertTrue(mailed.toString(), mailed.contains("."));
	}

	@Test
	public void logInvocationSendsTheTransactionAsSnmpTrap() throws Exception {
		String trap = await(traps, "evented");
		assertTrue(traps.toString(), trap != null);
		// an SNMP v1 message (version 0) of the community "public" holding a trap PDU (tag 0xA4)
		assertTrue(trap, trap.startsWith("\u0030") && trap.contains("\u0002\u0001\u0000\u0004\u0006public\u00a4"));
		assertTrue(trap, trap.contains("{\"n\":2}"));
		assertTrue(trap, trap.contains("{\"stored\":true}"));
	}
}
