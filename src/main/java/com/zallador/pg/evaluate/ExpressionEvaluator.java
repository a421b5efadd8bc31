/*
 * Decides whether a request satisfies one Expression by running three checks in a fixed order:
 * consumer identification, then the plain conditions, then the validated parameters. Each check
 * builds a fresh validator per parameter from PGValidatorFactory and stops at the first failure.
 */
package com.zallador.pg.evaluate;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.evaluate.consumer.identifier.EvaluatorIdentifier;
import com.zallador.pg.evaluate.validators.IValidator;
import com.zallador.pg.evaluate.validators.factory.PGValidatorFactory;

import java.util.HashMap;
import java.util.List;

import org.apache.synapse.MessageContext;

public class ExpressionEvaluator {

	
	public boolean evaluate(Expression expression, MessageContext ctx,HashMap<ParameterType, List<Consumer>> alreadyLookedUpConsumers){
		List<Parameter> enforceParams = expression.getToBeValidatedParameters();
		// The first kerberosAuth parameter among the validated ones is run once up front with
		// authorize set, and its result is ignored; the same parameter is validated again, and
		// counted, in validate.
		for (Parameter param : enforceParams) {
			if (param.getEnforceExpressionParameterType() == ParameterType.kerberosAuth){
				IValidator validator = PGValidatorFactory.createValidator(param.getEnforceExpressionParameterType());
				validator.validate(param, ctx, true);
				break;
			}
		}
		// The && chain short-circuits, so conditions are checked only for an identified consumer,
		// and validation runs only when the conditions hold.
		return identifyConsumer(expression, ctx, alreadyLookedUpConsumers) && checkRequestHonoursEnforcedConditions(expression,ctx) && validate(expression, ctx);
	}
	
	private boolean identifyConsumer(Expression expression,MessageContext ctx,HashMap<ParameterType, List<Consumer>> alreadyLookedUpConsumers){
		Parameter primaryParam = expression.getPrimaryIdentificationParameter();
		
		// With no primary identification parameter nothing needs identifying, so this step passes.
		if(primaryParam == null)
		{
			return true;
		}
		
		EvaluatorIdentifier identifier = new EvaluatorIdentifier();
		return identifier.identifyConsumer(expression, ctx, alreadyLookedUpConsumers);
		
	}
	
	private boolean checkRequestHonoursEnforcedConditions(Expression expression, MessageContext ctx) {
		boolean result = true;
		List<Parameter> enforceParams = expression.getJustEvaluateParameters();
		for (Parameter param : enforceParams) {
		
			IValidator validator =PGValidatorFactory.createValidator(param.getEnforceExpressionParameterType());
			// Conditions run with authorize false, while validate passes true; an empty list
			// passes.
			if(!validator.validate(param, ctx, false)){
				return false;
			}
		}
		
		return result;
	}
	
	private boolean validate(Expression expression, MessageContext ctx) {
		boolean result = true;
		List<Parameter> enforceParams = expression.getToBeValidatedParameters();
		for (Parameter param : enforceParams) {
			
			IValidator validator =PGValidatorFactory.createValidator(param.getEnforceExpressionParameterType());
			if(!validator.validate(param, ctx, true)){
				return false;
			}
		}
		
		return result;
	}

	
	
		
	
	
}
