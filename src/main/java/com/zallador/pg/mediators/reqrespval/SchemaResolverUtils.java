/*
 * Looks up schema text for a SOAP operation that is exposed over REST. The operation is found by
 * the Axis2 operation's local name in the SOAP API held by the "PGService" property. Requests and
 * responses are then resolved from the operation's REST-enabled POST definition. Both paths search
 * a per-content-type schema map, first by the full content type and then by the base content type,
 * and return the match in string form. A null result means no schema applies.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.rest.BodyParameter;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;
import com.zallador.apigateway.api.model.rest.StringSchemaProperty;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.ModelConversionUtils;
import com.zallador.pg.service.Service;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class SchemaResolverUtils extends BaseSchemaResolverUtils {

	@SuppressWarnings("unchecked")
	public static String retrieveSchemaString(Axis2MessageContext axis2MsgContext, IContent content) {
		String operationName = axis2MsgContext.getAxis2MessageContext().getAxisOperation().getName().getLocalPart();
		SOAPAPI soapAPI = (SOAPAPI) ((Service) axis2MsgContext.getProperty("PGService")).getGatewayAPI()
				.getApiDefinition();
		SOAPOperation operation = soapAPI.getOperationByName(operationName);
		// Operations without REST invocation give callers null, as there is no REST definition to
		// read.
		if (operation.getIsRESTInvokeEnabled()) {
			if (axis2MsgContext.isResponse()) {
				return retrieveResponseSchemaString(axis2MsgContext, operation, content);
			}
			return retrieveRequestSchemaString(operation, content);
		}
		return null;
	}

	private static String retrieveRequestSchemaString(SOAPOperation operation, IContent content) {
		RequestBody requestBody = operation.getRestEnabledPath().getPost().getRequestBody();
		List<Parameter> parameters = ModelConversionUtils.convertRequestBodyToParameters(requestBody, null, false);
		// The request body is converted to a parameter list, and only its first entry, cast to a
		// body parameter, is read for its content-type schema map.
		BodyParameter param = (BodyParameter) parameters.get(0);
		Map<String, Model> contentTypeSchemaMap = param.getSchema();

		StringSchemaModel stringSchemaModel = CommonUtils
				.convertModelToStringSchemaModel(contentTypeSchemaMap.get(content.getContentType()));
		if (stringSchemaModel == null) {
			stringSchemaModel = CommonUtils.convertModelToStringSchemaModel(contentTypeSchemaMap.get(content.getBaseContentType()));
		}

		return stringSchemaModel == null ? null : stringSchemaModel.getSchema();
	}

	private static String retrieveResponseSchemaString(Axis2MessageContext axis2MsgContext,
			SOAPOperation operation, IContent content) {
		
		// The HTTP status code stored on the Axis2 context selects the response definition by its
		// string form, so 200 looks up "200".
		Object responseCode = axis2MsgContext.getAxis2MessageContext()
				.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);

		Response oldResponse = null;
		try {
			oldResponse = operation.getRestEnabledPath().getPost().getResponse(responseCode.toString(), true);
		} catch (IOException e) {
			return null;
		}
		if (oldResponse == null) {
			return null;
		}

		// The found response's content is converted into a new Response, whose getSchema map is
		// then searched the same way as on the request side.
		Response response = new Response();
		ModelConversionUtils.convertContentToResponse(oldResponse.getContent(), response, null);
		Map<String, Property> contentTypeSchemaMap = response.getSchema();
		// A response without schemas yields null before any content-type lookup.
		if (contentTypeSchemaMap == null) {
			return null;
		}
		StringSchemaProperty stringSchemaProperty = CommonUtils
				.convertPropertyToStringSchemaProperty(contentTypeSchemaMap.get(content.getContentType()));
		if (stringSchemaProperty == null) {
			stringSchemaProperty = CommonUtils.convertPropertyToStringSchemaProperty(contentTypeSchemaMap.get(content.getBaseContentType()));
		}
		return stringSchemaProperty == null ? null : stringSchemaProperty.getSchema();
	}
}
