package com.zallador.pg.mediators;

import org.apache.synapse.MessageContext;

/**
 * Service interface implemented to enforce CORS policy.
 */

public interface ICORSHandler {
	
	 /**
	  * Implicitly public, static and final, like the other BEAN_NAME constants in this package.
	  */
	 static final String BEAN_NAME = "corsHandler";
	
	/**
	 * This is used to execute cross origin resource sharing (CORS)
	 * for message context
	 * 
	 * @param synCtx
	 *            the synapse message context, in which enforcement
	 *            should be made decision
	 */
	public void handleCORS(MessageContext synCtx);
}
