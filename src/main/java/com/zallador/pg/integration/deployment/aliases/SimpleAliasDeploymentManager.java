package com.zallador.pg.integration.deployment.aliases;

import com.zallador.pg.aliases.Alias;
import com.zallador.pg.aliases.AliasTypes;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateResponse;
import com.zallador.pg.integration.deployment.model.aliases.SimpleAliasUpdateRequest;
import com.webmethods.sc.LocalizedMessage;

/**
 * This class handles the deployment of simple aliases. It either creates or
 * updates aliases.
 */

public class SimpleAliasDeploymentManager extends AliasDeploymentManager {

   

	/**
	 * Creates a new or updates an existing simple alias. The request is converted
	 * into an {@link Alias} and added to the alias store.
	 * 
	 * @param inRequest  A generic update request.
	 * @return Response of the create or update operation.
	 */
	protected AliasUpdateResponse updateAlias(AliasUpdateRequest inRequest) {
		// The response starts as null so the finally block can tell whether one was built; if not,
		// the trace logs "unknown" for every field.
		AliasUpdateResponse response = null;
		try {
			// A request of another class fails this cast, and the ClassCastException is caught
			// below and returned as a failed response instead of being thrown.
			SimpleAliasUpdateRequest simpleAliasUpdate = (SimpleAliasUpdateRequest) inRequest; 
			Alias newAlias = convert(simpleAliasUpdate);
			// Success is reported only after the alias has been added and stored without an
			// exception.
			this.addToStore(newAlias);
			response = createResponse(inRequest, true, null);
		} catch (Exception e) {
			Object[] params = { "updateSimpleAlias", inRequest.getAliasTypes().toString(),
							    e.getLocalizedMessage() };
			LOG_RES.logger().error("0030.0396", params);
			response = createFailedResponse(inRequest, e);
		} finally {
			// The trace parameters are built only when trace is enabled.
			if (LOG_RES.logger().isTraceEnabled()) {
				Object[] params = { "unknown", "unknown", "unknown" };
				if (response != null) {
					params[0] = inRequest.getAliasTypes();
					params[1] = response.getKey();
					params[2] = response.getStatusCode();
				}
				LOG_RES.logger().trace("0030.0397", params);
			}
		}
		return response;
	}
	
	
	/**
	 * Validates create or update request for Simple aliases. 
	 * Verifies that the alias type is {@link AliasTypes#SIMPLE_ALIAS} and, after the
	 * base validation, that the value is not empty or null.
	 * 
	 * @param inRequest  Generic update  request.
	 * @return null if validation is successful, otherwise an instance of response
	 *         containing error information is returned.
	 */
	protected AliasUpdateResponse validateRequest(AliasUpdateRequest inRequest) {
		LocalizedMessage msg = null;
		// The type is checked before the cast and the base validation, so a wrong type is reported
		// without running either.
		if (!AliasTypes.SIMPLE_ALIAS.equals(inRequest.getAliasTypes())) {
			Object[] params = { "type" };
			LOG_RES.logger().error("0030.0398", params);
			msg = LOG_RES.newMessage("0030.0398", params);
			return createResponse(inRequest, false, msg.getMessage());
		}
		SimpleAliasUpdateRequest simpleAliasUpdate = (SimpleAliasUpdateRequest) inRequest;
		// A non-null result from the base validation is returned unchanged, and the value is
		// checked only when the base validation passes.
		AliasUpdateResponse request = super.validateRequest(simpleAliasUpdate);
		if (request == null) {
			if (eitherNullOrEmpty(simpleAliasUpdate.getValue())) {
				Object[] params = { "value" };
				LOG_RES.logger().error("0030.0398", params);
				msg = LOG_RES.newMessage("0030.0398", params);
			}
			// Returning null means the request is valid.
			return msg == null ? null : createResponse(inRequest, false, msg.getMessage());
		}
		return request;
	}
	

    /**
     * Add the provided {@link Alias} to the simple alias store.
     * 
     * @param inAlias The alias to add to store
     */
    public void addToStore(Alias inAlias) {
	   // The alias is added to the simple alias manager first, then the controller stores all
	   // aliases.
	   AliasesBeanHelpher.getSimpleAliasesManager().addAlias(inAlias);
       AliasesBeanHelpher.getAliasesController().storeAllAliasesToStore();
    }
    
	
	/**
	 * Method converts a SimpleAliasUpdateRequest to Alias 
	 */
	protected Alias convert(SimpleAliasUpdateRequest request) {
		if (request == null) {
			LOG_RES.logger().error("0010.0345");
			LocalizedMessage msg = LOG_RES.newMessage("0030.0301");
			throw new IllegalArgumentException(msg.getMessage());
		}
		String name = request.getName();
		String key = request.getKey();
		String value = request.getValue();
		// Only null is rejected here; an empty value passes convert and is rejected only by
		// validateRequest.
		if (value == null) {
			LOG_RES.logger().error("0030.0399", new Object[] {"value"});
			LocalizedMessage msg = LOG_RES.newMessage("0030.0399", new Object[] {"value"});
			throw new IllegalArgumentException(msg.getMessage());
		} 
		Alias aliasToReturn = new Alias();
		aliasToReturn.setKey(key);
		aliasToReturn.setName(name);
		aliasToReturn.setDescription(request.getDescription());
		aliasToReturn.setValue(value);
		return aliasToReturn;

	}
}
