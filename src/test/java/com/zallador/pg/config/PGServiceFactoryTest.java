/*
 * Sets an empty PGConfiguration, registered in a Spring context, on ConfigUtil, and builds a
 * mediator factory manager that knows only sequences and send. It then has PGServiceFactory build
 * services whose definitions break the send rules. Each attempt must fail with a PGException whose
 * message carries the expected code for the service.
 */
package com.zallador.pg.config;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.synapse.config.xml.MediatorFactory;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.mediators.factory.MediatorFactoryManager;
import com.zallador.pg.mediators.factory.SequenceMediatorFactory;
import com.zallador.pg.util.ConfigUtil;

/** A virtual service definition must send its requests to an endpoint and its responses back. */
public class PGServiceFactoryTest {

	/**
	 * Expects createService to reject the definition. The message must start with 0050.0039 and
	 * contain the given key next to s and 1, the name and system_version set in the descriptor.
	 */
	private static void refused(String definition, String key) throws Exception {
		PGConfiguration config = new PGConfiguration();
		config.setCreationHandlers(new ArrayList<ICreationHandler>());
		GenericApplicationContext context = new GenericApplicationContext();
		context.getBeanFactory().registerSingleton("pgconfiguration", config);
		context.refresh();
		ConfigUtil.getInstance().setBeanContext(context);
		PGServiceFactory factory = new PGServiceFactory();
		MediatorFactoryManager manager = new MediatorFactoryManager();
		SequenceMediatorFactory sequences = new SequenceMediatorFactory();
		// The sequence factory uses the manager to build its child mediators, and the manager
		// holds the sequence factory, so the two are linked both ways.
		sequences.setMediatorProvider(manager);
		manager.setFactories(new HashSet<MediatorFactory>(Arrays.<MediatorFactory> asList(sequences,
				new PGSendMediatorFactory())));
		factory.setMediatorFactoryProvider(manager);
		try {
			factory.createService(AXIOMUtil.stringToOM("<service xmlns='http://ws.apache.org/ns/synapse' name='s'"
					+ " vs_key='k' system_version='1' transports='http'><resources/><definition>" + definition
					+ "</definition></service>"));
			// Reached only when createService returned without throwing.
			fail("service created from " + definition);
		} catch (PGException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("0050.0039"));
			assertTrue(e.getMessage(), e.getMessage().contains("[" + key + " [s(1)]"));
		}
	}

	@Test
	public void definitionWithoutTargetOrResponseSendIsRefused() throws Exception {
		// The first case is an in-sequence with no send, and the second a send with no endpoint;
		// both expect 0050.0033. The third has an addressed send but an out-sequence without send,
		// and expects 0050.0034.
		refused("<inSequence><log/></inSequence><outSequence><send/></outSequence>", "0050.0033");
		refused("<inSequence><send/></inSequence><outSequence><send/></outSequence>", "0050.0033");
		refused("<inSequence><send><endpoint><address uri='http://127.0.0.1:1/x'/></endpoint></send></inSequence>"
				+ "<outSequence><log/></outSequence>", "0050.0034");
	}
}
