package com.zallador.pg.mediators;

import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.synapse.MessageContext;

/**
 * Criteria on an HTTP header of the request: a request can be cached when the header's value is
 * in the whitelist (any value, even none, when the whitelist is empty). The cache key is the
 * header name followed by the value found in the request.
 */
public class HeaderCacheCriteria extends CacheCriteria {

	private String name;

	/**
	 * The header is matched ignoring case. The key is set only for whitelisted values; otherwise
	 * the previous key is left as it was.
	 */
	@Override
	public boolean isCriteriaSatisified(MessageContext synCtx, WmJournalLogger logger) {
		String value = HttpUtils.getHeaderValue(HttpUtils.getRequestHeaders(synCtx), name, null);

		if (isValueInWhitelist(value)) {
			setKey(name + value);
			return true;
		}

		return false;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
