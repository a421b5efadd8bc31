package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.rest.RestMessageContext;

import org.apache.synapse.MessageContext;

/**
 *
 * Looks for the schema selected for the current resource/message route,
 *  and set it to be used by the text validator.
 * This is used to validate the schema provided by the user for both the response/request text data against the contract.
 *
 */
public class BaseTextSchemaResolver implements ISchemaValidatorResolver {
	
	
	@Override
	public IContentHandler resolve(MessageContext msgContext, IContent content)  {
		// Overwrites "currentSchema" on every call, so the value belongs to the message being
		// resolved.
		msgContext.setProperty("currentSchema", getSchemaString(msgContext,content));
		return (IContentHandler) ConfigProvider.getInstance().getBeanProvider().getBean("textHandler");
	}
	
	
	/**
	 * The context must be a RestMessageContext, or the cast fails. Its direction picks the
	 * response or request schema.
	 */
	String getSchemaString(MessageContext msgContext, IContent content) {
		String schemaString = null;
		if (msgContext.isResponse()) {
			schemaString = BaseSchemaResolverUtils.retrieveResponseSchemaString((RestMessageContext) msgContext, content);
		} else {
			schemaString = BaseSchemaResolverUtils.retrieveRequestSchemaString((RestMessageContext) msgContext,content);
		}
		return schemaString;
	}


}
