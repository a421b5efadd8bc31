package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.ValidateHTTPHeaderMediator;
import com.zallador.pg.utils.Utils;
import com.webmethods.sc.LocalizedMessage;

import java.util.HashMap;
import java.util.List;

import org.apache.synapse.MessageContext;

/**
 * HeadersValidator is the implementation of IAPISpecValidator that based on a delegation approach will use the
 * {@link com.zallador.pg.mediators.ValidateHTTPHeaderMediator} for the validation of the headers.
 */
public class HeadersValidator implements IAPISpecValidator
{

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			HeadersValidator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

	private ValidateHTTPHeaderMediator mediator;

	/**
	 * Class Constructor Method
	 *
	 * @param logicalConnector the logical connection
	 * @param headerValues     the headers
	 */
	public HeadersValidator(
			String logicalConnector,
			HashMap<String, List<String>> headerValues)
	{
		// The header mediator is built once per validator with these header values and reused for
		// every message.
		mediator = new ValidateHTTPHeaderMediator(logicalConnector, headerValues);
	}

	@Override
	public void validate(MessageContext synMsgContext, IContent content) throws Exception
	{
		// A false result from the header mediator becomes an unchecked exception carrying a
		// localized message with the context's log string.
		if(!mediator.mediate(synMsgContext))
		{
			LocalizedMessage msg = LOG_RES.newMessage("0103.0069",
					new Object[]{Utils.getLogString(synMsgContext)});
			throw new RuntimeException(msg.getMessage());
		}
	}
}
