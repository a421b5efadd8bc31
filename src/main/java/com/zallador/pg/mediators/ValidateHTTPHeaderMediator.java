/*
 * Checks request or response headers against configured regular expressions per header name, and
 * combines the per-header results with AND or OR. mediate picks the header map that fits the
 * message direction. When the resolve-variables property is set, it also prepares variable
 * resolution in the patterns, then hands off to the AND or OR routine. A header value is split on
 * commas, and every piece must fully match at least one pattern for the header to pass. Header
 * names are compared ignoring case.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class ValidateHTTPHeaderMediator extends NamedAbstractMediator {
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().
            getLoggingProvider().getLoggingResources(ValidateHTTPHeaderMediator.class,
            ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);

    private static final ILogger logger = LOG_RES.logger();

    public static final String AND = "AND";
    public static final String OR = "OR";

    public static final String VALIDATE_HTTP_HEADERS_RESOLVE = "validateHTTPHeaders.resolveVariables";

    /**
     * Only the exact, case-sensitive string "AND" selects AND; any other value, including null,
     * selects OR.
     */
    private final String logicalConnector;
    /**
     * Maps a header name to its patterns. A null or empty list means "present is enough" under AND
     * and "never satisfies" under OR.
     */
    private final HashMap<String, List<String>> headerValues;

    public ValidateHTTPHeaderMediator(String logicalConnector, HashMap<String, List<String>> headerValues) {
        this.logicalConnector = logicalConnector;
        this.headerValues = headerValues;
    }

    @Override
    public boolean mediate(MessageContext messageContext) {

        try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(ValidateHTTPHeaderMediator.class.getSimpleName())) {
            logger.debugString(() -> "Validate HTTP header policy started");

            Map<String, String> headersMap = messageContext.isResponse() ? RuntimeHttpUtils.getResponseHeaders(messageContext) : RuntimeHttpUtils.getRequestHeaders(messageContext);
            // When this property is present it must be a Boolean. Variables are then built even if
            // the flag is false, although they are used only when it is true.
            Object resolveVariablesObj = messageContext.getProperty(VALIDATE_HTTP_HEADERS_RESOLVE);

            boolean resolveVariables = false;
            Variables variables = null;

            if (resolveVariablesObj != null) {
                variables = VariableFactory.createVariables(messageContext);
                resolveVariables = ((Boolean) resolveVariablesObj).booleanValue();
            }

            logger.traceString(() -> "Incoming header map: " + headersMap);
            logger.traceString(() -> "Header check values map: " + getHeaderValues());
            logger.traceString(() -> "Header check logical connector: " + logicalConnector);

            boolean mediationResult;
            if (AND.equals(getLogicalConnector())) {
                mediationResult = mediateANDCondition(headersMap, resolveVariables, variables);
            } else {
                mediationResult = mediateORCondition(headersMap, resolveVariables, variables);
            }

            logger.debugString(() -> "Validate HTTP header policy finished");
            return mediationResult;
        }

    }

    /**
     * Returns true for the first configured header that is present, has patterns and passes every
     * value piece. An empty configuration gives false.
     */
    private boolean mediateORCondition(Map<String, String> headersMap, boolean resolveVariables, Variables variables) {
        for (Map.Entry<String, List<String>> entry : getHeaderValues().entrySet()) {
            String headerCheckName = entry.getKey();

            // When several header names differ only in case, the one chosen depends on the key
            // set's iteration order.
            String header = headersMap.keySet().parallelStream()
                    .filter(headerName -> headerName.equalsIgnoreCase(headerCheckName))
                    .findFirst().orElse(null);
            if (CollectionUtils.neitherNullNorEmpty(header)) {
                List<String> headerCheckValueList = entry.getValue();

                String headerValueFromCtx = headersMap.get(header);
                List<String> headerListFromCtx = getHeaderList(headerValueFromCtx);

                if (headerCheckValueList != null && !headerCheckValueList.isEmpty() && !headerListFromCtx.isEmpty()) {
                    if (checkEquals(headerCheckValueList, headerListFromCtx, resolveVariables, variables)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Every configured header must be present. Headers that have patterns must also pass every
     * value piece. The first failure returns false. With an empty configuration the loop never
     * runs and validated stays false, so the result is false.
     */
    private boolean mediateANDCondition(Map<String, String> headersMap, boolean resolveVariables, Variables variables) {
        boolean validated = false;
        for (Map.Entry<String, List<String>> entry : getHeaderValues().entrySet()) {
            validated = false;
            String headerCheckName = entry.getKey();
            List<String> headerCheckValueList = entry.getValue();

            String header = headersMap.keySet().parallelStream()
                    .filter(headerName -> headerName.equalsIgnoreCase(headerCheckName))
                    .findFirst().orElse(null);
            if (!CollectionUtils.neitherNullNorEmpty(header)) {
                return false;
            }
            if (headerCheckValueList != null && !headerCheckValueList.isEmpty()) {
                String headerValueFromCtx = headersMap.get(header);
                List<String> headerList = getHeaderList(headerValueFromCtx);
                // A value made only of commas, such as ",", splits to an empty list, and that
                // fails the header.
                if (headerList.isEmpty()) {
                    return false;
                }
                if (checkEquals(headerCheckValueList, headerList, resolveVariables, variables)) {
                    validated = true;
                }
                if (!validated) {
                    return false;
                }
            } else {
                validated = true;
            }
        }
        return validated;
    }

    /**
     * A null value becomes a single empty string, so it passes only an empty pattern or one that
     * matches "". The pieces are not trimmed: "gzip, deflate" gives " deflate", which the pattern
     * "deflate" does not fully match. Trailing empty pieces are dropped, so "a," gives just "a".
     */
    private List<String> getHeaderList(String headersString) {
        if (headersString == null) {
            return Collections.singletonList("");
        }
        String[] values = headersString.split(",");
        return Arrays.asList(values);
    }

    /**
     * A header passes only if every one of its value pieces is accepted.
     */
    private boolean checkEquals(List<String> regexList, List<String> headerValues, boolean resolveVariables, Variables variables) {
        for (String headerValue : headerValues) {
            if (!isValidHeaderValue(headerValue, regexList, resolveVariables, variables)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Patterns are tried in order. An empty pattern accepts any value. String.matches requires a
     * full match. When resolving is on, each pattern is first passed through
     * Variables.resolveVariable.
     */
    private boolean isValidHeaderValue(String headerValue, List<String> regexList, boolean resolveVariables, Variables variables) {
        for (String regex : regexList) {
            if (StringUtils.isEmpty(regex)) {
                return true;
            }
            if(resolveVariables) {
                if (headerValue.matches(variables.resolveVariable(regex))) {
                    return true;
                }
            } else if (headerValue.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    public String getLogicalConnector() {
        return logicalConnector;
    }

    /**
     * Returned directly, so changes made by a caller affect later evaluations.
     */
    public HashMap<String, List<String>> getHeaderValues() {
        return headerValues;
    }
}
