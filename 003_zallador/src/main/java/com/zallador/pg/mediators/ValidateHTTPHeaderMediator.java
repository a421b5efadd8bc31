/*
 * Decides whether a request's HTTP headers satisfy a configured set of header checks, where each
 * check is a header name mapped to a list of regular expressions. mediate reads the request
 * headers through HttpUtils and passes them to an AND or an OR evaluation. Both evaluations split
 * each header value on commas and require every piece to fully match at least one expression in
 * that header's list.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.HttpUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * Validates the HTTP header by checking if the header exists in the request message or not.
 *
 *
 */
public class ValidateHTTPHeaderMediator extends NamedAbstractMediator
{
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ValidateHTTPHeaderMediator.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
    private static final PGLogger logger = LOG_RES.logger();
    
    public static final String AND = "AND";
    public static final String OR = "OR";

    private final String logicalConnector;
    private final HashMap<String, List<String>> headerValues;

    public ValidateHTTPHeaderMediator(String logicalConnector, HashMap<String, List<String>> headerValues)
    {
        this.logicalConnector = logicalConnector;
        this.headerValues = headerValues;
    }

    @Override
    public boolean mediate(MessageContext messageContext)
    {
    	logger.debugString(() -> "Validate HTTP header policy started");
    	boolean mediationResult;
        Map<String, String> headersMap = HttpUtils.getHeaders(messageContext);
        logger.traceString(() -> "Incoming header map: " + headersMap);
        logger.traceString(() -> "Header check values map: " + getHeaderValues());
        logger.traceString(() -> "Header check logical connector: " + logicalConnector);

        // The comparison is exact and case-sensitive, so "and", null or any other value selects
        // the OR path.
        if (AND.equals(getLogicalConnector()))
        {
            // All conditions must be valid
            mediationResult = mediateANDCondition(headersMap);
        }
        else
        {
            // OR conditional is validated successfully if first successful condition is found
            mediationResult = mediateORCondition(headersMap);
        }
        logger.debugString(() -> "Validate HTTP header policy finished");
        return mediationResult;
    }

    /**
     * Returns true at the first header that is present and passes checkEquals. Headers absent from
     * the request, and checks with a null or empty expression list, are skipped rather than
     * counted as matches, so an empty check map yields false.
     */
    private boolean mediateORCondition(Map<String, String> headersMap)
    {
        for (Map.Entry<String, List<String>> entry : getHeaderValues().entrySet())
        {
            String headerCheckName = entry.getKey();
            if (!headersMap.containsKey(headerCheckName))
            {
                continue;
            }

            List<String> headerCheckValueList = entry.getValue();
            String headerValueFromCtx = headersMap.get(headerCheckName);
            List<String> headerListFromCtx = getHeaderList(headerValueFromCtx);

            if (headerCheckValueList != null && !headerCheckValueList.isEmpty() && !headerListFromCtx.isEmpty())
            {
                if (checkEquals(headerCheckValueList, headerListFromCtx))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false as soon as a configured header is missing from the request. A null or empty
     * expression list accepts any value of a present header. Because validated starts false, an
     * empty check map also yields false.
     */
    private boolean mediateANDCondition(Map<String, String> headersMap)
    {
        boolean validated = false;
        for (Map.Entry<String, List<String>> entry : getHeaderValues().entrySet())
        {
            validated = false;
            String headerCheckName = entry.getKey();
            List<String> headerCheckValueList = entry.getValue();

            if (!headersMap.containsKey(headerCheckName))
            {
                return false;
            }

            if (headerCheckValueList != null && !headerCheckValueList.isEmpty()) // if empty validator, all condition will be valid
            {
                String headerValueFromCtx = headersMap.get(headerCheckName);
                List<String> headerList = getHeaderList(headerValueFromCtx);
                if (!headerList.isEmpty())
                {
                    if (checkEquals(headerCheckValueList, headerList))
                    {
                        validated = true;
                    }
                    if (!validated)
                    {
                        // Leaving the loop here returns the false just recorded, so later headers
                        // are not examined.
                        break;
                    }
                }
                else
                {
                    return false;
                }
            }
            else
            {
                validated = true;
            }
        }
        return validated;
    }

    /**
     * A null value becomes a single empty string. Pieces are not trimmed: "a, b" yields "a" and "
     * b", so expressions must allow for the leading space. String.split drops trailing empty
     * pieces, so "," yields an empty list, which the callers reject.
     */
    private List<String> getHeaderList(String headersString)
    {
        if (headersString == null)
        {
            return Collections.singletonList("");
        }
        final String[] values = headersString.split(",");
        return Arrays.asList(values);
    }

    /**
     * Despite the name, this is regex matching: with expressions ["application/.*"] and value
     * "application/json,text/plain", the piece "text/plain" matches nothing and the result is
     * false.
     */
    private boolean checkEquals(List<String> regexList, List<String> headerValues)
    {
        for (String headerValue : headerValues)
        {
            if (!isValidHeaderValue(headerValue, regexList))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * String.matches must match the whole piece, not a substring. A null or empty expression
     * accepts any value, while an empty expression list accepts none.
     */
    private boolean isValidHeaderValue(String headerValue, List<String> regexList)
    {
        for (String regex : regexList)
        {
            if (StringUtils.isEmpty(regex) || headerValue.matches(regex))
            {
                return true;
            }
        }
        return false;
    }

    public String getLogicalConnector()
    {
        return logicalConnector;
    }

    public HashMap<String, List<String>> getHeaderValues()
    {
        return headerValues;
    }
}
