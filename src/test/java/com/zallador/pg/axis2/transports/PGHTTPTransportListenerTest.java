/*
 * Exercises isNonPGInvoke on request paths. A path under a web service descriptor registered with
 * the host's Namespace bypasses the gateway, and so does a wsdl query (any letter case, with or
 * without a value) or an xsd query.
 */
package com.zallador.pg.axis2.transports;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSWSDescriptor;

/** Requests for the host's own web service descriptors and for WSDL/XSD documents bypass the gateway. */
public class PGHTTPTransportListenerTest {

	@Test
	public void nativeDescriptorsAndWsdlQueriesAreNotGatewayInvokes() {
		PGHTTPTransportListener listener = new PGHTTPTransportListener();
		// Registering the descriptor named native is what makes /ws/native/op count as the host's
		// own.
		Namespace.addWebServiceDescriptor("native", new NSWSDescriptor(new byte[0]));
		assertTrue(listener.isNonPGInvoke("/ws/native/op"));
		assertTrue(listener.isNonPGInvoke("/ws/Echo?wsdl"));
		assertTrue(listener.isNonPGInvoke("/ws/Echo?WSDL=2"));
		assertTrue(listener.isNonPGInvoke("/ws/Echo?xsd=a.xsd"));
		assertFalse(listener.isNonPGInvoke("/ws/Echo"));
		// The query name wsdlx is not a match, so a name that only starts with wsdl does not
		// bypass the gateway.
		assertFalse(listener.isNonPGInvoke("/ws/Echo?wsdlx"));
		assertFalse(listener.isNonPGInvoke(null));
	}
}
