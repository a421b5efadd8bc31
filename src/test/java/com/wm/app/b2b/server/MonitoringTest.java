package com.wm.app.b2b.server;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;


/**
 * The log invocation policy of example/monitoring deployed through the package's deployment service; a call
 * through the gateway is written, with its request and response, to the server log (local log) and to the host's
 * audit logger. The server log is read from a log4j appender that the test adds.
 */
public class MonitoringTest extends GatewayTestSupport {

	private final StringWriter log = new StringWriter();

	private WriterAppender appender;

	@Before
	public void startNativeAndGateway() throws Exception {
		nativeService = nativeService(exchange -> {
			byte[] out = ("{\"got\":\"" + new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)
					.replace("\"", "'") + "\"}").getBytes(StandardCharsets.UTF_8);
			respond(exchange, 200, "application/json", out);
		});
		System.setProperty("watt.server.audit.logger.MediatorTransactionLogger.enabled", "true");
		copyPackage();
		start();
		appender = new WriterAppender(new PatternLayout("%c %m%n"), log);
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void removeAppender() {
		Logger.getRootLogger().removeAppender(appender);
	}

	@Test
	public void logInvocationWritesToTheLocalLogAndTheAuditLog() throws Exception {
		String deployed = deploymentService("update", example("monitoring/log-deploy.json", "9099",
				port(nativeService)));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
		String answer = call("POST", "/mediator/logged/items",
				Collections.singletonMap("Content-Type", "application/json"), "{\"n\":1}", 200);
		assertTrue(answer, answer.equals("{\"got\":\"{'n':1}\"}"));

		// the events are published asynchronously
		String audit = null;
		for (long end = System.currentTimeMillis() + 10000; audit == null && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			for (String line : log.toString().split("\n")) {
				if (line.startsWith("Audit.MediatorTransactionLogger ")) {
					audit = line;
				}
			}
		}
		String written = log.toString();
		// local log: service, version, ..., consumer IP, policy name, session, status, request, response, endpoint
		assertTrue(written, written.contains("IS.MED.0001 [MED] 0001.0005 [logged, 1.0, "));
		assertTrue(written, written.contains(", 127.0.0.1, transactions, "));
		assertTrue(written, written.contains(", {\"n\":1}, {\"got\":\"{'n':1}\"}, null, http://127.0.0.1:"));
		// audit log: one record of the transaction type with the same data
		assertTrue(written, audit != null);
		assertTrue(audit, audit.contains("TransactionAuditRecordType session_id="));
		assertTrue(audit, audit.contains("service_name=logged, service_version=1.0, "));
		assertTrue(audit, audit.contains("consumer_ip=127.0.0.1, "));
		assertTrue(audit, audit.contains("response={\"got\":\"{'n':1}\"}, request={\"n\":1}, "));
	}
}
