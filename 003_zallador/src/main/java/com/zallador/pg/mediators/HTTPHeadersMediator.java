package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;

import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * HTTP headers mediators sets up additional HTTP header which must be added on outbound HTTP/HTTPS requests.
 *
 */
@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA })
public class HTTPHeadersMediator extends AbstractMediator {
    // Configured headers replace same-named request headers; they are never added beside them.
    private static final PGLoggingResources LOG_RES       =
                                                    new PGLoggingResources(HTTPHeadersMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
    private static final PGLogger           logger        = LOG_RES.logger();

    private Map<String, String>             newHdrs;

    private boolean                         resolveVariables;

    @Override
    public boolean mediate(MessageContext synCtx) {
        if (logger.isTraceEnabled()) {
            String serviceName = MessageContextUtils.getServiceName(synCtx);
            logger.traceString("Setting up Custom HTTP Headers (outbound) for the service: " + serviceName);
        }
        // With no configured headers the request passes through untouched and nothing is traced.
        if (newHdrs == null || newHdrs.isEmpty()) {
            return true;
        }

        // trace the current request headers before they are changed
        Map<String, String> headers = HttpUtils.getRequestHeaders(synCtx);
        // Trace input is taken before any header is changed below.
        Map<String, String> headersInput = HttpUtils.maskUnNecessaryTransportHeadersForSIE(headers);
        ((GatewayTracer) GatewayTracer.instance.get()).input("headers", () -> headersInput);

        // resolve variables and add to HTTP headers before any new HTTP Header values to be applied.
        if (resolveVariables) {

            Variables variables = VariableFactory.createVariables(synCtx);
            for (Map.Entry<String, String> entry : newHdrs.entrySet()) {
                String header = entry.getKey();
                String value = entry.getValue();

                // The existing header is removed first so the configured value replaces it and no
                // duplicate is left.
                HttpUtils.removeHeader(headers, header);

                // Only the value is resolved against variables; the header name is used as
                // configured.
                headers.put(header, variables.resolveVariable(value));
            }

            Map<String, String> headersOutput = HttpUtils.maskUnNecessaryTransportHeadersForSIE(headers);
            ((GatewayTracer) GatewayTracer.instance.get()).output("headers", () -> headersOutput);

            // This return skips the as-is branch below.
            return true;
        }

        // otherwise set headers to be added as is.

        // iterate through all the headers to be applied and remove it to ensure that there is no DUPLICATE HTTP header but ONLY
        // CHANGED/CONFIGURED/OVERWRITTEN

        for (String header : newHdrs.keySet()) {
            HttpUtils.removeHeader(headers, header);
        }

        // add all new http headers from the configuration
        headers.putAll(newHdrs);

        Map<String, String> headersOutput = HttpUtils.maskUnNecessaryTransportHeadersForSIE(headers);
        ((GatewayTracer) GatewayTracer.instance.get()).output("headers", () -> headersOutput);

        return true;
    }

    // Stored by reference; null or an empty map turns the mediator into a no-op.
    public void setNewHttpHeaders(Map<String, String> headers) {
        newHdrs = headers;
    }

    public void setResolveVariables(boolean resolveVariables) {
        this.resolveVariables = resolveVariables;
    }
}
