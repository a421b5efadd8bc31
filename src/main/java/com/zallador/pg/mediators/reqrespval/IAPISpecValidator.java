/*
 * Checks a message and its payload, signalling failure by throwing.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;

import org.apache.synapse.MessageContext;

public interface IAPISpecValidator {

	void validate(MessageContext synMsgContext, IContent content) throws Exception;

}
