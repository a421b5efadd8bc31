package com.zallador.pg.mediators;

import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.util.xpath.SynapseXPath;

/**
 * Typical Criteria implementation. Used to check if an xpath request can be cached.
 * The cache key is the xpath expression followed by the value found in the request.
 * 
 * So an example entry would be pgsoap:Envelope/pgsoap:Body/pg_PO_SEARCH/pg_PO_REQUEST/pghd:REQUEST_HEADER/pghd:OPERATION_TYPE
 *
 */
public class XpathCacheCriteria extends CacheCriteria {

	private String xpathExpr;
	private Map<String, String> xPathNSMap;


	/**
	 * The XPath is rebuilt from the expression and namespace map on every call. The key, the
	 * XPath's string form followed by the value, is set only for whitelisted values; otherwise the
	 * previous key is left as it was.
	 */
	@Override
	public boolean isCriteriaSatisified(MessageContext synCtx, WmJournalLogger logger) {
		
		SynapseXPath xpath 
			= PGMediatorUtility.constructXPath(xpathExpr, xPathNSMap, null, logger, synCtx);
		
		String value = PGMediatorUtility.getXPathTokenFromRequest(synCtx, xpath, logger);
		
		if (isValueInWhitelist(value)) {
			setKey(xpath.toString() + value);
			return true;
		}

		return false;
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
}
