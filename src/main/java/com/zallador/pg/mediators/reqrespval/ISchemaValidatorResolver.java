/*
 * Picks the content handler that validates a payload; per-service cache clearing is optional and
 * does nothing by default.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;

import org.apache.synapse.MessageContext;

public interface ISchemaValidatorResolver {
	
	IContentHandler resolve(MessageContext msgContext, IContent content);
	
	default void clearCache(String serviceName) { }

}
