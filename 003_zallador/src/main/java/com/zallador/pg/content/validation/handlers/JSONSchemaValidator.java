/*
 * Validates a message's JSON payload against a JSON schema chosen for that message, and fails the
 * message by throwing when the payload does not conform. Schemas are registered with addSchema
 * under a key, and handle looks one up using the key ContentHandlerUtils.getSchemaKey derives from
 * the message context and content. When a schema is found, handle turns the payload into a string,
 * parses it with JsonLoader and runs the schema's validation. Any failure is passed to
 * logErrorAndThrowException, which logs the message key and throws a RuntimeException. Report
 * errors are first flattened into one line by getConsolidatedMessage.
 */
package com.zallador.pg.content.validation.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.LogLevel;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.pg.content.ContentHandlerUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.ValidateAPISpecMediator;
import com.webmethods.sc.LocalizedMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class JSONSchemaValidator implements IContentHandler {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ValidateAPISpecMediator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
	private static PGLogger LOGGER = LOG_RES.logger();
	
	// constants for json-schema validator report object nodes
	private static final String FGE_MESSAGE_NODE = "message";
	private static final String FGE_INSTANCE_NODE = "instance";
	private static final String FGE_POINTER_NODE = "pointer";
	 
	/**
	 * Schemas keyed by the string ContentHandlerUtils.getSchemaKey produces for a message; entries
	 * are only added through addSchema.
	 */
	private Map<String, JsonSchema> schemaMap;
	/**
	 * Constructor 
	 */
	public JSONSchemaValidator() {
		schemaMap = new HashMap<String, JsonSchema>();
	}
	
	@Override
	public void handle(MessageContext synMsgContext, IContent content) {
		// Missing content or a null payload means there is nothing to validate, so the message
		// passes without error.
		if(null == content || null == content.getContent())
			return;
		
		String schemaKey = ContentHandlerUtils.getSchemaKey(synMsgContext, content);
		JsonSchema schema = schemaMap.get(schemaKey);
		// A message whose key has no registered schema is not validated at all.
		if(null == schema) return;

		// Inserted into the error text so the failure says whether the request or the response was
		// rejected.
		String reqrespVal = synMsgContext.isResponse() ? "Response" : "Request";
		try {
			String jsonString = null;
			// String payloads are parsed as they are; any other payload form is first rendered
			// through getAsString.
			Object contentVal = content.getContent();
			if(contentVal instanceof String)
				jsonString = (String)contentVal;
			else
				jsonString = content.getAsString();
			
			JsonNode payload = JsonLoader.fromString(jsonString);
			// A null parse result is reported under its own key with no substitutions, which takes
			// the single-argument logging path.
			if(null == payload)
				logErrorAndThrowException("0103.0058", null);

			// Validation collects problems into the report rather than throwing; isSuccess is
			// false when the report holds an error.
			ProcessingReport report = schema.validate(payload);
			if(!report.isSuccess())
				logErrorAndThrowException("0103.0059", new Object[]{reqrespVal, getConsolidatedMessage(report)});
		} catch (ProcessingException e) {
			logErrorAndThrowException("0103.0059", new Object[]{reqrespVal, e.getProcessingMessage()});
		} catch(IOException e) {
			logErrorAndThrowException("0103.0059", new Object[]{reqrespVal, e.getLocalizedMessage()});
		}
	}
	
	/**
	 * Always throws, so any call here ends handle; the substitutions, when present, fill both the
	 * log entry and the thrown message text.
	 */
	private void logErrorAndThrowException(String msgKey, Object[] substitutions) {
		LocalizedMessage msg = null;
		if(null == substitutions || substitutions.length <= 0) {
			LOGGER.error(msgKey);
			msg = LOG_RES.newMessage(msgKey);
		} else {
			LOGGER.error(msgKey, substitutions);
			msg = LOG_RES.newMessage(msgKey, substitutions);
		}
		
		throw new RuntimeException(msg.getMessage());
	}
	
	/**
	 * Joins ERROR and FATAL report entries as "pointer-message" separated by commas inside
	 * brackets, e.g. errors at "/a" and at the document root give "[/a-msg1,msg2]". A report whose
	 * entries are all below ERROR gives "[]", and an empty report gives "(no message)".
	 */
	private String getConsolidatedMessage(ProcessingReport report) {
		StringBuilder out = new StringBuilder();
		try {
			Iterator<ProcessingMessage> i = report.iterator();
			// The bracket is written only when the report has entries, so a length above 1 later
			// means an earlier entry has already been written.
			if(i.hasNext()) out.append('[');
			while(i.hasNext()) {
				ProcessingMessage msg = i.next();
				if(msg.getLogLevel() != LogLevel.ERROR  && msg.getLogLevel() != LogLevel.FATAL)
					continue;
				if(out.length() > 1) out.append(',');
				JsonNode msgNode = msg.asJson();
				String message = msgNode.path(FGE_MESSAGE_NODE).textValue();
				String instance = msgNode.path(FGE_INSTANCE_NODE).path(FGE_POINTER_NODE).textValue();
				
				// The root pointer is an empty string, so its entry is written without a leading
				// pointer and dash.
				if(null != instance) instance = instance.trim();
		    	if(null != instance && instance.length() > 0)
		    		out.append(instance).append('-');
				out.append(StringEscapeUtils.escapeJava(message));
			}
			if(out.length() > 0)
				out.append(']');
			else
				out.append("(no message)");
		} catch(Exception e) {
			// Whatever text was built before the exception is still returned.
			LOGGER.errorStackTrace("Error on processing ProcessingReport.", e);
		}
		// escapeJava turns quotes into \", and this removes those sequences, e.g. "b" is missing
		// becomes \"b\" is missing and then b is missing.
		return StringUtils.remove(out.toString(), "\\\"");
	}
	
	/**
	 * Adds a schema into the schema map 
	 * @param schemaKey schema key 
	 * @param schema schema value
	 */
	public void addSchema(String schemaKey, JsonSchema schema) {
		// Adding under an existing key replaces the earlier schema.
		this.schemaMap.put(schemaKey, schema);
	}
	
	/**
	 * Returns the schema from schema map associated with given key
	 * @param schemaKey schema key or name
	 * @return schema value/object
	 */
	public JsonSchema getSchema(String schemaKey) {
		return this.schemaMap.get(schemaKey);
	}
	
	/**
	 * Indicates whether or not schema map, contains specified key
	 * @param schemaKey schema key or name
	 * @return true if contains, false otherwise
	 */
	public boolean hasSchemaEntry(String schemaKey) {
		return this.schemaMap.containsKey(schemaKey);
	}
}
