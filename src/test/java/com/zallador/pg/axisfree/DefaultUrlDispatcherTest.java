/*
 * Checks how DefaultUrlDispatcher builds a REST service's path from its custom URL, display name
 * and version. It also checks how the dispatcher turns that path into full URLs, using the
 * redirectLocation of the HTTP transport in the PolicyGateway's Axis2 configuration. Both tests
 * build their services with the same helper and change only the custom URL and the version.
 */
package com.zallador.pg.axisfree;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.junit.Test;

import com.wm.app.b2b.server.wss.HTTPTransportListener;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.service.PGRestService;

/** The endpoints reported for a deployed REST service: directive, custom URL, name and version. */
public class DefaultUrlDispatcherTest {

	/**
	 * Builds a service with display name Svc, system version 1 and the given custom URL, which may
	 * be null.
	 */
	private static PGRestService service(String url) {
		PGRestService service = new PGRestService("key");
		service.setDisplayName("Svc");
		service.setSystemVersion("1");
		service.setUrl(url);
		return service;
	}

	@Test
	public void servicePathHasCustomUrlNameAndVersion() {
		DefaultUrlDispatcher dispatcher = new DefaultUrlDispatcher();
		// Custom URL shop with no user version gives /shop/Svc/1: the custom URL, then the name,
		// then the system version.
		assertEquals("/shop/Svc/1", dispatcher.obtainServicePath(service("shop")));
		PGRestService versioned = service(null);
		versioned.setUserVersion("v2");
		// Without a custom URL the path starts at the name, and user version v2 takes the place of
		// system version 1.
		assertEquals("/Svc/v2", dispatcher.obtainServicePath(versioned));
	}

	@Test
	public void redirectLocationGivesTheTransportsUrl() throws Exception {
		AxisConfiguration axis = new AxisConfiguration();
		TransportInDescription http = new TransportInDescription("http");
		http.addParameter(new Parameter("redirectLocation", "http://gw.example:8080/"));
		http.setReceiver(new HTTPTransportListener());
		axis.addTransportIn(http);
		// The dispatcher finds transports through the singleton gateway's axisConfig field, so the
		// test sets that field by reflection. The field stays set on the shared instance after
		// this test.
		Field field = PolicyGateway.class.getDeclaredField("axisConfig");
		field.setAccessible(true);
		field.set(PolicyGateway.getInstance(), axis);
		DefaultUrlDispatcher dispatcher = new DefaultUrlDispatcher();
		dispatcher.setDirective("${pg.mediator.directive}");
		PGRestService service = service("shop");
		// Exposing the service on all transports brings in the http transport registered above,
		// which gives exactly one URL.
		service.setExposedTransports(new ArrayList<String>(Arrays.asList("all")));
		assertEquals(Collections.singletonList(new URL("http://gw.example:8080/mediator/shop/Svc/1")),
				dispatcher.obtainServiceUrls(service));
	}
}
