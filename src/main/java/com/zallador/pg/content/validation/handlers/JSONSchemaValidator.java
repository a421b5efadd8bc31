/*
 * Validates JSON request and response payloads against JSON schemas cached in memory under a
 * schema key. Schemas are registered with addSchema. handle finds the schema for the current
 * message through BaseContentHandlerUtils.getSchemaKey, parses the payload and validates it.
 * clearCache drops every schema whose key starts with a given service name. Every parse or
 * validation failure goes through logErrorAndThrowException, which always throws
 * BadAPISpecException, so handle either returns normally or aborts the message.
 */
package com.zallador.pg.content.validation.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.apigateway.api.content.type.ParserTypes;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.reqrespval.BadAPISpecException;
import com.zallador.pg.mediators.utils.BaseContentHandlerUtils;
import com.zallador.pg.utils.BaseUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.synapse.MessageContext;

/**
 * Performs the validation of request payload against the JSON schema described in 
 * the corresponding API description and also about the response payload if defined
 * in the API description.
 */
public class JSONSchemaValidator implements IContentHandler {

	private static final ILoggingResources LOG_RES =
			ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(JSONSchemaValidator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
	/**
	 * One message key serves validation failures, parse errors and processing errors alike; its
	 * substitutions are the direction label and a detail text.
	 */
	private static final String JSON_SCHEMA_VALIDATION_ERROR_MSG_KEY = "0103.0059";
	private static final ILogger LOGGER = LOG_RES.logger();
	public static final String BEAN_NAME = "jsonSchemaValidator";
	private static final String LOG_LEVEL_INFO = "info";

	/**
	 * Filled only through addSchema; a key without an entry means the message is not validated at
	 * all.
	 */
	private final Map<String, JsonSchema> schemaMap = new HashMap<String, JsonSchema>();

	@Override
	public void handle(MessageContext synMsgContext, IContent content) {

		// Missing content and stream-parsed content pass through unchecked, so streamed payloads
		// are never validated here.
		if (null == content || null == content.getContent() || ParserTypes.STREAM == content.getParserType()) {
			return;
		}

		String schemaKey = BaseContentHandlerUtils.getSchemaKey(synMsgContext, content);

		// Without a registered schema for this key the message passes unvalidated.
		JsonSchema schema = schemaMap.get(schemaKey);
		if (null == schema) {
			return;
		}

		// This label becomes the first substitution of every error built below, so the message
		// tells whether the request or the response failed.
		String reqrespVal = synMsgContext.isResponse() ? "Response" : "Request";
		try {
			JsonNode payload;
			String jsonString=null;
			Object contentVal = content.getContent();
			// String content is parsed as is; any other content object is first serialised through
			// getAsString.
			if ((contentVal instanceof java.lang.String)) {
				jsonString=(String) contentVal;
			}else {
				jsonString=content.getAsString();
			}
			// Malformed JSON makes JsonLoader throw an IOException, which the last catch reports
			// with the parser's message.
			payload=JsonLoader.fromString(jsonString);

			// logErrorAndThrowException throws, so a null payload never reaches validate.
			if (null == payload) {
				logErrorAndThrowException("0103.0058", null, LOG_LEVEL_INFO);
			}

			ProcessingReport report = schema.validate(payload);
			// The thrown message carries the consolidated report text, while the log receives the
			// full report.toString() through the four-argument overload.
			if (!report.isSuccess()) {
				logErrorAndThrowException(JSON_SCHEMA_VALIDATION_ERROR_MSG_KEY, new Object[] { reqrespVal,
						BaseUtils.getConsolidatedMessage(report, LOGGER) }, LOG_LEVEL_INFO, new Object[] { reqrespVal, report.toString() });
			}
		} catch (ProcessingException e) {
			// ProcessingException is raised by schema.validate itself rather than by a failed
			// match, and is reported with its processing message.
			logErrorAndThrowException(JSON_SCHEMA_VALIDATION_ERROR_MSG_KEY, new Object[] { reqrespVal, e.getProcessingMessage() }, LOG_LEVEL_INFO);
		} catch (IOException e) {
			logErrorAndThrowException(JSON_SCHEMA_VALIDATION_ERROR_MSG_KEY, new Object[] { reqrespVal, e.getLocalizedMessage() }, LOG_LEVEL_INFO);
		}
	}

	private void logErrorAndThrowException(String msgKey, Object[] substitutions, String logLevel) {
		logErrorAndThrowException(msgKey, substitutions, logLevel, null);
	}

	/**
	 * Log arguments are chosen in this order: a non-empty report first, then non-empty
	 * substitutions, then the key alone. The thrown text is always localized from substitutions
	 * when they exist. Any logLevel other than LOG_LEVEL_INFO logs at error level. The method
	 * never returns normally.
	 */
	private void logErrorAndThrowException(String msgKey, Object[] substitutions, String logLevel, Object[] report) {
		String msg = null;

		if (report != null && report.length > 0) {
			if (logLevel.equals(LOG_LEVEL_INFO)) {
				LOGGER.info(msgKey, report);
			} else {
				LOGGER.error(msgKey, report);
			}
			msg = LOG_RES.getLocalizedMessage(msgKey, substitutions);

		} else if (substitutions != null && substitutions.length > 0) {
			if (logLevel.equals(LOG_LEVEL_INFO)) {
				LOGGER.info(msgKey, substitutions);
			} else {
				LOGGER.error(msgKey, substitutions);
			}
			msg = LOG_RES.getLocalizedMessage(msgKey, substitutions);
		} else {
			if (logLevel.equals(LOG_LEVEL_INFO)) {
				LOGGER.info(msgKey);
			} else {
				LOGGER.error(msgKey);
			}
			msg = LOG_RES.getLocalizedMessage(msgKey);
		}

		throw new BadAPISpecException(msg);
	}

	public void addSchema(String schemaKey, JsonSchema schema) {
		schemaMap.put(schemaKey, schema);
	}

	public JsonSchema getSchema(String schemaKey) {
		return schemaMap.get(schemaKey);
	}

	public boolean hasSchemaEntry(String schemaKey) {
		return schemaMap.containsKey(schemaKey);
	}

	public void clearCache(String serviceName) {
		// Keys are collected into a list before removal because removing from the map while
		// streaming over keySet would throw ConcurrentModificationException. Matching is by plain
		// prefix, so clearCache("orders") also removes a key beginning "orders2".
		List<String> keysToRemove = schemaMap.keySet().stream().filter(key -> { return key.startsWith(serviceName); }).collect(Collectors.toList());
		keysToRemove.forEach(key -> schemaMap.remove(key));
	}
}
