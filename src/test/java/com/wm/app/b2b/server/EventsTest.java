package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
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
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import com.centrasite.uddiv3.client.TModel;
import com.centrasite.uddiv3.client.UDDIRegistry;
import com.sun.net.httpserver.HttpServer;
import com.zallador.eda.nerv.EventEmitter;
import com.zallador.is.osgi.OSGiServiceHelper;

/**
 * More destinations: the log invocation policy of example/monitoring/events-deploy.json sends each call to
 * Elasticsearch (JSON posted over HTTP), by e-mail (SMTP), as an SNMP trap, to the database (JDBC), the event bus,
 * the API portal and the service registry (an SNMP v3 trap); the performance metrics per interval go to the registry,
 * the database, the event bus, Elasticsearch and the portal. The servers run on loopback in the test: a JDK HttpServer
 * for Elasticsearch and the portal, one for the registry's port, a small SMTP responder on a ServerSocket and a UDP
 * socket as trap receiver; their addresses go into the copied package's pg-config.properties. The database is an H2
 * file given to the host as its JDBC pool Mediator (the test reads it through that pool). Two calls: one answered,
 * one failing at the native. The gateway starts once for all methods: after a stop, the event publisher of the same
 * process keeps the stopped reporting pool and drops the next start's events.
 */
public class EventsTest extends GatewayTestSupport {

	private static HttpServer nativeService;

	private static HttpServer elasticsearch;

	private static HttpServer registry;

	private static ServerSocket smtp;

	private static DatagramSocket trapReceiver;

	private static HostServer started;

	/** The SNMP traps received, as ISO-8859-1 text of their bytes. */
	private static final List<String> traps = new CopyOnWriteArrayList<>();

	/** The requests Elasticsearch and the portal got: method, path and body. */
	private static final List<String> posted = new CopyOnWriteArrayList<>();

	/** The path and the Content-Type of each request Elasticsearch and the portal got. */
	private static final List<String> contentTypes = new CopyOnWriteArrayList<>();

	/** The SMTP commands and the message data the responder got, one line each. */
	private static final List<String> mailed = new CopyOnWriteArrayList<>();

	@Before
	public void startServersAndGateway() throws Exception {
		if (started != null) {
			host = started;
			return;
		}
		nativeService = nativeService(exchange -> {
			boolean fail = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8).contains("fail");
			byte[] out = (fail ? "{\"failed\":true}" : "{\"stored\":true}").getBytes(StandardCharsets.UTF_8);
			respond(exchange, fail ? 500 : 200, "application/json", out);
		});
		elasticsearch = nativeService(exchange -> {
			posted.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
			contentTypes.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
			byte[] out = "{\"result\":\"created\"}".getBytes(StandardCharsets.UTF_8);
			// the portal accepts an event (202) and answers its ping (200)
			String path = exchange.getRequestURI().getPath();
			exchange.sendResponseHeaders(exchange.getRequestMethod().equals("GET") ? 200
					: path.startsWith("/portal/") ? 202 : 201, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		// the registry's port, which its client checks before signing in
		registry = nativeService(exchange -> {
			exchange.sendResponseHeaders(200, -1);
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
				+ "\npg.snmp.customTarget.sendTraps=true\npg.nerv.PgMenConfiguration.emitToDefaultEndpoint=true"
				+ "\npg.nerv.PgMenConfiguration.emitToSqlEndpoint=true\npg.cs.snmpTarget.transportProtocol=udp"
				+ "\npg.cs.snmpTarget.port=" + trapReceiver.getLocalPort() + "\npg.cs.snmpTarget.sendTraps=true"
				+ "\npg.uddiClient.hostName=127.0.0.1\npg.uddiClient.uddiPort=" + port(registry)
				+ "\npg.uddiClient.userName=gateway\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		for (String prefix : Arrays.asList("pg.", "pg.nerv.", "pg.es.", "pg.apiportal.")) {
			Files.write(properties, (prefix + "PgMenConfiguration.perfDataEnabled=true\n" + prefix
					+ "PgMenConfiguration.reportInterval=1\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		}
		// the database with the package's tables, the registry's published service and its password
		Files.deleteIfExists(home.resolveSibling("db.mv.db"));
		System.setProperty("watt.server.jdbc.Mediator.url", "jdbc:h2:" + home.resolveSibling("db").toAbsolutePath());
		try (Connection connection = JDBCConnectionManager.getConnPool("Mediator").getConnection()) {
			connection.createStatement().execute("RUNSCRIPT FROM '" + home.resolve("config/resources/jdbc/events.sql") + "'");
		}
		Path published = home.resolveSibling("registry.properties");
		Files.write(published, "evented-key=uddi:evented-metrics\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("uddi.registry.services", published.toString());
		Path passman = Paths.get("target/pg-host-" + getClass().getSimpleName(), "config", "passman.properties");
		Files.createDirectories(passman.getParent());
		Files.write(passman, "pg.uddiClient.password=s3cret\n".getBytes(StandardCharsets.UTF_8));
		start();
		started = host;
		String saved = call("POST", "/invoke/APIPortalConfigHelper/saveConfig", Collections.emptyMap(), "{\"ID\":\"portal1\","
				+ "\"name\":\"Portal\",\"url\":\"http://127.0.0.1:" + port(elasticsearch) + "/portal\",\"tenant\":\"default\","
				+ "\"password\":\"" + Base64.getEncoder().encodeToString("pw".getBytes(StandardCharsets.UTF_8)) + "\"}", 200);
		assertTrue(saved, saved.contains("\"status\":\"saved\""));
		String deployed = deploymentService("update", example("monitoring/events-deploy.json", "9099",
				port(nativeService)));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
		String answer = call("POST", "/mediator/evented/items",
				Collections.singletonMap("Content-Type", "application/json"), "{\"n\":2}", 200);
		assertTrue(answer, answer.equals("{\"stored\":true}"));
		call("POST", "/mediator/evented/items", Collections.singletonMap("Content-Type", "application/json"),
				"{\"fail\":3}", 500);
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
		registry.stop(0);
		nativeService.stop(0);
		System.clearProperty("watt.server.jdbc.Mediator.url");
		System.clearProperty("uddi.registry.services");
	}

	/** Waits for the asynchronous event publishing to bring a line holding all the texts. */
	private static String await(List<String> lines, String... texts) throws InterruptedException {
		return await(10, () -> lines, texts);
	}

	/** Waits up to the seconds given (the first interval's report comes a minute after the start). */
	private static String await(int seconds, Supplier<List<String>> lines, String... texts) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (String line : lines.get()) {
				if (Arrays.stream(texts).allMatch(line::contains)) {
					return line;
				}
			}
		}
		return null;
	}

	/** The rows of the query, each row's columns joined by "|", once it gives as many as asked for. */
	private static List<String> rows(String query, int count) throws Exception {
		List<String> rows = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 100000; rows.size() < count && System.currentTimeMillis() < end; Thread.sleep(500)) {
			rows.clear();
			try (Connection connection = JDBCConnectionManager.getConnPool("Mediator").getConnection();
					ResultSet result = connection.createStatement().executeQuery(query)) {
				while (result.next()) {
					List<String> columns = new ArrayList<>();
					for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
						columns.add(result.getString(i));
					}
					rows.add(String.join("|", columns));
				}
			}
		}
		return rows;
	}

	@Test
	public void logInvocationPostsTheTransactionToElasticsearch() throws Exception {
		String post = await(posted, "/gateway/transactionalEvents/", "{\\\"n\\\":2}");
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
		String trap = await(traps, "\u0004\u0006public\u00a4", "evented");
		assertTrue(traps.toString(), trap != null);
		// an SNMP v1 message (version 0) of the community "public" holding a trap PDU (tag 0xA4)
		assertTrue(trap, trap.startsWith("\u0030") && trap.contains("\u0002\u0001\u0000\u0004\u0006public\u00a4"));
		assertTrue(trap, trap.contains("{\"n\":2}"));
		assertTrue(trap, trap.contains("{\"stored\":true}"));
	}

	/** The bodies the event bus got, without the blanks between elements. */
	private static List<String> eventBus() {
		EventEmitter bus = (EventEmitter) OSGiServiceHelper.getService(
				OSGiServiceHelper.getServiceReference(EventEmitter.class.getName()));
		return bus.getEmittedMessages().stream().map(m -> m.getBody(String.class).replaceAll(">\\s+<", "><"))
				.collect(Collectors.toList());
	}

	@Test
	public void logInvocationWritesBothCallsToTheDatabase() throws Exception {
		assertEquals(Arrays.asList("evented|127.0.0.1|{\"fail\":3}|", "evented|127.0.0.1|{\"n\":2}|{\"stored\":true}"),
				rows("SELECT SERVICE_NAME, CONSUMER_IP, UTF8TOSTRING(REQUEST), UTF8TOSTRING(RESPONSE) FROM "
						+ "PG_TRANSACTION_EVENTS ORDER BY 3", 2));
	}

	@Test
	public void logInvocationEmitsBothCallsOnTheEventBus() throws Exception {
		String event = await(10, EventsTest::eventBus, "<EventKey>SERVICE_NAME</EventKey><EventValue>evented</EventValue>",
				"<EventValue>{\"n\":2}</EventValue>");
		assertTrue(eventBus().toString(), event != null && event.contains("<EventValue>{\"stored\":true}</EventValue>"));
		// the size of the request and of the response
		assertTrue(event, event.contains("<EventKey>TOTAL_DATA_SIZE</EventKey><EventValue>22</EventValue>"));
		assertTrue(eventBus().toString(), await(10, EventsTest::eventBus, "<EventValue>{\"fail\":3}</EventValue>") != null);
	}

	@Test
	public void logInvocationPostsBothCallsToTheApiPortal() throws Exception {
		String events = "POST /portal/apirepository/runtimeevents/transactionalEvents?tenant=default {";
		String post = await(posted, events, "\"apiName\":\"evented\"", "\"request\":\"{\\\"n\\\":2}\"");
		assertTrue(posted.toString(), post != null && post.contains("\"response\":\"{\\\"stored\\\":true}\""));
		assertTrue(posted.toString(), await(posted, events, "\"request\":\"{\\\"fail\\\":3}\"") != null);
	}

	@Test
	public void logInvocationSendsBothCallsAsTrapsToTheRegistry() throws Exception {
		// an SNMP v3 message (version 3) of the user "gateway", without authentication, holding a trap
		String trap = await(traps, "\u0004\u0007gateway", "{\"n\":2}");
		assertTrue(traps.toString(), trap != null && trap.matches("(?s)\u0030.{1,3}\u0002\u0001\u0003.*\u00a7.*"));
		assertTrue(trap, trap.contains("{\"stored\":true}"));
		assertTrue(traps.toString(), await(traps, "\u0004\u0007gateway", "{\"fail\":3}") != null);
	}

	@Test
	public void performanceMetricsOfTheIntervalReachEachDestination() throws Exception {
		// the registry: the metrics tModel that the service's reference names, saved with the interval's counts
		String metrics = await(100, () -> {
			TModel saved = UDDIRegistry.at("http://127.0.0.1:" + port(registry) + "/inquiry").getTModel("uddi:evented-metrics");
			return saved == null ? Collections.emptyList() : Collections.singletonList(Arrays.stream(
					saved.getCategoryBag().getKeyedReference()).map(r -> r.getKeyName() + "=" + r.getKeyValue() + " ")
					.collect(Collectors.joining()));
		}, "totalCount=2 ", "successCount=1 ", "faultCount=1 ");
		assertTrue(String.valueOf(metrics), metrics != null && metrics.contains("Service Key=evented-key "));
		assertEquals(Arrays.asList("evented|2|1|1"), rows("SELECT SERVICE_NAME, TOTAL_COUNT, SUCCESS_COUNT, FAULT_COUNT "
				+ "FROM PG_PERFORMANCE_METRICS", 1));
		assertTrue(eventBus().toString(), await(10, EventsTest::eventBus, "<EventValue>PerformanceData</EventValue>",
				"<EventKey>TOTAL_COUNT</EventKey><EventValue>2</EventValue>") != null);
		for (String path : Arrays.asList("POST /gateway/performanceMetrics/ {",
				"POST /portal/apirepository/runtimeevents/performanceMetrics?tenant=default {")) {
			assertTrue(posted.toString(), await(posted, path, "\"apiName\":\"evented\"", "\"totalCount\":2", "\"faultCount\":1") != null);
		}
	}

	@Test
	public void elasticsearchGetsTheTransactionAsUtf8Json() throws Exception {
		assertTrue(contentTypes.toString(),
				await(contentTypes, "/gateway/transactionalEvents/ application/json", "charset=UTF-8") != null);
	}

	@Test
	public void theRegistryTrapGivesTheUptimeAsTimeTicks() throws Exception {
		String trap = await(traps, "\u0004\u0007gateway", "{\"n\":2}");
		// the first binding: sysUpTime.0 (OID 1.3.6.1.2.1.1.3.0) with a TimeTicks value (tag 0x43)
		assertTrue(traps.toString(), trap != null
				&& trap.contains("\u0006\u0008\u002b\u0006\u0001\u0002\u0001\u0001\u0003\u0000\u0043"));
	}
}
