package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;

import org.apache.synapse.MessageContext;

/**
 * The ISchemaValidatorResolver interface is used to resolve the
 * {@link IContentHandler} that will perform the JSON or XML schema validation.
 * 
 **/
public interface ISchemaValidatorResolver
{

	/**
	 * Resolves the {@link IContentHandler} that will perform the
	 * specialized schema validation based on the content/media type (JSON or
	 * XML for example)
	 * 
	 * @param synMsgContext is the request/response message context
	 * @param content is the HTTP request/response entity 
	 * 
	 * @return the {@link IContentHandler} that by using the
	 *         schemaValidatorFactory will provide the suitable schema
	 *         validation implementation based on the content type
	 */
	public IContentHandler resolve(MessageContext synMsgContext, IContent content);

}
