/*
 * Supplies raw schema text for a message. Axis2 contexts use SchemaResolverUtils, which returns
 * null for operations without REST invocation, and other contexts use the base lookup.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class TextSchemaResolver extends BaseTextSchemaResolver {

	@Override
	String getSchemaString(MessageContext msgContext, IContent content) {
		String schemaString = null;
		if (msgContext instanceof Axis2MessageContext) {
			schemaString = SchemaResolverUtils.retrieveSchemaString((Axis2MessageContext) msgContext, content);
		} else {
			schemaString = super.getSchemaString(msgContext, content);
		}
		return schemaString;
	}

}
