package com.zallador.pg.mediators.errorprocessing;

import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.IMessageContextReaderWriter;
import com.zallador.pg.mediators.PGDynamicFaultMediatorBase;
import com.zallador.pg.utils.BaseErrorUtils;
import com.zallador.pg.utils.HttpUtils;

import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.synapse.MessageContext;

/**
 * Static helpers shared by the error message handlers. The logger is registered under
 * PGDynamicFaultMediatorBase in the response-processing facility.
 */
public class ErrorProcessingUtils {

    static final PGLoggingResources LOG_RES = new PGLoggingResources(PGDynamicFaultMediatorBase.class,
            ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);
	static PGLogger logger = LOG_RES.logger();
	
	public static final String ERR_HDLR_PROP_ENVELOPE = "envelope";
    public static final String ERR_HDLR_IS_REST_INVOKE = "is.rest";
    public static final String PG_ERROR_HANDLER = "pg.error.handler";

	public static final String ERROR_CONTENT_TYPE = "pg.error.content.type";
	public static final String ERROR_MESSAGE_PROPERTIES = "errorProcessing";
	public static final String SEND_NATIVE_PROVIDER_FAULT = "sendNativeProviderFault";
	public static final String DEFAULT_ERROR_MESSAGE = "defaultErrorMessage";

	/**
	 * Substitutes the values received from the service into the relevant keywords(like ${error_code},${request_id}
	 * @param faultReason the template text
	 * @param synCtx the message context
	 * @return the text with the keywords substituted
	 */
	public static String substituteErrorValues(String faultReason, MessageContext synCtx) {
		// The reader/writer passed down is a lambda that always returns "responseProcessing".
		return BaseErrorUtils.substituteErrorValues(faultReason, synCtx,(IMessageContextReaderWriter) ()-> "responseProcessing");
	}
	
	
	/**
	 * Identifies the target accept header, for which the response should be translated for error scenario
	 * @param msgCtx
	 * @return accept header
	 * @throws AxisFault
	 */
	@SuppressWarnings("rawtypes")
	public static String getAcceptHeader(org.apache.axis2.context.MessageContext msgCtx) throws AxisFault  {
		String returnContentType = null;

        // On the fault path msgCtx may be the outgoing context, so the request headers are read
        // from the inbound context. msgCtx is used only when there is no inbound context.
        org.apache.axis2.context.MessageContext inMsgCtx = (org.apache.axis2.context.MessageContext)msgCtx.getProperty("axis2.inMsgContext");
        if (inMsgCtx == null) {
            inMsgCtx = msgCtx;
        }

		Map headers = HttpUtils.getRequestHeaders(inMsgCtx);

		// The client's Accept header wins. ERROR_CONTENT_TYPE is used only when there are no
		// headers or no Accept value.
		if(headers != null && !headers.isEmpty()){
			String acceptHeader = HttpUtils.getHeaderValue(headers, "Accept", null);
			logger.trace("0105.0003", new Object[] { acceptHeader });
			returnContentType = acceptHeader;
		}
		if (returnContentType == null) {
            returnContentType = (String) msgCtx.getProperty(ERROR_CONTENT_TYPE);
        }

		// An Accept header added by a mediator is not taken into account
		String wasAcceptAddedByMediator = (String)msgCtx.getProperty("pg.isAccept.added");
		// Any non-null flag also drops the ERROR_CONTENT_TYPE fallback, so the caller gets null.
		if(wasAcceptAddedByMediator != null){
			returnContentType = null;
		}
		return returnContentType;
	}
	
	/**
	 * Returns the specific global error setting for the config
	 * @param property
	 * @return the configured value, or null if there are no error processing properties
	 */
	public static Object getGlobalErrorProperty(String property) {
	    // The config bean is looked up on every call. Only a null property map is handled;
	    // getConfiguration is expected to return a configuration.
	    IConfigurationManager configuration = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
	    Map<String,Object> extendedConfigurations= configuration.getConfiguration(ERROR_MESSAGE_PROPERTIES).getProperties();
	    if (extendedConfigurations != null) {
	        return extendedConfigurations.get(property);
	    } else {
	        return null;
	    }
    }
}
