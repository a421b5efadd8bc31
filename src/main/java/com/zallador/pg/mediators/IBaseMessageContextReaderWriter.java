package com.zallador.pg.mediators;

import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextRestReader;
import com.zallador.pg.mediators.utils.MessageContextRestWriter;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.rest.RestMessageContext;

import org.apache.synapse.MessageContext;

/**
 * Interface which is used to get the <code>messageContextReader</code> or <code>messageContextWriter</code> object 
 * based on the message format {@link RestMessageContext}, etc.
 */

public interface IBaseMessageContextReaderWriter {
	 /**
	  * Interface fields are implicitly public, static and final, so this is readable as
	  * IBaseMessageContextReaderWriter.BEAN_NAME.
	  */
	 static final String BEAN_NAME = "messageContextReaderWriter";

	 /**
	   * Gets the policy stage key under which the mediator is being enforced.
	   *
	   * @return 
	   * the policy stage key used by the default reader and writer
	   */
	public String getPolicyStageKey();
	
	/**
	   * Gets a reader for the given {@link MessageContext} using the policy stage key.
	   *
	   * @param synCtx
	   * the synapse message context
	   * @return 
	   * a REST reader if the context is a {@link RestMessageContext}, otherwise null
	   */
	public default MessageContextReader getMessageContextReader(MessageContext synCtx) {
		// Only RestMessageContext is handled. Any other context, including null, yields null, so
		// callers must check the result.
		MessageContextReader messageContextReader = null;
		if (synCtx instanceof RestMessageContext){
			messageContextReader = new MessageContextRestReader(getPolicyStageKey(),synCtx);
		} 
		return messageContextReader;
	}
	
	/**
	   * Gets a writer for the given {@link MessageContext} using the policy stage key.
	   *
	   *@param synCtx
	   * the synapse message context
	   * @return
	   * a REST writer if the context is a {@link RestMessageContext}, otherwise null
	   */
	public default MessageContextWriter getMessageContextWriter(MessageContext synCtx) {
	    MessageContextWriter messageContextWriter = null;
		if (synCtx instanceof RestMessageContext){
			messageContextWriter = new MessageContextRestWriter(getPolicyStageKey(),synCtx);
		} 
		return messageContextWriter;
	}

	/**
	 * Same as the one-argument form, but the stage key is given explicitly instead of taken from
	 * getPolicyStageKey(). Still null for non-REST contexts.
	 */
	public default MessageContextReader getMessageContextReader(MessageContext synCtx, String stageKey) {
		MessageContextReader messageContextReader = null;
		if (synCtx instanceof RestMessageContext){
			messageContextReader = new MessageContextRestReader(stageKey,synCtx);
		} 
		return messageContextReader;
	}

	/**
	 * Explicit stage key variant. Returns null unless the context is a RestMessageContext.
	 */
	public default MessageContextWriter getMessageContextWriter(MessageContext synCtx, String stageKey) {
	    MessageContextWriter messageContextWriter = null;
		if (synCtx instanceof RestMessageContext){
			messageContextWriter = new MessageContextRestWriter(stageKey, synCtx);
		} 
		return messageContextWriter;
	}
}
