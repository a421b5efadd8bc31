/*
 * Validates the current operation's cookie parameters. validate reads the "cookie" parameter list
 * from the message context through MessageContextUtils and passes it, with the context, to the
 * inherited validateParameters. All callers share one eagerly created instance through
 * getInstance.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.MessageContextUtils;

import java.util.List;

import org.apache.synapse.MessageContext;

/**
 * Singleton that validates the cookie parameters of the current operation.
 */
public class CookieParamsValidator extends BaseCookieParamsValidator {

	@SuppressWarnings("unused")
	private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(
			CookieParamsValidator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static CookieParamsValidator _instance = new CookieParamsValidator();

	/**
	 * Being private, this keeps _instance the only instance.
	 */
	private CookieParamsValidator() {
	}

	public static CookieParamsValidator getInstance() {
		return _instance;
	}

	public void validate(MessageContext synMsgContext, IContent content) throws Exception {
		// The raw-list cast is unchecked, so element types are not verified here.
		List<Parameter> parameters = (List<Parameter>) (List) MessageContextUtils.getParameters(synMsgContext, "cookie");
		// Any exception thrown during validation reaches the caller unchanged.
		validateParameters(synMsgContext, parameters);
	}
}
