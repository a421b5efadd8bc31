package com.zallador.pg.evaluate.validators;

import com.zallador.pg.evaluate.Parameter;

import org.apache.synapse.MessageContext;

/**
 * Validates the request against the host name. 
 * The check is not implemented, so every request fails this validation.
 */
public class HostNameBasedValidator implements IValidator{

	/**
	 * All arguments are ignored. The result is always false, and error 0070.0098 is logged on
	 * every call.
	 */
	public boolean validate(Parameter parameterToBeValidated, MessageContext ctx,
			boolean authenticate) {
		boolean isSuccessful = false;
		//TODO - Can be implemented as per requirement
		if (!isSuccessful){
			log.error("0070.0098");
		}
		return isSuccessful;
	}

}
