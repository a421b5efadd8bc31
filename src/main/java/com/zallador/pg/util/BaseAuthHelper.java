package com.zallador.pg.util;

import com.zallador.pg.logging.ILoggingContext;

import org.apache.axis2.transport.http.CommonsTransportHeaders;

/**
 * Helper for the base authentication handler.
 */
public class BaseAuthHelper {
	/**
	 * Checks non premptive scenarios
	 * 
	 * @param messageContext
	 *            message context.
	 * @return A boolean
	 */
	public static boolean isNonPrempScenario(ILoggingContext messageContext) {
		// Checks run left to right and stop at the first true, so later checks read their
		// properties only when earlier ones give false.
		return (isNonPrempScenarioBasedOnBasicAuthPolicy(messageContext)
				|| isNonPrempScenarioBasedOnNativeResponse(messageContext) || isNonPremptiveNTLM(messageContext));

	}

	/**
	 * Checks for non premptive NTLM authentication
	 * 
	 * @param messageContext
	 *            message context.
	 * @return A boolean
	 */
	public static boolean isNonPremptiveNTLM(ILoggingContext messageContext) {
		boolean isNonPremptiveKerberos = false;
		boolean skipEventPublish = false;
		// A missing or non-Boolean SKIP_EVENT_PUBLISH counts as false.
		Object skipEventProp = messageContext.getProperty("SKIP_EVENT_PUBLISH");
		if (skipEventProp instanceof Boolean) {
			skipEventPublish = (Boolean) skipEventProp;
		}
		Object modeProp = messageContext.getProperty("AUTH_MODE");
		com.zallador.apigateway.api.model.alias.AuthMode mode = modeProp instanceof com.zallador.apigateway.api.model.alias.AuthMode
				? (com.zallador.apigateway.api.model.alias.AuthMode) modeProp : null;
		// Both TRANSPARENT mode and SKIP_EVENT_PUBLISH set to true are required.
		if (mode != null && mode == com.zallador.apigateway.api.model.alias.AuthMode.TRANSPARENT
				&& skipEventPublish == true) {
			isNonPremptiveKerberos = true;
		}
		return isNonPremptiveKerberos;
	}

	/**
	 * Checks for non prempt basic auth
	 * 
	 * @param messageContext
	 *            message context.
	 * @return A boolean
	 */
	private static boolean isNonPrempScenarioBasedOnBasicAuthPolicy(ILoggingContext messageContext) {
		boolean returnVal = false;
		boolean skipEventPublish = false;
		Object isBaseAuthEnabled = null;
		// True exactly when SKIP_EVENT_PUBLISH holds Boolean true; any other value, or none, gives
		// false.
		isBaseAuthEnabled = messageContext.getProperty("SKIP_EVENT_PUBLISH");
		if (isBaseAuthEnabled instanceof Boolean) {
			skipEventPublish = (Boolean) isBaseAuthEnabled;
			returnVal = skipEventPublish;
		}
		return returnVal;
	}

	/**
	 * Checks for non premptive based on response.
	 * 
	 * @param messageContext
	 *            message context.
	 * @return A boolean
	 */
	private static boolean isNonPrempScenarioBasedOnNativeResponse(ILoggingContext messageContext) {

		boolean retVal = false;
		Object authModeProp = messageContext.getProperty("AUTH_MODE");
		// An AUTH_MODE of any other type, or none, gives false.
		if (authModeProp instanceof com.zallador.pg.mediators.AuthMode) {
			com.zallador.pg.mediators.AuthMode authMode = (com.zallador.pg.mediators.AuthMode) authModeProp;
			boolean credentialsPassed = true;
			if (authMode == com.zallador.pg.mediators.AuthMode.INCOMING) {
				Object credPassedProp = messageContext.getProperty("CREDENTIALS_PASSED");
				// With no CREDENTIALS_PASSED property the credentials count as passed, so this
				// check gives false.
				if (credPassedProp != null) {
					credentialsPassed = (Boolean) credPassedProp;
				}
				// Non-preemptive only when the client sent no credentials and the response carries
				// a WWW-Authenticate challenge.
				if (credentialsPassed == false && IsAuthenticateHeaderExistInResponse(messageContext))
					retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Check www authenticate header exist in response.
	 * 
	 * @param messageContext
	 *            message context.
	 * @return A boolean
	 */
	private static boolean IsAuthenticateHeaderExistInResponse(ILoggingContext messageContext) {
		boolean isNonPremptiveAuthHeaderExist = false;

		Object respHeaders = messageContext.getProperty("RESPONSE_TRANSPORT_HEADERS");
		// Headers of another type, or none, count as no challenge.
		if (respHeaders instanceof CommonsTransportHeaders) {
			CommonsTransportHeaders headers = (CommonsTransportHeaders) respHeaders;
			if (headers.containsKey("WWW-Authenticate")) {
				isNonPremptiveAuthHeaderExist = true;
			}
		}
		return isNonPremptiveAuthHeaderExist;
	}
}
