/*
 * Builds an InvokeESBMediator from XML with its factory, serializes it, and builds it again from
 * the serialized element. The service name, alias flag and order of the second copy must equal
 * those in the original XML.
 */
package com.zallador.pg.mediators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.apache.axiom.om.util.AXIOMUtil;
import org.junit.Test;

/**
 * An invokeESB mediator saved by its serializer and loaded again by its factory keeps its settings.
 */
public class InvokeESBMediatorSerializerTest {

	@Test
	public void aliasAndOrderSurviveASaveAndReload() throws Exception {
		InvokeESBMediatorFactory factory = new InvokeESBMediatorFactory();
		// The order attribute is given as text and must come back as the int 2.
		InvokeESBMediator loaded = (InvokeESBMediator) factory.createSpecificMediator(AXIOMUtil.stringToOM(
				"<invokeESB xmlns='http://ws.apache.org/ns/synapse' service='orders' isAlias='true' order='2'/>"),
				new Properties());
		InvokeESBMediator reloaded = (InvokeESBMediator) factory.createSpecificMediator(
				new InvokeESBMediatorSerializer().serializeSpecificMediator(loaded), new Properties());
		assertEquals("orders", reloaded.getServiceName());
		assertTrue(reloaded.isAlias());
		assertEquals(2, reloaded.getOrder());
	}
}
