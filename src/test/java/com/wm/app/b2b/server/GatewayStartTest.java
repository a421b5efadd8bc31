/*
 * Starts the host on the package folder, checks that the mediator handler answers an unknown
 * service with a JSON 404, then checks that stopping removes the handler while the WmMediator
 * package stays loaded.
 */
package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/**
 * The host loads package/, the gateway starts, its HTTP handler answers, and shutdown unregisters it.
 */
public class GatewayStartTest {

	@Test
	public void startAnswersAnUnknownServiceWith404AndStops() throws Exception {
		// The host reads these properties when started; port 0 asks for any free port, which
		// getPort reports below.
		System.setProperty("synapse.home", "package/config");
		System.setProperty("host.http.port", "0");
		System.setProperty("host.home", new File("target/pg-host").getAbsolutePath());
		HostServer host = new HostServer(new File("package"));
		host.start();
		try {
			assertEquals("com.zallador.pg.axisfree.MediatorHttpHandler",
					HTTPDispatch.getHandler("mediator").getClass().getName());
			HttpURLConnection connection = (HttpURLConnection) new URL(
					"http://127.0.0.1:" + host.getPort() + "/mediator/noSuchService").openConnection();
			assertEquals(404, connection.getResponseCode());
			assertEquals("application/json", connection.getContentType());
		} finally {
			host.stop();
		}
		// The stop in finally must come first: only then is the handler unregistered, though the
		// package itself stays loaded.
		assertNull(HTTPDispatch.getHandler("mediator"));
		PackageState state = PackageManager.getPackage("WmMediator").getState();
		assertTrue(String.valueOf(state.getMessages()), state.isLoaded());
	}
}
