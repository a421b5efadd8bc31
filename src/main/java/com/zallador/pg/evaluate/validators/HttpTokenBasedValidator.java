package com.zallador.pg.evaluate.validators;

import com.zallador.pg.evaluate.Parameter;
import com.zallador.pg.mediators.RequireHTTPAuthMediator;

import org.apache.synapse.MessageContext;

/**
 * Validates the request against the basic authentication token of http header. 
 * If the request contains the basic authentication token, then it is allowed to proceed further to target.
 * Otherwise a policy violation exception will be thrown
 */
public class HttpTokenBasedValidator implements IValidator{

	/**
	 * The authenticate flag is set on a fresh mediator before mediate runs, so it applies to this
	 * request only. The parameter is ignored.
	 */
	public boolean validate(Parameter parameterToBeValidated, MessageContext ctx,
			boolean authenticate) {
		boolean isSuccessful = false;
		RequireHTTPAuthMediator validator = new RequireHTTPAuthMediator();
		validator.setAuthenticate(authenticate);
		isSuccessful = validator.mediate(ctx);
		if (!isSuccessful){
			log.error("0070.0103");
		}
		return isSuccessful;
	}

}
