/*
 * Registers a password manager bean, then runs MessageOutboundCreationHandler over a definition
 * holding two Kerberos blocks with client passwords. One block is under the STS issuer policy and
 * one is for outbound security. Each principal's password is then read back through the deployment
 * handler's config bean and KerberosConfigurationGenerator. The password is left empty in that
 * XML, so the returned value cannot come from it.
 */
package com.zallador.pg.mediators;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

import com.zallador.pg.config.PGService;
import com.zallador.pg.mediators.factory.KerberosMessageOutboundDeploymentHandler;
import com.zallador.pg.security.ISPassMan;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.util.ConfigUtil;

/** Deployment moves outbound Kerberos passwords into the password manager, where the policies read them. */
public class MessageOutboundCreationHandlerTest {

	/**
	 * A Kerberos element in mode new for the given client principal. The password argument is raw
	 * XML placed inside authentication, and is empty when reading back.
	 */
	private static String kerberos(String principal, String password) {
		return "<kerberos xmlns='http://ws.apache.org/ns/synapse'><authentication mode='new'><client-principal>"
				+ principal + "</client-principal>" + password + "</authentication></kerberos>";
	}

	/**
	 * VirtualService_Name is s, the name of the service deployed in the test. The generator writes
	 * its configuration into an empty element, and the first child's text is taken as the
	 * password.
	 */
	private static String storedPassword(String principal) throws Exception {
		Properties props = new Properties();
		props.setProperty("VirtualService_Name", "s");
		KerberosConfigurationGenerator generator = new KerberosConfigurationGenerator();
		generator.setKerberosConfigBean((KerberosConfigurationBean) new KerberosMessageOutboundDeploymentHandler()
				.createConfigBean(AXIOMUtil.stringToOM(kerberos(principal, "")), props));
		OMElement policy = OMAbstractFactory.getOMFactory().createOMElement("kerberos", null);
		generator.addKerberosConfig(policy);
		return policy.getFirstElement().getText();
	}

	@Test
	public void issuerAndOutboundSecurityKeepTheirOwnPasswords() throws Exception {
		GenericApplicationContext context = new GenericApplicationContext();
		// Registered under passman before the handler runs.
		context.getBeanFactory().registerSingleton("passman", new ISPassMan());
		context.refresh();
		ConfigUtil.getInstance().setBeanContext(context);
		String issuer = kerberos("sts", "<client-password>c3Rz</client-password>");
		String outbound = kerberos("svc", "<client-password>c3Zj</client-password>");
		new MessageOutboundCreationHandler().handleCreate(AXIOMUtil.stringToOM(
				"<service xmlns='http://ws.apache.org/ns/synapse'><definition><inSequence><outbound-security><sts-config>"
						+ "<sts-issuer-policy><message-config>" + issuer + "</message-config></sts-issuer-policy></sts-config>"
						+ "<message-config>" + outbound + "</message-config></outbound-security></inSequence></definition></service>"),
				new PGService(ServiceType.SOAP, "s", "SOAP"));
		// Each principal must get its own expected value back, so neither block's password may
		// replace the other's.
		assertEquals("sts", storedPassword("sts"));
		assertEquals("svc", storedPassword("svc"));
	}
}
