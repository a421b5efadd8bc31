/*
 * Evaluates a configured XPath against either the request payload or the native fault, and stores
 * the result under this variable's name. The store is a map kept in the "custom-error-variables"
 * message property; the first variable to run creates it and later ones add to it. The expression
 * and namespace map must be set before processAndSetVariable runs.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.util.xpath.SynapseXPath;

public class CustomErrorVariable {
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	private String name = "";
	private String payloadType = "";
	private String xpathExpr;
	private Map<String, String> xPathNSMap;
	/**
	 * Passed back into constructXPath on each call and replaced with what that call returns.
	 */
	private SynapseXPath xpath;

	public CustomErrorVariable() {
	}

	public String getXpathExpr() {
		return xpathExpr;
	}

	public void setXpathExpr(String xpathExpr) {
		this.xpathExpr = xpathExpr;
	}

	public Map<String, String> getxPathNSMap() {
		return xPathNSMap;
	}

	public void setxPathNSMap(Map<String, String> xPathNSMap) {
		this.xPathNSMap = xPathNSMap;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPayloadType(String payLoadType) {
		this.payloadType = payLoadType;
	}

	public void processAndSetVariable(MessageContext synCtx, WmJournalLogger logger) {
        String corrID = pgUgen.getCorrelationIDFromMsgCntx(synCtx);

		try {
			String value ="";
			xpath = PGMediatorUtility.constructXPath(xpathExpr, xPathNSMap, xpath, logger, synCtx);
			// Any payload type other than "Request" (any case), including the default empty
			// string, reads from the native fault.
			if (payloadType.equalsIgnoreCase("Request")) {
				value=PGMediatorUtility.getXPathTokenFromRequest(synCtx, xpath, logger);
			}
			else{
				value=PGMediatorUtility.getXPathTokenFromNativeFault(synCtx, xpath, logger);
			}
			Map<String,String> cusVariablesMap =(Map<String,String>) MessageContextUtils.getProperty(synCtx, "custom-error-variables");
			if(cusVariablesMap==null){
				cusVariablesMap = new HashMap<String,String>();
				MessageContextUtils.setProperty(synCtx, "custom-error-variables", cusVariablesMap);
			}
			// A later variable with the same name overwrites this value. Exceptions are only
			// logged with the correlation ID, so mediation carries on, and a failure before this
			// put leaves no entry for the name.
			cusVariablesMap.put(name, value);
			
		} catch (Exception e) {
			logger.error(
					"0070.0158",
					new Object[] { corrID, e.getMessage()});
		}

	}
}
