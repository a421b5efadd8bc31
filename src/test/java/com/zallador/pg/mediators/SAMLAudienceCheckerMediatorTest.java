/*
 * Builds SOAP envelopes whose SAML assertion holds one or more Conditions blocks, and runs
 * SAMLAudienceCheckerMediator against them. The mediator has two allowed audiences: one matched
 * exactly and one matched as a sub-level prefix. The return value of mediate tells whether the
 * assertion was accepted.
 */
package com.zallador.pg.mediators;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.context.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.junit.Test;

/**
 * A SAML assertion is accepted only when every Conditions block is valid now and names an audience the service
 * allows, exactly or (sub-level) as a prefix.
 */
public class SAMLAudienceCheckerMediatorTest {

	private static AudienceURI uri(String value, AudienceUriMatchCriteria criteria) {
		AudienceURI uri = new AudienceURI();
		uri.setUri(value);
		uri.setMatchCriteria(criteria);
		return uri;
	}

	/**
	 * NotBefore is midnight UTC of the given day and NotOnOrAfter lies far in the future, so a
	 * block is valid now unless its start day is still ahead.
	 */
	private static String conditions(String notBefore, String... audiences) {
		StringBuilder xml = new StringBuilder("<saml:Conditions NotBefore='" + notBefore
				+ "T00:00:00Z' NotOnOrAfter='2999-01-01T00:00:00Z'><saml:AudienceRestriction>");
		for (String audience : audiences) {
			xml.append("<saml:Audience>").append(audience).append("</saml:Audience>");
		}
		return xml.append("</saml:AudienceRestriction></saml:Conditions>").toString();
	}

	private static boolean accepted(String... conditions) throws Exception {
		ArrayList<AudienceURI> allowed = new ArrayList<AudienceURI>();
		allowed.add(uri("urn:svc", AudienceUriMatchCriteria.EXACT));
		allowed.add(uri("https://gw/api", AudienceUriMatchCriteria.SUBLEVEL));
		String xml = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Header>"
				+ "<wsse:Security xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>"
				+ "<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'>" + String.join("", conditions)
				+ "</saml:Assertion></wsse:Security></s:Header><s:Body/></s:Envelope>";
		SOAPEnvelope envelope = OMXMLBuilderFactory.createSOAPModelBuilder(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8").getSOAPEnvelope();
		MessageContext axis2 = new MessageContext();
		axis2.setEnvelope(envelope);
		return new SAMLAudienceCheckerMediator(allowed)
				.mediate(new Axis2MessageContext(axis2, new SynapseConfiguration(), null));
	}

	@Test
	public void everyValidConditionsBlockNeedsAnAllowedAudience() throws Exception {
		// One allowed audience among several is enough, and surrounding whitespace around it is
		// ignored.
		assertEquals(true, accepted(conditions("2000-01-01", "urn:other", " urn:svc ")));
		// A path below the sub-level audience is accepted, while the same kind of suffix on the
		// exact audience is refused.
		assertEquals(true, accepted(conditions("2000-01-01", "https://gw/api/orders")));
		assertEquals(false, accepted(conditions("2000-01-01", "urn:svc/orders")));
		// Two valid blocks fail when one names no allowed audience. A second block not yet valid
		// also fails, as does a lone block not yet valid.
		assertEquals(false, accepted(conditions("2000-01-01", "urn:svc"), conditions("2000-01-01", "urn:other")));
		assertEquals(false, accepted(conditions("2000-01-01", "urn:svc"), conditions("2998-01-01", "urn:other")));
		assertEquals(false, accepted(conditions("2998-01-01", "urn:svc")));
	}
}
