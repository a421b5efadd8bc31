/*
 * Common base for outbound WS-Security actions. processPipeline reads header settings and the
 * Axis2 message context from a pipeline document, and the helpers build the Security header, the
 * parts to sign and the signing key material. Subclasses call processPipeline before the helpers,
 * because getSecurityHeader uses actor and mustUnderstand, and message changes go through msgCtx.
 */
package com.zallador.pg.security.ws;

import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.security.ws.utils.CryptoUtil;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Properties;
import java.util.Vector;

import org.apache.axis2.context.MessageContext;
import org.apache.ws.security.SOAPConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.util.WSSecurityUtil;
import org.apache.xml.security.Init;
import org.w3c.dom.Document;

public abstract class BaseMessageAction {

	public static final String KEY_MC = "MessageContext";
	public static final String KEY_ACTOR = "actor";
	public static final String KEY_MU = "mustUnderstand";
	public static final String APPLIES_TO = "AppliesTo";
	public static final String KEY_TYPE = "KeyType";
	public static final String WSSEC_PASSWORD_REQUIRED = "WSSecPasswordRequired";

	protected static final WmJournalLogger logger =
	        new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();

	public static final String SIGNING_CERT_ALIAS = "pg.rampartdeploymenthandler.signingCertAlias";

	protected String actor;
	protected boolean mustUnderstand = true;
	protected MessageContext msgCtx;

	/**
	 * Reads the actor, mustUnderstand (true when absent) and the message context, then copies
	 * AppliesTo, KeyType and the password-required flag onto the context. Those setters write to
	 * msgCtx, so the pipeline must supply a context or this instance must already hold one. A null
	 * pipeline leaves every field unchanged.
	 */
	protected void processPipeline(IData pipeline) throws Exception {
		if (pipeline != null) {
			IDataCursor cur = pipeline.getCursor();
			try {
			actor = IDataUtil.getString(cur, KEY_ACTOR);
			mustUnderstand = IDataUtil.getBoolean(cur, KEY_MU, true);
			Object ctxObj = IDataUtil.get(cur, KEY_MC);
			if(ctxObj != null && ctxObj instanceof MessageContext) {
				msgCtx = (MessageContext) ctxObj;
				WSSUtil.removeWSSSecHeader(msgCtx);
				// Marks this request as using an outbound security policy.
				msgCtx.setProperty("isOutboundSecurityPolicyEnabled", true);
			}
			setAppliesTo(cur);
			setKeyType(cur);
			setWSSecPasswordRequired(cur);
			// XML security must be initialised before signing or token building; the check skips
			// repeating it.
			if (!Init.isInitialized()) {
				Init.init();
			}
			} finally {
				// The cursor is released even when reading the pipeline throws.
				cur.destroy();
			}
		}
	}

	/**
	 * Reuses the Security header already in the document and inserts one for this actor only when
	 * none exists.
	 */
	protected WSSecHeader getSecurityHeader(Document doc) throws WSSecurityException {
		WSSecHeader secHdr = new WSSecHeader(actor, mustUnderstand);

		if (secHdr.isEmpty(doc)) {
			secHdr.insertSecurityHeader(doc);
		}
		return secHdr;
	}

	/**
	 * Targets the content of the SOAP Body, with the envelope namespace read from the document so
	 * both SOAP versions resolve.
	 */
	protected Vector getDefaultPartsToSign(Document doc) {
		SOAPConstants soapConstants = WSSecurityUtil.getSOAPConstants(doc.getDocumentElement());
		Vector parts = new Vector();
		WSEncryptionPart encP = new WSEncryptionPart(
				soapConstants.getBodyQName().getLocalPart(),
				soapConstants.getEnvelopeURI(), "Content");
		parts.add(encP);
		return parts;
	}

	/**
	 * Accepts a positive TTL in seconds whose millisecond value stays below Integer.MAX_VALUE; the
	 * multiplication is done in long so it cannot wrap. For example, 300 gives 300000 and passes,
	 * 3000000 gives 3000000000 and fails, and 0 and negative values fail.
	 */
	protected boolean isValidTTL(int ttl) {
		long inTTL = 1L * ttl;
		return ttl > 0 && inTTL*1000 < Integer.MAX_VALUE;
	}

	protected WSEncryptionPart getTimeStampPart() {
		return new WSEncryptionPart(
				"Timestamp",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
				"Element");
	}

	/**
	 * Returns null when the properties or the alias entry are missing.
	 */
	protected String getSigningAlias() {
		String signAlias = null;
		Properties pgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
		if (pgProps != null) {
			signAlias = (String) pgProps.get(SIGNING_CERT_ALIAS);
		}
		return signAlias;
	}

	protected Crypto getSignatureCrypto() throws WSSecurityException {
	    return CryptoUtil.getMediatorSignatureCrypto();
	}

	/**
	 * The keystore password from the keystore bean is also used as the private key password.
	 */
	protected String getKeyAliasPassword() {
		IKeystoreManager ksMgr =
		        (IKeystoreManager) ConfigUtil.getInstance().getBean("keystore");
		return ksMgr.getKeyStorePwd();
	}


	private void setAppliesTo(IDataCursor cur) {
		String appliesTo = IDataUtil.getString(cur, APPLIES_TO);
		if(appliesTo != null) {
			msgCtx.setProperty("wst.request.appliesto", appliesTo);
		}
	}

	private void setKeyType(IDataCursor cur) {
		String keyType = IDataUtil.getString(cur, KEY_TYPE);
		if(keyType != null) {
			msgCtx.setProperty("wst.request.keytype", keyType);
		}
	}

	private void setWSSecPasswordRequired(IDataCursor cur) {
		boolean isReqValue = IDataUtil.getBoolean(cur, WSSEC_PASSWORD_REQUIRED);
		msgCtx.setProperty("wst.request.wssecPasswordRequired", isReqValue);
	}
}
