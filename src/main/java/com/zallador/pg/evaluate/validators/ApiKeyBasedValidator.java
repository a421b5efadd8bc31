package com.zallador.pg.evaluate.validators;

import com.zallador.pg.evaluate.Parameter;
import com.zallador.pg.mediators.RequireApiKeyMediator;

import org.apache.synapse.MessageContext;

/**
 * Validates the request against the API-key. 
 * If the request has a valid API-key, then it is allowed to proceed further to target.
 * Otherwise a policy violation exception will be thrown
 */
public class ApiKeyBasedValidator implements IValidator{

	/**
	 * Only the API-key mediator decides the outcome. The parameter and the authenticate flag are
	 * ignored, and a new mediator is built per call.
	 */
	public boolean validate(Parameter parameterToBeValidated, MessageContext ctx, boolean authenticate) {
		boolean isSuccessful = false;
		RequireApiKeyMediator validator = new RequireApiKeyMediator();
		isSuccessful = validator.mediate(ctx);
		if (!isSuccessful){
			log.error("0070.0099");
		}
		return isSuccessful;
	}

}
