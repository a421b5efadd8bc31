/*
 * Builds a default SOAP 1.1 envelope with one name element, marks the Axis2 context as JSON in
 * ISO-8859-1, caches the payload with RESTUtil.putToCache and reads it back two ways: as the
 * cached JSON string and as the parsed element.
 */
package com.zallador.pg.mediators.utils;

import static org.junit.Assert.assertEquals;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.context.MessageContext;
import org.junit.Test;

/**
 * The JSON cache: the payload is written as JSON in the message's character set, cached as text and read back.
 */
public class RESTUtilTest {

	@Test
	public void cachedJsonKeepsCharactersOfTheMessageCharset() throws Exception {
		SOAPFactory factory = OMAbstractFactory.getSOAP11Factory();
		SOAPEnvelope envelope = factory.getDefaultEnvelope();
		// The element has no namespace, and the JSON below expects its bare local name, name, as
		// the key.
		factory.createOMElement("name", null, envelope.getBody()).setText("caf\u00e9");
		MessageContext axisCtx = new MessageContext();
		axisCtx.setEnvelope(envelope);
		axisCtx.setProperty("ContentType", "application/json");
		// é is a single byte in ISO-8859-1, so a wrong charset on either side of the cache would
		// change the character that comes back.
		axisCtx.setProperty(MessageContext.CHARACTER_SET_ENCODING, "ISO-8859-1");
		RESTUtil.putToCache(axisCtx);
		assertEquals("{\"name\":\"caf\u00e9\"}", RESTUtil.getAsStringFromCache(axisCtx));
		assertEquals("caf\u00e9", RESTUtil.getFromCache(axisCtx).getFirstElement().getText());
	}
}
