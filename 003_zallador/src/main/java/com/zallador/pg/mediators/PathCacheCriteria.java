/*
 * Cache criterion that accepts every message, whatever its content and whatever logger is passed.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLogger;

import org.apache.synapse.MessageContext;

public class PathCacheCriteria extends CacheCriteria {
	public boolean isCriteriaSatisified( MessageContext synCtx, PGLogger logger) {
		return true; 
	}
}
