/*
 * Decides whether a native fault matches a configured XPath rule. The XPath is built from the
 * expression and namespace map, evaluated against the native fault, and the token it finds is
 * compared with the configured value, ignoring case.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.util.xpath.SynapseXPath;

public class XpathFaultCriteria extends FaultCriteria {
	
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	/**
	 * Rebuilt on each check, with the previous instance passed to the builder.
	 */
	private SynapseXPath xpath;
	private String xpathExpr;
	private Map<String, String> xPathNSMap;
	private String value;
	
	public void setXpathExpr(String xpathExpr) {
		this.xpathExpr = xpathExpr;
	}
	
	public void setxPathNSMap(Map<String, String> xPathNSMap) {
		this.xPathNSMap = xPathNSMap;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean isCriteriaSatisified(MessageContext synCtx, WmJournalLogger logger) {
		
		String corrID = pgUgen.getCorrelationIDFromMsgCntx(synCtx);		
		
		try {

		xpath 
		= PGMediatorUtility.constructXPath(xpathExpr, xPathNSMap, xpath, logger, synCtx);
		
		String finding = PGMediatorUtility.getXPathTokenFromNativeFault(synCtx, xpath, logger);
		
		// compare
		if (!value.equalsIgnoreCase(finding))
			return false;

		} catch (Exception e) {
			// Any failure, including an unset value, is logged with the correlation ID and counts
			// as no match.
			logger.error("0070.0157", new Object[] { corrID, e.getMessage() });
			return false;
		}
		
		return true;
	}

}
