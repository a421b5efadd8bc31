/*
 * Caps the number of in-flight requests per API, with a separate cap for callback requests.
 * mediate builds a counter key from the API id, prefixed with "callback:" for callbacks, and
 * compares the in-flight count from the statistics bean with the matching limit. It then either
 * increments the count or rejects. A rejection sets a status code (configured or 503), an optional
 * status message and an optional Retry-After header on the context, then throws a policy
 * violation. The "bulkhead.count.incremented" property records which outcome happened.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.BaseUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;

@SupportedServiceTypes({
        ServiceType.SOAP,
        ServiceType.REST,
        ServiceType.ODATA,
        ServiceType.GRAPHQL})
public class EnableBulkheadPolicy
        extends NamedAbstractMediator {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(EnableBulkheadPolicy.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);

    // Limits and the Retry-After value are nullable; a null limit disables the check for that kind
    // of request.
    private Long maxConcurrentRequest;
    private Long maxConcurrentCallbacks;
    private Long retryAfterHeader;
    // Statistics bean holding the in-flight counts, looked up once per instance at construction.
    IStatistics iStatistics = (IStatistics) ConfigProvider.getInstance().getBeanProvider().getBean("iStatistics");

    @Override
    public boolean mediate(MessageContext synCtx) {
        // Locking this instance makes reading and incrementing the count one step, so two messages
        // through this mediator cannot both pass when the count is one below the limit.
        synchronized (this) {
            LOG_RES.logger().debugString(() -> "Bulkhead policy validation started");
            boolean isCallback;
            String serviceName;
            // Callback requests are counted separately and limited by maxConcurrentCallbacks
            if (synCtx.getProperty("isCallbackRequest") != null && (boolean) synCtx.getProperty("isCallbackRequest")) {
                isCallback = true;
                serviceName = "callback:" + ((GatewayMessageContext) synCtx).getService().getApiId();
            } else {
                isCallback = false;
                serviceName = ((GatewayMessageContext) synCtx).getService().getApiId();
            }

            // Because && binds tighter than ||, this returns true only when the limit for this
            // message's kind is null; no context property is set in that case.
            if (isCallback && maxConcurrentCallbacks == null || !isCallback && maxConcurrentRequest == null) {
                return true;
            }
            long count = iStatistics.getInFlightServiceCount(serviceName);
            Long maxCount = isCallback ? maxConcurrentCallbacks : maxConcurrentRequest;
            // With a limit of 5, a count of 5 rejects, while a count of 4 is incremented to 5 and
            // passes.
            if (count >= maxCount) {
                synCtx.setProperty("bulkhead.count.incremented", false);
                Integer statusCode = getCustomStatusCode();
                if (statusCode == null) {
                    statusCode = 503;
                }
                synCtx.setProperty("pg.enforce.statusCode", statusCode);
                String statusMessage = getCustomStatusMessage();
                if (statusMessage != null && !statusMessage.isEmpty()) {
                    synCtx.setProperty("enforce.statusMessage", statusMessage);
                }
                addRetryHeader(synCtx);
                LOG_RES.logger().errorString(
                        () -> "Bulkhead Maximum limit : " + maxCount
                                + " reached. Rejecting the request for API id: "
                                + serviceName + " ,isCallback " + isCallback);
                throw getPolicyViolationException(synCtx, this.getClass(), "0101.0199");

            } else {
                LOG_RES.logger().traceString(() -> "ServiceName " + serviceName
                        + "; Bulkhead Current value: " + count + "; Maximum limit: " + maxCount
                );
                LOG_RES.logger().debugString(
                        () -> "Incrementing inflight count for API " + serviceName);
                iStatistics.addInFlightServiceCount(serviceName);
                synCtx.setProperty("bulkhead.count.incremented", true);
            }
            return true;
        }
    }

    // Adds Retry-After, for example "30" for a value of 30, to the response transport headers. If
    // the map is absent it is created and stored on the context, so later steps see the same
    // instance.
    private void addRetryHeader(MessageContext synCtx) {
        if (retryAfterHeader != null) {
            Map httpHdrs =
                    (Map) synCtx.getProperty(
                            "RESPONSE_TRANSPORT_HEADERS");

            if (httpHdrs == null) {
                httpHdrs = new HashMap<>();
                synCtx.setProperty(
                        "RESPONSE_TRANSPORT_HEADERS",
                        httpHdrs);
            }
            httpHdrs.put("Retry-After", retryAfterHeader.toString());
        }
    }

    // A missing, empty or non-numeric setting yields null, which the caller replaces with 503; a
    // parse failure is only logged at debug level.
    private static Integer getCustomStatusCode() {
        try {
            String statuscode = (String) BaseUtils.getConfigurationPropertyValue("extended", "pg.bulkhead.statusCode");
            if (statuscode == null || statuscode.isEmpty()) {
                return null;
            }
            return Integer.parseInt(statuscode);
        } catch (NumberFormatException e) {
            LOG_RES.logger().debugString(() -> "Incorrect configuration for Extended setting pg.bulkhead.statusCode. Error Message: " + e.getMessage());
            return null;
        }
    }

    private static String getCustomStatusMessage() {
        return (String) BaseUtils.getConfigurationPropertyValue("extended", "pg.bulkhead.statusMessage");
    }

    public Long getMaxConcurrentRequest() {
        return maxConcurrentRequest;
    }

    public void setMaxConcurrentRequest(Long maxConcurrentRequest) {
        this.maxConcurrentRequest = maxConcurrentRequest;
    }

    public Long getMaxConcurrentCallbacks() {
        return maxConcurrentCallbacks;
    }

    public void setMaxConcurrentCallbacks(Long maxConcurrentCallbacks) {
        this.maxConcurrentCallbacks = maxConcurrentCallbacks;
    }

    public Long getRetryAfterHeader() {
        return retryAfterHeader;
    }

    public void setRetryAfterHeader(Long retryAfterHeader) {
        this.retryAfterHeader = retryAfterHeader;
    }
}
