/*
 * Checks a GraphQL request against the service's GraphQL schema with graphql-java's
 * ParseAndValidate, throwing BadAPISpecException when the request is missing, cannot be read, or
 * is invalid. validate casts the message context to GraphQLMessageContext and builds a
 * GraphQLRequestBody. For GET it uses the query string; for POST it uses the body and query
 * string. It then parses and validates that request body. One eagerly created instance is shared,
 * and its ObjectMapper is its only instance field.
 */
package com.zallador.pg.mediators.reqrespval;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.graphql.GraphQLRequestBody;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.graphql.GraphQLMessageContext;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.RuntimeHttpUtils;

import graphql.ExecutionInput;
import graphql.ParseAndValidate;
import graphql.ParseAndValidateResult;
import graphql.schema.GraphQLSchema;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.synapse.MessageContext;

public final class GraphQLSchemaValidator implements IAPISpecValidator {
	
	final private static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(GraphQLSchemaValidator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
	private static final String PARAM_QUERY = "query";
	private static final String PARAM_OPERATION_NAME = "operationName";
	private static final String PARAM_VARIABLES = "variables";

	private final ObjectMapper objectMapper = new ObjectMapper();

	private static final GraphQLSchemaValidator instance = new GraphQLSchemaValidator(); 
	

	private GraphQLSchemaValidator() {
	}

	public static GraphQLSchemaValidator getInstance() {
		return instance;
	}

	@Override
	public void validate(MessageContext synMsgContext, IContent content) throws Exception {
			LOG_RES.logger().traceString(() -> "GraphQLSchemaValidator validate");
			GraphQLMessageContext graphQLMC = (GraphQLMessageContext) synMsgContext;
			GraphQLRequestBody graphQLRequestBody = getGraphQLRequestBody(graphQLMC, content);
			// GET, or POST with a usable input, fills the request; any other method, or a POST
			// with none of the accepted inputs, leaves it null and ends in the else branch.
			if(graphQLRequestBody != null && graphQLRequestBody.getQuery() != null) {
				ExecutionInput executionInput = ExecutionInput.newExecutionInput()
						.query(graphQLRequestBody.getQuery())
						.operationName(graphQLRequestBody.getOperationName())
						.variables(graphQLRequestBody.getVariables())
						.build();
				GraphQLSchema graphQLSchema = graphQLMC.getService().getGraphQLSchema();
				ParseAndValidateResult parseAndValidateResult = ParseAndValidate.parseAndValidate(graphQLSchema, executionInput);
				if(parseAndValidateResult.isFailure()) {
					LOG_RES.logger().debugString(() -> "GraphQLSchemaValidator validate. Errors found.");
					// This throws, so the completion debug line below runs only on success.
					logAndThrowException(parseAndValidateResult);	
				}
				LOG_RES.logger().debugString(() -> "GraphQLSchemaValidator validate is completed. No errors.");
			}else {
				throw new BadAPISpecException(LOG_RES.getLocalizedMessage("0103.0083")); 
			}
	}

	private GraphQLRequestBody getGraphQLRequestBody(GraphQLMessageContext graphQLMC, IContent content) {
		LOG_RES.logger().traceString(() -> "GraphQLSchemaValidator getGraphQLRequestBody");
		String query = null;
		String operationName = null;
		String variablesJson = null;
		Map<String, String> queryParameters = RuntimeHttpUtils.getQueryParametersMap(graphQLMC);
		// Query parameters are read for both GET and POST, but POST uses them only when the
		// content type is not application/json.
		if(queryParameters != null && !queryParameters.isEmpty()) {
			query = queryParameters.get(PARAM_QUERY);
			operationName = queryParameters.get(PARAM_OPERATION_NAME);
			variablesJson = queryParameters.get(PARAM_VARIABLES);
		}

		GraphQLRequestBody graphQLRequestBody = null;
		if("get".equalsIgnoreCase(graphQLMC.getMethodType())) {
			graphQLRequestBody = new GraphQLRequestBody(query, operationName, convertVariablesJson(variablesJson));
		}else if("post".equalsIgnoreCase(graphQLMC.getMethodType())){	
			String body = "";
			String contentType = null;
			if(content != null) {
				body = getValue(content);
				contentType = content.getContentType();
			}
			// For POST, a JSON body wins, then the query parameter, then a raw application/graphql
			// body; for example, an application/graphql POST that also has a query parameter
			// validates the parameter, not the body.
			if("application/json".equalsIgnoreCase(contentType)) {
				graphQLRequestBody = deserialize(body, GraphQLRequestBody.class);
			}else if(query != null) {
				graphQLRequestBody = new GraphQLRequestBody(query, operationName, convertVariablesJson(variablesJson));
			}else if("application/graphql".equalsIgnoreCase(contentType)){
				graphQLRequestBody = new GraphQLRequestBody(body, null, null);
			}
		}

		// Gives ExecutionInput a non-null variables map, for example when a JSON body has no
		// variables field.
		if(graphQLRequestBody != null && graphQLRequestBody.getVariables() == null)
			graphQLRequestBody.setVariables(Collections.emptyMap());
		return graphQLRequestBody;
	}

	private Map<String, Object> convertVariablesJson(String jsonMap) {
		if(jsonMap == null)
			return Collections.emptyMap();
		return deserialize(jsonMap, Map.class);
	}

	@SuppressWarnings("unchecked")
	public <T> T deserialize(final String json, Class<T> requiredType) {
		try {
			return objectMapper.readValue(json, requiredType);
		} catch (IOException e) {
			String object = null;
			if(Map.class == requiredType)
				object = PARAM_VARIABLES;
			else if(GraphQLRequestBody.class == requiredType)
				object = "body";

			final String msg = LOG_RES.getLocalizedMessage("0103.0082", new Object[]{object, e.getMessage()});
			throw new BadAPISpecException(msg);
		} 
	}	

	private String getValue(IContent content) {
		String value = null;
		// A String payload is used as is; otherwise getAsString is used, and null becomes an empty
		// string.
		Object contentVal = content.getContent();
		if (contentVal instanceof String)
			value = (String) contentVal;
		else
			value = content.getAsString();
		return (value != null) ? value:"";
	}

	private void logAndThrowException(ParseAndValidateResult parseAndValidateResult) {
		// If parsing failed, only the syntax error message is used; otherwise each validation
		// error is followed by a period, so errors A and B give A.B.
		StringBuilder error = new StringBuilder();
		if(parseAndValidateResult.getSyntaxException() != null) {
			error.append(parseAndValidateResult.getSyntaxException().toInvalidSyntaxError().getMessage());
		}else if(!parseAndValidateResult.getErrors().isEmpty()){
			parseAndValidateResult.getErrors().forEach(e -> error.append(e.getMessage()).append("."));
		}
		String logMessage = LOG_RES.getLocalizedMessage("0103.0081", new Object[]{error.toString()});
		LOG_RES.logger().debugString(() -> logMessage);
		throw new BadAPISpecException(logMessage);
	}



}
