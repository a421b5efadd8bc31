/*
 * Builds a MediatorFactoryManager holding two gateway factories and checks how it maps definition
 * elements to mediators. getMediator gets an element inside a parsed service descriptor, whose
 * resources set the service type, while getMediatorFactory looks up by tag alone. A third test
 * runs ServiceTypeUtils.verifyType over nested sequences.
 */
package com.zallador.pg.mediators.factory;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.xml.LogMediatorFactory;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.mediators.base.SequenceMediator;
import org.apache.synapse.mediators.builtin.LogMediator;
import org.junit.Test;

import com.zallador.pg.mediators.URLRewriteMediator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.ServiceTypeUtils;

/**
 * The mediators of a virtual service definition come from the gateway's factory for their tag when it supports the
 * service's type (OData, REST, SOAP, told from the definition), else from Synapse's own factories.
 */
public class MediatorFactoryManagerTest {

	private static final String SYN = "http://ws.apache.org/ns/synapse";

	/**
	 * Kept in a field so the tag lookup can be checked for returning this same instance.
	 */
	private final URLRewriteMediatorFactory odataOnly = new URLRewriteMediatorFactory();

	/**
	 * A new manager for each use, holding the URL rewrite and OData resource filter factories.
	 */
	private MediatorFactoryManager manager() {
		MediatorFactoryManager manager = new MediatorFactoryManager();
		manager.setFactories(new HashSet<MediatorFactory>(Arrays.<MediatorFactory> asList(odataOnly,
				new ODataResourceFilterMediatorFactory())));
		return manager;
	}

	/** The first mediator element in the definition of a service whose resources hold the given element. */
	private static OMElement mediatorIn(String resources, String mediator) throws Exception {
		// The returned element stays inside its parsed descriptor, whose resources give the
		// service type.
		OMElement vsd = AXIOMUtil.stringToOM("<service xmlns='" + SYN + "' name='s'><resources>" + resources
				+ "</resources><definition>" + mediator + "</definition></service>");
		return vsd.getFirstChildWithName(new QName(SYN, "definition")).getFirstElement();
	}

	@Test
	public void factoryIsChosenByTagAndServiceTypeElseSynapse() throws Exception {
		MediatorFactoryManager manager = manager();
		// An Edmx resource marks the service as OData.
		String edmx = "<Edmx xmlns='http://docs.oasis-open.org/odata/ns/edmx'/>";
		assertTrue(manager.getMediator(mediatorIn(edmx, "<urlResponseRewriter/>"), new Properties())
				instanceof URLRewriteMediator);
		// log has no gateway factory here, so Synapse's factory builds it.
		assertTrue(manager.getMediator(mediatorIn(edmx, "<log/>"), new Properties()) instanceof LogMediator);
		try {
			// A swaggerDocument resource marks a REST service, for which the rewrite factory does
			// not apply, and a SynapseException is thrown.
			manager.getMediator(mediatorIn("<swaggerDocument/>", "<urlResponseRewriter/>"), new Properties());
			fail("a REST service must not get the OData-only mediator");
		} catch (SynapseException expected) {
		}
	}

	@Test
	public void factoryByTagAloneElseANewSynapseFactoryElseNone() {
		MediatorFactoryManager manager = manager();
		// A tag with a gateway factory gives that instance, a Synapse tag gives a new Synapse
		// factory, and an unknown tag gives null.
		assertSame(odataOnly, manager.getMediatorFactory(new QName(SYN, "urlResponseRewriter")));
		assertTrue(manager.getMediatorFactory(new QName(SYN, "log")) instanceof LogMediatorFactory);
		assertNull(manager.getMediatorFactory(new QName(SYN, "noSuchMediator")));
	}

	@Test
	public void nestedMediatorOfAnotherServiceTypeIsRefused() {
		// The URL rewrite mediator sits one level down, in a sequence inside a sequence, so
		// verifyType has to walk children to find it.
		SequenceMediator inner = new SequenceMediator();
		inner.addChild(new URLRewriteMediator());
		SequenceMediator outer = new SequenceMediator();
		outer.addChild(new LogMediator());
		outer.addChild(inner);
		ServiceTypeUtils.verifyType(outer, ServiceType.ODATA);
		try {
			// The same tree passes for OData but must throw UnsupportedOperationException for
			// REST.
			ServiceTypeUtils.verifyType(outer, ServiceType.REST);
			fail("URLRewriteMediator supports OData only");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
