package com.zallador.pg.evaluate.validators;

import com.zallador.pg.evaluate.Parameter;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.EnforcePolicyMediator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.synapse.MessageContext;

public interface IValidator {
	/**
	 * Interface fields are implicitly public static final, so every implementing validator shares
	 * this logger. Their errors are logged under the EnforcePolicyMediator category, not their own
	 * class.
	 */
	final static PGLoggingResources LOG_RES = new PGLoggingResources(EnforcePolicyMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	final static WmJournalLogger log = LOG_RES.logger();
	/**
	 * Validates the request and checks if it has the appropriate information required for authentication
	 * @param parameterToBeValidated - The parameter with which the validator has to validate the request
	 * @param ctx - MessageContext
	 * @param authenticate - True if it has to be authenticated
	 * @return true if the request passed the validation, false otherwise
	 */
	public boolean validate(Parameter parameterToBeValidated, MessageContext ctx,
			boolean authenticate);
}
