package com.zallador.pg.evaluate.validators;

import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.evaluate.Parameter;

import java.security.Principal;

import org.apache.synapse.MessageContext;

/**
 * Validates the request against the 'WSS header'. 
 * If the request has 'WSS header', then it is allowed to proceed further to target.
 * Otherwise a policy violation exception will be thrown
 */
public class WssUserNameTokenBasedValidator implements IValidator{
	/**
	 * Passes on the presence of a WSS user principal alone. The parameter and the authenticate
	 * flag are ignored.
	 */
	public boolean validate(Parameter parameterToBeValidated, MessageContext ctx, boolean authenticate){
		boolean isSuccessful = false;
		Principal user = WSSUtil
				.getRequestWSSUser(ctx);
		isSuccessful = (user != null);
		if (!isSuccessful) {
			log.error("0070.0100");
		}
		return isSuccessful;
	}
}
