/*
 * Fills error-message templates with runtime values and picks the content type for an error
 * response. Substitution runs in a fixed order: custom error variables first, then the built-in
 * tokens, then context-variable injection over the whole buffer. The shared logger and UUID
 * generator serve only debug and trace output keyed by correlation ID.
 */
package com.zallador.pg.mediators.errorprocessing;

import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.PGDynamicFaultMediatorBase;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;

public class ErrorProcessingUtils {

	public final static QName VALUE_ATTR=new QName("","value");

	final static PGLoggingResources LOG_RES = new PGLoggingResources(PGDynamicFaultMediatorBase.class, PGLoggingResources.LoggingFacility.MEDIATORS); 
	static WmJournalLogger logger = LOG_RES.logger();

	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	public static final String ERR_HDLR_PROP_ENVELOPE = "envelope";
	public static final String ERR_HDLR_IS_REST_INVOKE = "is.rest";
	public static final String PG_ERROR_HANDLER = "pg.error.handler";
	public static final String DEFAULT = "default";
	public static final String ERROR_CONTENT_TYPE ="pg.error.content.type";
	/**
	 * Content type assumed when a reason element carries no type attribute.
	 */
	public static final String DEFAULT_CONTENT_TYPE = "text";

	public static String substituteErrorValues(String faultReason,	MessageContext synCtx) {
		String substitutedString="";		

		MessageContextUtils.ContextWrapper contextWrapper=MessageContextUtils.createContextWrapper(synCtx);

		if (logger.isDebugEnabled()) {
			String corrId = pgUgen.getCorrelationIDFromMsgCntx(synCtx);
			logger.debug("0070.0122", new Object[] { corrId,faultReason});
		}

		// Expected to be a HashMap of variable name to String value. Each name is matched as $name
		// and every occurrence is replaced, so "Order $ORDER failed" with ORDER=42 becomes "Order
		// 42 failed". Matching is by substring, so a key that is the start of a built-in token
		// name also rewrites that token.
		Object custVarProp=contextWrapper.getProperty("custom-error-variables");

		if( custVarProp!= null){

			HashMap custVarMap = (HashMap) custVarProp;

			Set keys = custVarMap.keySet();
			Iterator ite = keys.iterator();
			while( ite.hasNext())
			{
				Object key = ite.next();
				if( faultReason != null && faultReason.contains("$"+key)){
					faultReason=faultReason.replace("$"+key,(String) custVarMap.get(key));
				}
			}
		}

		if (faultReason != null && faultReason.length() > 0) {

			// Each built-in token below is replaced only at its first occurrence. The fixed
			// lengths 10, 8, 5, 5, 14 and 12 are the lengths of the tokens.
			StringBuilder reasonBuffer = new StringBuilder(faultReason);
			int startIndex = reasonBuffer.indexOf("$CLIENT_IP");
			if (startIndex > -1) {
				// $CLIENT_IP and $SERVICE are not resolved here. They are rewritten into
				// $-prefixed context variable names and left for the injection step at the end.
				reasonBuffer.replace(startIndex, startIndex + 10, "$"+ MediatorContextVariableType.INBOUND_IP.getName());
			}

			startIndex = reasonBuffer.indexOf("$SERVICE");
			if (startIndex > -1) {
				reasonBuffer
						.replace(
								startIndex,
								startIndex + 8,
								"$"
										+ MediatorContextVariableType.VIRTUAL_SERVICE_NAME
												.getName());
			}

			startIndex = reasonBuffer.indexOf("$DATE");
			if (startIndex > -1) {
				// Date and time use the MEDIUM style of the JVM default locale and are read from
				// the clock at substitution time.
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				reasonBuffer.replace(startIndex, startIndex + 5, dateFormat
						.format(new Date()));
			}

			startIndex = reasonBuffer.indexOf("$TIME");
			if (startIndex > -1) {
				DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				reasonBuffer.replace(startIndex, startIndex + 5, timeFormat
						.format(new Date()));
			}

			if(synCtx != null) {
				startIndex = reasonBuffer.indexOf("$ERROR_MESSAGE");
				if (startIndex > -1) {
					String errMsg = (String) synCtx.getProperty("ERROR_MESSAGE");
					// A missing ERROR_MESSAGE property is written out as the literal text null.
					if(errMsg == null){
						errMsg = "null";
					}
					reasonBuffer.replace(startIndex, startIndex + 14, errMsg);
				}
			}
			
			Object httpStatusCodeObj = contextWrapper
					.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
			if (httpStatusCodeObj != null) {
				// The token is replaced only when the status code property is present, and that
				// property must be an Integer.
				int respCode = ((Integer) contextWrapper.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE))
						.intValue();
				startIndex = reasonBuffer.indexOf("$STATUS_CODE");
				if (startIndex > -1) {
					reasonBuffer.replace(startIndex, startIndex + 12, String.valueOf(respCode));
				}
			}
			// This is the only assignment of the result, so a null or empty reason or a null
			// context yields an empty string.
			if(synCtx != null){
				reasonBuffer=ContextVariableManager.inst().injectContextVariableValues(reasonBuffer, contextWrapper, true);
				substitutedString=reasonBuffer.toString();
			}
		} 

		if( logger.isDebugEnabled()){
			String corrId = pgUgen.getCorrelationIDFromMsgCntx(synCtx);
			if(substitutedString != null && substitutedString.length() >0)
				logger.debug("0050.0239", new Object[] { corrId,substitutedString });
			else
				logger.warn("0070.0124", corrId);
		}
		return substitutedString;
	}

	/**
	 * Returns the client's Accept header, read from the linked inbound message context if there is
	 * one and otherwise from this context. Without transport headers, or with no Accept header
	 * among them, the pg.error.content.type property is used instead. If pg.isAccept.added holds
	 * any value, null is returned regardless.
	 */
	public static String getAcceptHeader(org.apache.axis2.context.MessageContext mc) throws AxisFault {

		String returnContentType = null;

		org.apache.axis2.context.MessageContext inMsgCtx = (org.apache.axis2.context.MessageContext)mc.getProperty("axis2.inMsgContext");
		if(inMsgCtx == null)
			inMsgCtx = mc;
		Map headers = (Map) inMsgCtx.getProperty("TRANSPORT_HEADERS");
		if (headers != null && !headers.isEmpty()) {
			String acceptHeader = HttpUtils.getHeaderValue(headers, "Accept", null);
			logger.trace("0070.0080", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc), acceptHeader });

			returnContentType = acceptHeader;
		}

		if(returnContentType == null)
			returnContentType = (String)mc.getProperty(ERROR_CONTENT_TYPE);

		String wasAcceptAddedByMediator = (String) mc.getProperty("pg.isAccept.added");

		if( wasAcceptAddedByMediator != null)
			returnContentType = null;

		return returnContentType;

	}




}
