/*
 * Finds the JSON schema for a message. For Axis2 contexts, it fetches the schema text from
 * SchemaResolverUtils, resolves its references into a JsonNode and compiles it with the inherited
 * factory. Other contexts use the base class lookup.
 */
package com.zallador.pg.mediators.reqrespval;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jsonschema.main.JsonSchema;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.common.GatewayAPISchemaResolver;
import com.zallador.pg.content.ContentHandlerUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class JsonSchemaValidatorResolver extends BaseJsonSchemaValidatorResolver {

	@Override
	JsonSchema retrieveJsonSchema(MessageContext msgContext,
			IContent content) {
		try {
			JsonNode schemaNode = null;
			if (msgContext instanceof Axis2MessageContext) {
				schemaNode = retrieveJsonSchemaNode((Axis2MessageContext) msgContext,
						content);
				if (schemaNode == null) {
					return null;
				}
				return jsonSchemaFactory.getJsonSchema(schemaNode);
			} else {
				return super.retrieveJsonSchema(msgContext, content);
			}
		} catch (Exception e) {
			LOGGER.info("0103.0060", new Object[] { ContentHandlerUtils.getSchemaKey(msgContext, content) });
			return null;
		}
	}

	private JsonNode retrieveJsonSchemaNode(Axis2MessageContext axis2MsgContext,
			IContent content) {
		String jsonSchemaString = SchemaResolverUtils.retrieveSchemaString(
				axis2MsgContext, content);
		// A null or empty schema string means no schema applies, so null is returned before
		// reference resolution.
		if (StringUtils.isEmpty(jsonSchemaString)) {
			return null;
		}
		return GatewayAPISchemaResolver.resolveReferences(jsonSchemaString, null);
	}
}
