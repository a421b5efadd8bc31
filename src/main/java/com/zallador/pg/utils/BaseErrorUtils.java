/*
 * Builds gateway error messages. getGlobalErrorProperty reads settings from the "errorProcessing"
 * configuration of the configManager bean. substituteErrorValues fills a fault template in stages:
 * first custom template variables, then the "custom-error-variables" map, then fixed date, time,
 * error-message and status-code tokens, and last the context variables supplied by the
 * contextVariableManager bean. Neither method keeps state between calls.
 */
package com.zallador.pg.utils;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.IBaseMessageContextReaderWriter;
import com.zallador.pg.mediators.IContextVariableManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.synapse.MessageContext;

public class BaseErrorUtils {

	/** The LOG_RES of type ILoggingResources */
	static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(BaseErrorUtils.class, ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);

	/** The logger. */
	static ILogger logger = LOG_RES.logger();

	/**
	 * Name of the extended configuration whose properties map holds the global error settings.
	 */
	public static final String ERROR_MESSAGE_PROPERTIES = "errorProcessing";
	public static final String DEFAULT_ERROR_MESSAGE = "defaultErrorMessage";
	public static final String $NATIVE_PROVIDER_ERROR = "$NATIVE_PROVIDER_ERROR";

	private static final String START_VAR = "$";
	/**
	 * Fixed tokens in the template. Only the first occurrence of each one is replaced.
	 */
	private static final String STATUS_CODE = "$STATUS_CODE";
	private static final String CLIENT_IP = "$CLIENT_IP";
	private static final String SERVICE = "$SERVICE";
	private static final String DATE = "$DATE";
	private static final String TIME = "$TIME";
	private static final String ERROR_MESSAGE = "$ERROR_MESSAGE";

	/**
	 * Gets the global error property.
	 *
	 * @param property
	 *            the property
	 * @return the global error property
	 */
	@SuppressWarnings("unchecked")
	public static Object getGlobalErrorProperty(String property) {
		// Depends on the configuration manager having loaded the extended configuration.
		IConfigurationManager configuration = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider()
				.getBean("configManager");

		// A missing errorProcessing configuration gives null. A present configuration with a null
		// properties map also falls through to null.
		if (configuration.getConfiguration(ERROR_MESSAGE_PROPERTIES) == null) {
			return null;
		} else {
			Map<String, Object> extendedConfigurations = configuration.getConfiguration(ERROR_MESSAGE_PROPERTIES)
					.getProperties();

			if (configuration.getConfiguration(ERROR_MESSAGE_PROPERTIES) != null && extendedConfigurations != null)
				return extendedConfigurations.get(property);
		}
		return null;
	}

	/**
	 * Performs special value substitution in the error message.
	 *
	 * @param faultReason
	 *            This is the error message to be substituted.
	 *
	 * @param synCtx
	 *            The message context.
	 *
	 * @return faultReason with possible substitutions.
	 */
	@SuppressWarnings("unchecked")
	public static String substituteErrorValues(String faultReason, MessageContext synCtx,
			IBaseMessageContextReaderWriter messageContextReaderWriter) {

		// Stays empty, and is returned as such, when the template is null or empty, or when synCtx
		// is null.
		String substitutedString = "";
		if (logger.isDebugEnabled())
			logger.debug("0105.0004", new Object[] { faultReason });
		// If replacing custom variables throws, the error is logged and the template is kept as it
		// was, so the fault is still built.
		try {
			faultReason = RuntimePolicyUtils.replaceCustomVariableInErrorTemplate(faultReason, synCtx,
					messageContextReaderWriter);
		} catch (Exception e) {
			logger.error("0105.9999", "Error Replacing custom variable in error template. Message -" + e.getMessage(),
					e);
		}

		Object custVarProp = synCtx.getProperty("custom-error-variables");
		if (custVarProp != null && faultReason != null) {
			HashMap<Object, Object> custVarMap = (HashMap<Object, Object>) custVarProp;
			for (Map.Entry<Object, Object> entry : custVarMap.entrySet()) {
				// String.replace swaps every occurrence. For example, key ORDER with value 42
				// turns "id $ORDER" into "id 42".
				if (faultReason.contains("$" + entry.getKey()))
					faultReason = faultReason.replace("$" + entry.getKey(), entry.getValue().toString());
			}
		}

		if (faultReason != null && faultReason.length() > 0) {
			StringBuilder reasonBuffer = new StringBuilder(faultReason);

			// $CLIENT_IP and $SERVICE are only renamed to $INBOUND_IP and $SERVICE_NAME here.
			// Their values are filled later by injectContextVariables.
			int startIndex = reasonBuffer.indexOf(CLIENT_IP);
			if (startIndex > -1) {
				reasonBuffer.replace(startIndex, startIndex + CLIENT_IP.length(), "$INBOUND_IP");
			}

			startIndex = reasonBuffer.indexOf(SERVICE);
			if (startIndex > -1) {
				reasonBuffer.replace(startIndex, startIndex + SERVICE.length(), "$SERVICE_NAME");
			}

			startIndex = reasonBuffer.indexOf(DATE);
			if (startIndex > -1) {
				// Uses the medium style of the default locale and the current time, taken once for
				// each token.
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				reasonBuffer.replace(startIndex, startIndex + DATE.length(), dateFormat.format(new Date()));
			}

			startIndex = reasonBuffer.indexOf(TIME);
			if (startIndex > -1) {
				DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				reasonBuffer.replace(startIndex, startIndex + TIME.length(), timeFormat.format(new Date()));
			}

			if (synCtx != null) {
				startIndex = reasonBuffer.indexOf(ERROR_MESSAGE);
				if (startIndex > -1) {
					String errMsg = (String) synCtx.getProperty("ERROR_MESSAGE");
					// A missing ERROR_MESSAGE property is written as the literal text "null".
					if (errMsg == null) {
						errMsg = "null";
					}
					IContent content = ((GatewayMessageContext) synCtx).getContent();
					// The message is XML-escaped unless the content type starts with
					// application/json. A missing content or content type also leads to escaping.
					if (content == null || content.getContentType() == null
							|| !content.getContentType().startsWith("application/json")) {
						errMsg = StringEscapeUtils.escapeXml(errMsg);
					}

					reasonBuffer.replace(startIndex, startIndex + ERROR_MESSAGE.length(), errMsg);
				}
			}

			Integer respCode = ((GatewayMessageContext) synCtx).getResponseCode();
			// When no response code is set, $STATUS_CODE is left in the text unchanged.
			if (respCode != null) {
				startIndex = reasonBuffer.indexOf(STATUS_CODE);
				if (startIndex > -1) {
					reasonBuffer.replace(startIndex, startIndex + STATUS_CODE.length(), String.valueOf(respCode));
				}
			}

			if (synCtx != null) {
				IContextVariableManager varMgr = (IContextVariableManager) ConfigProvider.getInstance()
						.getBeanProvider().getBean("contextVariableManager");
				// Runs last, so it also resolves the renamed $INBOUND_IP and $SERVICE_NAME tokens.
				reasonBuffer = varMgr.injectContextVariables(synCtx, reasonBuffer);
				substitutedString = reasonBuffer.toString();
			}
		}

		// The result is logged, or a warning is issued for an empty result, only when debug
		// logging is on.
		if (logger.isDebugEnabled()) {
			if (substitutedString != null && substitutedString.length() > 0)
				logger.debug("0050.0239", new Object[] { substitutedString });
			else
				logger.warn("0070.0124");
		}

		return substitutedString;
	}

}
