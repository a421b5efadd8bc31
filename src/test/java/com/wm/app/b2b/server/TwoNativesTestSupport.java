package com.wm.app.b2b.server;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

import com.sun.net.httpserver.HttpServer;

/**
 * A gateway started on a copy of package/ before each test, with two native services on loopback, {@code first} and
 * {@code second}, that answer with their name and what they got.
 */
public abstract class TwoNativesTestSupport extends GatewayTestSupport {

	protected static final Map<String, String> NONE = Collections.emptyMap();

	protected HttpServer first;

	protected HttpServer second;

	@Before
	public void startGatewayAndNatives() throws Exception {
		first = nativeService("first");
		second = nativeService("second");
		copyPackage();
		start();
	}

	@After
	public void stopNatives() {
		first.stop(0);
		second.stop(0);
	}
}
