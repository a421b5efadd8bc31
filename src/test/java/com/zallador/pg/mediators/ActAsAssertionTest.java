/*
 * Runs two act-as token request mediators, STSClientMediator and SAMLIssuerClientMediator, over
 * two SOAP messages in turn. Each message has a SAML assertion naming a different user in its
 * security header. After both messages, each message's RequestSecurityTokenParameters property
 * must still hold its own user's assertion. A mediator instance shared across messages must
 * therefore not carry one message's assertion into another's request.
 */
package com.zallador.pg.mediators;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.neethi.All;
import org.apache.neethi.ExactlyOne;
import org.apache.neethi.Policy;
import org.apache.rahas.client.config.RequestSecurityTokenParametersBean;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.junit.Test;

import com.zallador.apigateway.api.model.alias.IssuerCommunicationMode;

/**
 * An act-as token request carries the assertion of its own message, also after another message has gone through the
 * same mediator.
 */
public class ActAsAssertionTest {

	/**
	 * Parses an envelope whose wsse:Security header holds an assertion with the given user as
	 * NameID. It mediates the envelope through a Synapse wrapper and returns the Axis2 context,
	 * where the mediator leaves its properties.
	 */
	private static MessageContext message(AbstractMediator mediator, String user) throws Exception {
		String xml = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Header>"
				+ "<wsse:Security xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>"
				+ "<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'><saml:Subject><saml:NameID>" + user
				+ "</saml:NameID></saml:Subject></saml:Assertion></wsse:Security></s:Header><s:Body/></s:Envelope>";
		MessageContext axis2 = new MessageContext();
		axis2.setEnvelope(OMXMLBuilderFactory.createSOAPModelBuilder(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8").getSOAPEnvelope());
		mediator.mediate(new Axis2MessageContext(axis2, new SynapseConfiguration(), null));
		return axis2;
	}

	private static String actAsUser(MessageContext message) {
		// Walks from the original assertion to its first child, Subject, then to that child's
		// first child, NameID, and returns its text.
		return ((RequestSecurityTokenParametersBean) message.getProperty("RequestSecurityTokenParameters"))
				.getOriginalAssertion().getFirstElement().getFirstElement().getText();
	}

	/**
	 * A policy made of one ExactlyOne holding one empty All.
	 */
	private static Policy policy() {
		Policy policy = new Policy();
		ExactlyOne exactlyOne = new ExactlyOne();
		exactlyOne.addPolicyComponent(new All());
		policy.addPolicyComponent(exactlyOne);
		return policy;
	}

	@Test
	public void stsClientKeepsEachMessagesAssertion() throws Exception {
		STSClientMediator mediator = new STSClientMediator();
		RampartPolicyGenerator generator = new RampartPolicyGenerator();
		generator.setRampartPolicy(policy());
		mediator.setIssuerPolicyGenerator(generator);
		mediator.setReqSecParams(new RequestSecurityTokenParametersBean());
		// Act-as mode is switched on; both messages then pass through this single mediator
		// instance.
		mediator.setActAsRequest(true);
		MessageContext alice = message(mediator, "alice");
		MessageContext bob = message(mediator, "bob");
		// Alice is checked after Bob has been processed, so an overwritten shared parameters bean
		// would show here.
		assertEquals("alice", actAsUser(alice));
		assertEquals("bob", actAsUser(bob));
	}

	@Test
	public void samlIssuerClientKeepsEachMessagesAssertion() throws Exception {
		// Built in act-as delegation mode, with null for the arguments this test does not use.
		SAMLIssuerClientMediator mediator = new SAMLIssuerClientMediator(policy(),
				new RequestSecurityTokenParametersBean(), null, IssuerCommunicationMode.ACT_AS_DELEGATION, null, null);
		MessageContext alice = message(mediator, "alice");
		MessageContext bob = message(mediator, "bob");
		assertEquals("alice", actAsUser(alice));
		assertEquals("bob", actAsUser(bob));
	}
}
