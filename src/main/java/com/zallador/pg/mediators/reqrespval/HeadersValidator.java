/*
 * Validates a message's HTTP headers by delegating to a ValidateHTTPHeaderMediator built from a
 * logical connector and a map of header names to value lists. A failed check becomes an exception.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.ValidateHTTPHeaderMediator;
import com.zallador.pg.utils.BaseUtils;

import java.util.HashMap;
import java.util.List;

import org.apache.synapse.MessageContext;

/**
 *
 * This class is used to validate any HTTP headers present in
 * the request.
 */
public class HeadersValidator implements IAPISpecValidator {
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(HeadersValidator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
	
	 /**
	  * Built once in the constructor and reused for every message this validator checks.
	  */
	 private ValidateHTTPHeaderMediator mediator;

	 /**
	  * Constructor
	  * @param logicalConnector Logical connector value
	  */
	public  HeadersValidator(String logicalConnector,  HashMap<String, List<String>> headerValues) {
		mediator = new ValidateHTTPHeaderMediator(logicalConnector, headerValues);
  	}

	
	/* (non-Javadoc)
	 * @see com.zallador.pg.mediators.reqrespval.IAPISpecValidator#validate(org.apache.synapse.MessageContext, com.zallador.apigateway.api.content.type.IContent)
	 */
	@Override
	public void validate(MessageContext synMsgContext, IContent content) throws Exception {
		// A false result from mediate becomes a RuntimeException, not BadAPISpecException, with a
		// localized message that includes the message's log string.
		if(!mediator.mediate(synMsgContext)) {
			final String msg = LOG_RES.getLocalizedMessage("0103.0069", new Object[]{BaseUtils.getLogString(synMsgContext)});
			throw new RuntimeException(msg);
		}
	}

}
