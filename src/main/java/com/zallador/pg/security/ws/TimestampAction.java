/*
 * Adds a WS-Security Timestamp to the outbound SOAP message and can also sign it. Settings come
 * from the tsDoc sub-document of the pipeline, from which the base class also takes the message
 * context. The envelope is converted to DOM, given the timestamp, and written back to the context.
 */
package com.zallador.pg.security.ws;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.security.ws.utils.SignatureHelper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.rampart.util.Axis2Util;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecTimestamp;
import org.w3c.dom.Document;

public class TimestampAction extends BaseMessageAction {

	public static final String TS_DOC = "tsDoc";
	public static final String TTL = "timeToLive";
	public static final String IS_SIGN_TIMESTAMP = "signTimestamp";
	public static final String USE_MILLI_SEC_PRECISION = "useMilliSecondPrecision";
	public static final int defaultTtl = 300;
	public static final boolean isSignTimeStamp = false;
	public static final boolean isUseMilliSecPrecision = true;

	/**
	 * Wraps any failure in a PGException carrying a single error code.
	 */
	public void process(IData pipeline) {
		try {
			processPipeline(pipeline);
		} catch (Exception e) {
			throw new PGException(TimestampAction.class, e, "0050.0608",
					new Object[]{e.getMessage()});
		}
	}

	/**
	 * Does nothing when tsDoc is missing. The defaults are a TTL of 300 seconds, millisecond
	 * precision on and signing off.
	 */
	protected void processPipeline(IData pipeline) throws Exception {
		IDataCursor cursor = pipeline.getCursor();
		IData docPipeline = IDataUtil.getIData(cursor, TS_DOC);
		cursor.destroy();
		if (docPipeline != null) {
			super.processPipeline(docPipeline);
			IDataCursor docCursor = docPipeline.getCursor();
			int ttl = IDataUtil.getInt(docCursor, TTL, defaultTtl);
			// An out-of-range TTL falls back to the default instead of failing; for example, 0 or
			// 3000000 becomes 300.
			ttl = isValidTTL(ttl) ? ttl : defaultTtl; //300 secs is the default.
			logger.debug("0050.0606", Integer.valueOf(ttl));
			boolean useMilliSec = IDataUtil.getBoolean(docCursor, USE_MILLI_SEC_PRECISION, isUseMilliSecPrecision);
			boolean isSignTS = IDataUtil.getBoolean(docCursor, IS_SIGN_TIMESTAMP, isSignTimeStamp);
			docCursor.destroy();
			addTimeStamp(ttl, useMilliSec, isSignTS);
		}
	}

	/**
	 * The envelope is replaced only when the built DOM and its conversion back to SOAP are both
	 * non-null; otherwise the message keeps its original envelope.
	 */
	protected void addTimeStamp(int ttl, boolean useMilliSec, boolean signTS) throws WSSecurityException, AxisFault {
		WSSecTimestamp token = new WSSecTimestamp();
		token.setTimeToLive(ttl);
		WSSConfig wssCfg = WSSConfig.getNewInstance();
		wssCfg.setPrecisionInMilliSeconds(useMilliSec);
		token.setWsConfig(wssCfg);
		SOAPEnvelope env = msgCtx.getEnvelope();
		Document document = Axis2Util.getDocumentFromSOAPEnvelope(env, false);
		WSSecHeader securityHeader = getSecurityHeader(document);	
		Document newDoc = token.build(document, securityHeader);
		// Signing comes after build so that the Timestamp element already exists in the header for
		// the signature to reference.
		if (signTS) {
			logger.debug("0050.0607");
			newDoc = signTimestamp(newDoc, securityHeader);
		}
		if (newDoc != null) {
			SOAPEnvelope newEnv = Axis2Util.getSOAPEnvelopeFromDOMDocument(newDoc, false);
			if (newEnv != null) {
				msgCtx.setEnvelope(newEnv);
				if (logger.isTraceEnabled()) logger.trace("0050.0601", newEnv.toString());
			}
		}
	}

	/**
	 * Signs just the Timestamp element with a single certificate, using the configured alias, the
	 * keystore password and the mediator signature crypto. A null document is returned unchanged.
	 */
	protected Document signTimestamp(Document newDoc, WSSecHeader secHdr) throws WSSecurityException {
		Document updatedDoc = newDoc;
		if (newDoc != null) {
			SignatureHelper signer = new SignatureHelper();
			signer.getPartsToSign().add(getTimeStampPart());
			signer.setUseSingleCert(true);
			signer.setKeyAlias(getSigningAlias());
			signer.setKeyPwd(getKeyAliasPassword());
			signer.setSignatureCrypto(getSignatureCrypto());
			updatedDoc = signer.sign(newDoc, secHdr);
		}
		return updatedDoc;
	}
}
