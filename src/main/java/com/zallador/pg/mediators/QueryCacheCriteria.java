/*
 * Cache criterion that matches only when the incoming URL has a query parameter named by name
 * whose value is non-empty and accepted by isValueInWhitelist.
 */
package com.zallador.pg.mediators;

import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.zallador.pg.utils.MessageContextUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class QueryCacheCriteria extends CacheCriteria {
	
	private String name = "";
	
	public boolean isCriteriaSatisified(MessageContext synCtx, WmJournalLogger logger) {
		String value = null;
		String inUrl = (String) MessageContextUtils.getProperty(synCtx, org.apache.axis2.Constants.Configuration.TRANSPORT_IN_URL);
		// Index 1 is the text between the first and any second '?'.
		String[] queryParamURL = inUrl.split("\\?");
		if (queryParamURL.length>1) {
			if (queryParamURL[1].contains("&")) {
				String[] queryParams = queryParamURL[1].split("\\&");
				// The last match wins: "?a=1&a=2" with name "a" gives "2". Values are compared
				// without URL decoding.
				for(String queryParam :queryParams) {
					// A parameter with no '=', such as "?a", yields no value; "a=b=c" yields "b".
					String[] queryParamDetails = queryParam.split("\\=");
					if (name.equals(queryParamDetails[0]) && queryParamDetails.length > 1) {
						value = queryParamDetails[1];
					}
				}
			} else {
				String[] queryParamDetails = queryParamURL[1].split("\\=");
				if (name.equals(queryParamDetails[0]) && queryParamDetails.length > 1) {
					value = queryParamDetails[1];
				}
			}
		}
		if ((StringUtils.isNotEmpty(value)) && isValueInWhitelist(value)  ) {
			return true; 
		} else {
			return false;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
