/*
 * Checks that an address endpoint built from an XML resource with a connect-timeout element ends
 * up with its timeouts in milliseconds. setupClass makes one shared factory and resource loader
 * for all tests, and raises the core logger to all levels so that the factory's debug calls run.
 */
package com.zallador.pg.config.endpoints.address;

import com.zallador.pg.consumers.BaseTestCase;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.synapse.endpoints.Endpoint;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class AddressEndpointFactoryTest2 {
	static AddressEndpointFactory addrFac;
	static BaseTestCase base;
	public final static String epConnTimeoutFile = "connect-timeout-endpoint.xml";

	@BeforeClass
	public static void setupClass() throws Exception {
		base = new BaseTestCase();
		addrFac = new AddressEndpointFactory();

		PGLoggingResources logRes = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE);
		WmJournalLogger logger = logRes.logger();
		logger.setLevel(Level.ALL);
	}

	@Test
	public void testConnectTimeoutParse() throws Exception {
		OMElement el = base.getOMElementFromResource(getClass(), epConnTimeoutFile);
		Assert.assertNotNull(el);

		Assert.assertTrue(addrFac.canHandle(el));

		Endpoint endpoint = addrFac.createEndpoint(el, false, null);
		Assert.assertNotNull(endpoint);
		// createEndpoint builds a PGAddressEndpoint directly when the element is neither an OData
		// nor a REST service.
		Assert.assertTrue(endpoint instanceof PGAddressEndpoint);
		PGAddressEndpoint pgEp = (PGAddressEndpoint) endpoint;
		long connectTimeoutDuration = pgEp.getConnectTimeoutDuration();
		// createEndpoint reads the duration element as seconds and multiplies it by 1000, so this
		// value is 5 seconds.
		Assert.assertEquals(5000, connectTimeoutDuration);

		// createEndpointDefinition multiplies a positive timeout by 1000, so the resource gives 20
		// seconds.
		Assert.assertEquals(20000, pgEp.getDefinition().getTimeoutDuration());
		Assert.assertEquals(15000, pgEp.getDefinition().getInitialSuspendDuration());
	}

}
