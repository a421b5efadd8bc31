/*
 * Cache criterion that matches every message: the check ignores the context and the logger and
 * always returns true.
 */
package com.zallador.pg.mediators;

import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.synapse.MessageContext;

public class PathCacheCriteria extends CacheCriteria
{
	@Override
	public boolean isCriteriaSatisified(MessageContext synCtx, WmJournalLogger logger) {
		return true;
	}

}
