/*
 * Calls StaticErrorHandler.handleError on a PGAxis2MessageContext and reads the error body it
 * leaves in the exception.message.text property, checking that JSON and XML special characters in
 * the message are escaped.
 */
package com.zallador.pg.onlyforprototype;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.apache.axis2.context.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.junit.Test;

import com.zallador.pg.axis2.PGAxis2MessageContext;

/** The error text is written into the JSON or XML error body as text. */
public class StaticErrorHandlerTest {

	/**
	 * The Accept value picks the body format; the handler finds it in the header map stored under
	 * incoming.transport.headers.
	 */
	private static String body(String accept, String message) throws Exception {
		PGAxis2MessageContext ctx = new PGAxis2MessageContext(new MessageContext(), new SynapseConfiguration(), null);
		ctx.setProperty("incoming.transport.headers", Collections.singletonMap("Accept", accept));
		StaticErrorHandler.handleError(ctx, message);
		return (String) ctx.getProperty("exception.message.text");
	}

	@Test
	public void quotesAndMarkupInTheMessageStayText() throws Exception {
		// The quotes and the backslash of No path "C:\x" must come out as \" and \\ inside the
		// JSON string.
		assertEquals("{\"Exception\":\"No path \\\"C:\\\\x\\\"\"}", body("application/json", "No path \"C:\\x\""));
		assertEquals("<Exception>a &lt; b &amp; c</Exception>", body("application/xml", "a < b & c"));
	}
}
