/*
 * Turns a transport exception into an HTTP status on a RestMessageContext by searching the
 * exception message for each known pattern and running the matching SetResponse constant. The
 * static map pairs each pattern with the name of a SetResponse constant, and handleException
 * resolves that name with valueOf, so every map value must equal a constant name exactly. At most
 * one handler runs per call; a null message or a message matching no pattern leaves the context
 * untouched. Handlers report the code and text through the caller's HttpStatusSetter, and the
 * unauthorized handler can throw instead of returning.
 */
package com.zallador.pg.transports;

import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.BaseUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpStatus;

public class TransportExceptionHandler {

    /**
     * A regex alternation: any one of the three phrases anywhere in the message selects the
     * unauthorized handler.
     */
    public static final String UNAUTHORIZED_EXCEPTION_MESSAGE = "Unauthorized|Authorization Required|Native service provider error. Code : 401";
    /**
     * Each of these strings is used twice: as a regex searched in the exception message, and as
     * the status text the matching handler passes on, so the reported text equals the phrase that
     * matched.
     */
    public static final String NOT_IMPLEMENTED_EXCEPTION_MESSAGE = "Not Implemented";
    public static final String BAD_GATEWAY_EXCEPTION_MESSAGE = "Bad Gateway";
    public static final String SERVICE_UNAVAILABLE_EXCEPTION_MESSAGE = "Service Unavailable";
    public static final String GATEWAY_TIMEOUT_EXCEPTION_MESSAGE = "Gateway Time-out";
    public static final String HTTP_VERSION_NOT_SUPPORTED_EXCEPTION_MESSAGE = "HTTP Version not supported";
    public static final String VARIANT_ALSO_NEGOTIATES_EXCEPTION_MESSAGE = "Variant Also Negotiates";
    public static final String INSUFFICIENT_STORAGE_EXCEPTION_MESSAGE = "Insufficient Storage";
    public static final String BANDWIDTH_LIMIT_EXCEEDED_EXCEPTION_MESSAGE = "Bandwidth Limit Exceeded";
    public static final String NOT_EXTENDED_EXCEPTION_MESSAGE = "Not Extended";
    public static final String NETWORK_AUTHENTICATION_REQUIRED_EXCEPTION_MESSAGE = "Network Authentication Required";
    public static final String LOOP_DETECTED = "Loop Detected";
    // maps exception message patterns to the names of the SetResponse constants handling them
    private static Map<String,String> httpStatusMessages = new HashMap<>();

    static {
        // Keys are the patterns, values the SetResponse constant names; a value with no matching
        // constant makes valueOf throw IllegalArgumentException when that pattern matches.
        httpStatusMessages.put(UNAUTHORIZED_EXCEPTION_MESSAGE,"UNAUTHORIZED_EXCEPTION_MESSAGE");
        httpStatusMessages.put(NOT_IMPLEMENTED_EXCEPTION_MESSAGE,"NOT_IMPLEMENTED_EXCEPTION_MESSAGE");
        httpStatusMessages.put(BAD_GATEWAY_EXCEPTION_MESSAGE,"BAD_GATEWAY_EXCEPTION_MESSAGE");
        httpStatusMessages.put(SERVICE_UNAVAILABLE_EXCEPTION_MESSAGE,"SERVICE_UNAVAILABLE_EXCEPTION_MESSAGE");
        httpStatusMessages.put(GATEWAY_TIMEOUT_EXCEPTION_MESSAGE,"GATEWAY_TIMEOUT_EXCEPTION_MESSAGE");
        httpStatusMessages.put(HTTP_VERSION_NOT_SUPPORTED_EXCEPTION_MESSAGE,"HTTP_VERSION_NOT_SUPPORTED_EXCEPTION_MESSAGE");
        httpStatusMessages.put(VARIANT_ALSO_NEGOTIATES_EXCEPTION_MESSAGE,"VARIANT_ALSO_NEGOTIATES_EXCEPTION_MESSAGE");
        httpStatusMessages.put(INSUFFICIENT_STORAGE_EXCEPTION_MESSAGE,"INSUFFICIENT_STORAGE_EXCEPTION_MESSAGE");
        httpStatusMessages.put(BANDWIDTH_LIMIT_EXCEEDED_EXCEPTION_MESSAGE,"BANDWIDTH_LIMIT_EXCEEDED_EXCEPTION_MESSAGE");
        httpStatusMessages.put(NOT_EXTENDED_EXCEPTION_MESSAGE,"NOT_EXTENDED_EXCEPTION_MESSAGE");
        httpStatusMessages.put(NETWORK_AUTHENTICATION_REQUIRED_EXCEPTION_MESSAGE,"NETWORK_AUTHENTICATION_REQUIRED_EXCEPTION_MESSAGE");
        httpStatusMessages.put(LOOP_DETECTED,"LOOP_DETECTED");
    }

    /**
     * Compiles every pattern again on each call and stops at the first match, so at most one
     * status is set per exception.
     */
    public static void handleException(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter) {
        String message = exception.getMessage();
        if (message == null) {
            return;
        }
        // HashMap iteration order is not defined, so when a message contains two phrases, for
        // example "Bad Gateway, then Service Unavailable", which handler runs is not fixed.
        for (Map.Entry<String,String> statusMsg:httpStatusMessages.entrySet()) {
            Pattern pattern = Pattern.compile(statusMsg.getKey());
            Matcher regExMatcher = pattern.matcher(message);
            // find() matches a substring, so "upstream returned 504 Gateway Time-out" selects
            // GATEWAY_TIMEOUT_EXCEPTION_MESSAGE.
            if (regExMatcher.find()) {
                SetResponse response = SetResponse.valueOf(statusMsg.getValue());
                response.setResponse(msgCtx,exception,statusSetter);
                break;
            }

        }
    }


    /**
     * One constant per map entry; each override chooses the numeric code and text to hand to the
     * setter.
     */
    private enum SetResponse {

        UNAUTHORIZED_EXCEPTION_MESSAGE{
			@Override
			public void setResponse(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter) {
				// Boolean.parseBoolean returns false for null or any text other than "true"
				// ignoring case, so an unset property counts as not retaining the status.
				String retainResponseStatus = (String) BaseUtils.getConfigurationPropertyValue("extended", "retainResponseStatus");
				// The 401 is kept when retaining is configured or when no outbound auth mode is
				// set on the context; in that case the status is set first and then the provider's
				// exception is thrown, so the switch below is never reached.
				if (Boolean.parseBoolean(retainResponseStatus) || msgCtx.getProperty("OUTBOUND_AUTH_MODE") == null) {
					statusSetter.setHttpStatus(msgCtx, Integer.toString(HttpStatus.SC_UNAUTHORIZED),
							HttpStatus.getStatusText(HttpStatus.SC_UNAUTHORIZED));
					throw IExceptionProvider.inst().getException(null, TransportExceptionHandler.class, "0104.0004",
							Integer.valueOf(HttpStatus.SC_UNAUTHORIZED));
				}
				// with an outbound auth mode configured and the response status not retained, 401 is mapped to
				// 500 for outbound authentication
				switch ((AuthMode)msgCtx.getProperty("OUTBOUND_AUTH_MODE")) {
					// Only NEW and DELEGATE_INCOMING turn the 401 into a 500 with the standard
					// status text; any other mode falls to default and this handler sets no status
					// at all.
					case NEW:
					case DELEGATE_INCOMING:
						statusSetter.setHttpStatus(msgCtx, String.valueOf(HttpStatus.SC_INTERNAL_SERVER_ERROR), HttpStatus.getStatusText(HttpStatus.SC_INTERNAL_SERVER_ERROR));
						break;
					default:
				}
			}
		},
        NOT_IMPLEMENTED_EXCEPTION_MESSAGE{
			@Override
			public void setResponse(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter) {
				// Unlike the 401 and 500 paths, this and the later handlers send the matched
				// phrase as the status text rather than HttpStatus.getStatusText.
				statusSetter.setHttpStatus(msgCtx, Integer.toString(HttpStatus.SC_NOT_IMPLEMENTED),
						TransportExceptionHandler.NOT_IMPLEMENTED_EXCEPTION_MESSAGE);
			}
		},
        BAD_GATEWAY_EXCEPTION_MESSAGE{
			@Override
			public void setResponse(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter) {
				statusSetter.setHttpStatus(msgCtx, Integer.toString(HttpStatus.SC_BAD_GATEWAY),
						TransportExceptionHandler.BAD_GATEWAY_EXCEPTION_MESSAGE);
			}
		},
        SERVICE_UNAVAILABLE_EXCEPTION_MESSAGE{
			@Override
			public void setResponse(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter) {
				statusSetter.setHttpStatus(msgCtx, Integer.toString(HttpStatus.SC_SERVICE_UNAVAILABLE),
						TransportExceptionHandler.SERVICE_UNAVAILABLE_EXCEPTION_MESSAGE);
			}
		},
        GATEWAY_TIMEOUT_EXCEPTION_MESSAGE{
			@Override
			public void setResponse(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter) {
				statusSetter.setHttpStatus(msgCtx, Integer.toString(HttpStatus.SC_GATEWAY_TIMEOUT),
						TransportExceptionHandler.GATEWAY_TIMEOUT_EXCEPTION_MESSAGE);
			}
		},
        HTTP_VERSION_NOT_SUPPORTED_EXCEPTION_MESSAGE{
			@Override
			public void setResponse(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter) {
				statusSetter.setHttpStatus(msgCtx, Integer.toString(HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED),
						TransportExceptionHandler.HTTP_VERSION_NOT_SUPPORTED_EXCEPTION_MESSAGE);
			}
		},
        VARIANT_ALSO_NEGOTIATES_EXCEPTION_MESSAGE{
			@Override
			public void setResponse(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter) {
				// Here and in the 509, 510, 511 and 508 handlers the code is written as a literal
				// number rather than taken from HttpStatus.
				statusSetter.setHttpStatus(msgCtx, Integer.toString(506),
						TransportExceptionHandler.VARIANT_ALSO_NEGOTIATES_EXCEPTION_MESSAGE);
			}
		},
        INSUFFICIENT_STORAGE_EXCEPTION_MESSAGE{
			@Override
			public void setResponse(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter) {
				statusSetter.setHttpStatus(msgCtx, Integer.toString(HttpStatus.SC_INSUFFICIENT_STORAGE),
						TransportExceptionHandler.INSUFFICIENT_STORAGE_EXCEPTION_MESSAGE);
			}
		},
        BANDWIDTH_LIMIT_EXCEEDED_EXCEPTION_MESSAGE{
			@Override
			public void setResponse(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter) {
				statusSetter.setHttpStatus(msgCtx, Integer.toString(509),
						TransportExceptionHandler.BANDWIDTH_LIMIT_EXCEEDED_EXCEPTION_MESSAGE);
			}
		},
        NOT_EXTENDED_EXCEPTION_MESSAGE{
			@Override
			public void setResponse(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter) {
				statusSetter.setHttpStatus(msgCtx, Integer.toString(510),
						TransportExceptionHandler.NOT_EXTENDED_EXCEPTION_MESSAGE);
			}
		},
        NETWORK_AUTHENTICATION_REQUIRED_EXCEPTION_MESSAGE{
			@Override
			public void setResponse(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter) {
				statusSetter.setHttpStatus(msgCtx, Integer.toString(511),
						TransportExceptionHandler.NETWORK_AUTHENTICATION_REQUIRED_EXCEPTION_MESSAGE);
			}
		},
        LOOP_DETECTED{
            @Override
            public void setResponse(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter) {
                statusSetter.setHttpStatus(msgCtx, Integer.toString(508),
                        TransportExceptionHandler.LOOP_DETECTED);
            }
        };

        /**
         * Every constant must override this; handleException calls it with the same context,
         * exception and setter it received.
         */
        public abstract void setResponse(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter);
    }

    /**
     * Callback through which the caller applies the chosen status; the code arrives as a decimal
     * string such as "503" together with its text.
     */
    public interface HttpStatusSetter {

        public void setHttpStatus(RestMessageContext msgCtx, String code, String message);
    }

}
