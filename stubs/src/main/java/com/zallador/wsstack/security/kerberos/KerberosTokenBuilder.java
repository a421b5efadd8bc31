/*
 * Stand-in for the host web-services stack's Kerberos token builder. It puts a WS-Security
 * Kerberos token (GSS_Kerberosv5_AP_REQ binary security token) into the SOAP header; the ticket
 * itself comes from the JDK's GSS-API through the Kerberos client stand-in.
 */
package com.zallador.wsstack.security.kerberos;

import java.util.UUID;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.util.Base64;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.rampart.policy.model.KerberosConfig;
import org.apache.rampart.policy.model.RampartConfig;

import com.zallador.client.kerberos.KerberosSettings;
import com.zallador.client.kerberos.KerberosUtil;

public final class KerberosTokenBuilder {

	private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String VALUE_TYPE = "http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#GSS_Kerberosv5_AP_REQ";
	private static final String ENCODING_TYPE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

	private KerberosTokenBuilder() {
	}

	/**
	 * Adds the Kerberos token to the envelope's wsse:Security header (made when missing). The
	 * message is protected by the transport, so the token is neither signed nor used to encrypt.
	 *
	 * @param rampartConfig
	 *            a {@link KerberosRampartConfig} holding the Kerberos settings
	 * @return the envelope
	 */
	public static SOAPEnvelope injectKerberosOverTransportSecurity(SOAPEnvelope envelope, RampartConfig rampartConfig)
			throws Exception {
		KerberosConfig config = rampartConfig instanceof KerberosRampartConfig
				? ((KerberosRampartConfig) rampartConfig).getKerberosConfig() : null;
		if (config == null) {
			throw new IllegalArgumentException("No Kerberos settings in the Rampart configuration.");
		}
		KerberosSettings settings = new KerberosSettings();
		settings.setPrincipal(config.getPrincipalName());
		settings.setPassword(config.getPrincipalPassword());
		byte[] ticket = KerberosUtil.getKerberosToken(config.getDelegationCredential(), config.getServicePrincipalName(),
				config.getServicePrincipalNameForm(), settings,
				config.isRequstCredentialDelegation() || config.getDelegationCredential() != null,
				config.getJaasContext());

		SOAPFactory factory = (SOAPFactory) envelope.getOMFactory();
		SOAPHeader header = envelope.getHeader();
		if (header == null) {
			header = factory.createSOAPHeader(envelope);
		}
		OMNamespace wsse = factory.createOMNamespace(WSSE_NS, "wsse");
		SOAPHeaderBlock security = null;
		for (java.util.Iterator<?> it = header.getChildrenWithName(new javax.xml.namespace.QName(WSSE_NS, "Security")); it
				.hasNext();) {
			security = (SOAPHeaderBlock) it.next();
		}
		if (security == null) {
			security = header.addHeaderBlock("Security", wsse);
			security.setMustUnderstand(true);
		}
		OMElement token = factory.createOMElement("BinarySecurityToken", wsse);
		token.addAttribute("ValueType", VALUE_TYPE, null);
		token.addAttribute("EncodingType", ENCODING_TYPE, null);
		token.addAttribute("Id", "KerberosToken-" + UUID.randomUUID(), factory.createOMNamespace(WSU_NS, "wsu"));
		token.setText(Base64.encode(ticket));
		security.addChild(token);
		return envelope;
	}
}
