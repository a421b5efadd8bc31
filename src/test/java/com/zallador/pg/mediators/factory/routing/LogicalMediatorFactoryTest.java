package com.zallador.pg.mediators.factory.routing;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import com.zallador.pg.mediators.routing.RuleMediator;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.zallador.pg.mediators.factory.MediatorFactoryManager;

/**
 * Routing rules: the "and" and "or" elements (lineage B's factories, given their children by the mediator provider) of a definition become mediators that combine their children's
 * outcomes (a child that stops the flow counts as false) and stop at the first child that decides. A rule with an XPath
 * runs its children only when the XPath holds on the message.
 */
public class LogicalMediatorFactoryTest {

	private static final String SYN = "http://ws.apache.org/ns/synapse";

	/** Mediates the rule; returns its outcome and whether the property its last child sets was set. */
	private static String outcome(String xml) throws Exception {
		String tag = xml.substring(1, xml.indexOf('>'));
		AndMediatorFactory and = new AndMediatorFactory();
		OrMediatorFactory or = new OrMediatorFactory();
		MediatorFactoryManager provider = new MediatorFactoryManager();
		provider.setFactories(new HashSet<MediatorFactory>(Arrays.<MediatorFactory> asList(and, or)));
		and.setMediatorProvider(provider);
		or.setMediatorProvider(provider);
		Mediator rule = provider.getMediator(AXIOMUtil.stringToOM(xml.replaceFirst(tag, tag + " xmlns='" + SYN + "'")),
				new Properties());
		Axis2MessageContext synCtx = new Axis2MessageContext(new MessageContext(), new SynapseConfiguration(), null);
		return rule.mediate(synCtx) + " " + (synCtx.getProperty("last") != null);
	}

	@Test
	public void andNeedsAllOrNeedsOneAndBothStopEarly() throws Exception {
		String set = "<property name='last' value='1'/>";
		assertEquals("true true", outcome("<and><log/>" + set + "</and>"));
		assertEquals("false false", outcome("<and><drop/>" + set + "</and>"));
		assertEquals("true false", outcome("<or><log/>" + set + "</or>"));
		assertEquals("true true", outcome("<or><drop/>" + set + "</or>"));
		assertEquals("false false", outcome("<or><drop/><drop/></or>"));
		assertEquals("true true", outcome("<and><or><drop/><log/></or>" + set + "</and>"));
	}

	/** Mediates the rule on a message whose body holds body (if any), over REST when asked; cachedJson is cached REST JSON. */
	private static boolean mediate(RuleMediator rule, boolean rest, String body, String cachedJson) throws Exception {
		MessageContext axisCtx = new MessageContext();
		axisCtx.setEnvelope(OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope());
		if (body != null) {
			axisCtx.getEnvelope().getBody().addChild(AXIOMUtil.stringToOM(body));
		}
		axisCtx.setDoingREST(rest);
		if (cachedJson != null) {
			axisCtx.setProperty("ContentType", "application/json");
			axisCtx.setAxisService(new AxisService("s"));
			axisCtx.getAxisService().addParameter("operationMode", "caching");
			RESTUtil.putToCache(axisCtx, cachedJson);
		}
		return rule.mediate(new Axis2MessageContext(axisCtx, new SynapseConfiguration(), null));
	}

	@Test
	public void cachedRestRequestLeavesTheConfiguredXPath() throws Exception {
		PGPropertyPlaceholderConfigurer cfg = new PGPropertyPlaceholderConfigurer();
		Properties props = new Properties();
		props.setProperty("pg.rest.json.use.cache", "true");
		cfg.setProperties(props);
		cfg.postProcessBeanFactory(new DefaultListableBeanFactory());
		RuleMediator rule = new RuleMediator();
		rule.setXPath("name", new HashMap<String, String>());
		assertEquals(false, mediate(rule, false, "<name>x</name>", null));
		assertEquals(true, mediate(rule, true, null, "{\"name\":\"x\"}"));
		assertEquals(false, mediate(rule, false, "<name>x</name>", null));
	}

	@Test
	public void restRequestWithoutBodyDoesNotMatch() throws Exception {
		RuleMediator rule = new RuleMediator();
		rule.setXPath("name", new HashMap<String, String>());
		assertEquals(false, mediate(rule, true, null, null));
		assertEquals(true, mediate(rule, true, "<r><name>x</name></r>", null));
	}
}
