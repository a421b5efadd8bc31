/*
 * Marks a request for result caching when the configured criteria match. It checks the shared
 * criteria object under a lock, then writes a cache key, the payload size limit and the time to
 * live into message context properties. For mashup executions it also tries to fill the response
 * straight from the result cache and flags a hit. The method always returns true, so the flow goes
 * on whether or not caching applies.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.result.ResultCacheManager;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Map;

import org.apache.synapse.MessageContext;

@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA })
public class CacheServiceResultMediator extends NamedAbstractMediator {
    private static final PGLoggingResources LOG_RES     =
                                                   new PGLoggingResources(CacheServiceResultMediator.class, ILoggerProvider.LoggingFacility.MEN_CACHE);
    private static final PGUuidStringGenerator pgUgen   = new PGUuidStringGenerator();
    private static PGLogger                    log      = LOG_RES.logger();

    private int                                maxNoElements;
    // Copied as is into the Max_Payload_size property on every match; it stays 0 unless
    // configured.
    private int                                payloadSizeInKB      = 0;

    // Criteria object shared by all requests through this mediator. mediate locks on it, so it
    // must be set before the first call.
    private CacheCriteriaAny                   anyCriteria          = null;
    // Kept as a string and passed unparsed into the ServiceResultCacheElementTimeToLive property.
    private String                             ttl;
    private String                             virtualServiceName   = "";

    public CacheServiceResultMediator() {
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(CacheServiceResultMediator.class.getSimpleName())) {
            String corrID = PGUuidStringGenerator.getCorrelationIDFromMsgCntx(synCtx);
            tracer.input("anyCriteria", () -> anyCriteria);
            boolean isCriteriaSatisified;
            String criteriaKey;
            // The check and the key lookup run under one lock on the shared criteria, so a
            // concurrent request cannot slip in between the two calls.
            synchronized (anyCriteria) {
                isCriteriaSatisified = anyCriteria.isCriteriaSatisified(synCtx, log);
                criteriaKey = isCriteriaSatisified ? anyCriteria.getKey() : null;
            }
            // When no criteria match, no cache properties are set and the message passes on
            // unchanged.
            if (isCriteriaSatisified) {
                tracer.output("anyCriteria", () -> true);
                String inUrl = (String) MessageContextUtils.getProperty(synCtx, "TransportInURL");

                String httpMethod = "";
                // The method property may hold a MethodType enum, whose name is used, or a plain
                // string.
                if (MessageContextUtils.getProperty(synCtx, "HTTP_METHOD_OBJECT") instanceof MethodType) {
                    httpMethod = ((MethodType) MessageContextUtils.getProperty(synCtx, "HTTP_METHOD_OBJECT")).name();
                } else {
                    httpMethod = (String) MessageContextUtils.getProperty(synCtx, "HTTP_METHOD_OBJECT");
                }

                Map<String, String> headers = HttpUtils.getRequestHeaders(synCtx);
                String acceptHeader = HttpUtils.getHeaderValue(headers, "Accept", "");
                // The key joins the criteria key, URL, method and Accept value with no separator.
                // For example, k1 + /orders + GET + application/json gives
                // k1/ordersGETapplication/json, so the same URL asked for in another media type
                // gets its own entry; a missing Accept adds nothing.
                MessageContextUtils.setProperty(synCtx, "pg.service.result.cache.key", criteriaKey + inUrl + httpMethod + acceptHeader);

                MessageContextUtils.setProperty(synCtx, "Max_Payload_size", getPayloadSizeInKB());
                MessageContextUtils.setProperty(synCtx, "ServiceResultCacheElementTimeToLive", getTtl());
                if (log.isDebugEnabled()) {
                    log.debug("0002.8887", corrID + " For the given request to the virtual service " + getVirtualServiceName()
                            + " one of the cache criteria is honoured and hence caching will be done.");
                }

                // populate response from cache for mashups
                Object property = synCtx.getProperty("mashup.execution");
                // Any non-null mashup.execution value counts, and the context is then treated as a
                // REST context.
                if (property != null) {
                    ResultCacheManager srcMgr = new ResultCacheManager();
                    boolean isResponsePopulated = srcMgr.populateResponseFromCache((RestMessageContext) synCtx);

                    // mashup.src.loaded is set only on a cache hit; on a miss the property is left
                    // as it was.
                    if (isResponsePopulated) {
                        MessageContextUtils.setProperty(synCtx, "mashup.src.loaded", true);
                    }
                }
            }
        }
        return true;
    }

    public String getVirtualServiceName() {
        return virtualServiceName;
    }

    public void setVirtualServiceName(String virtualServiceName) {
        this.virtualServiceName = virtualServiceName;
    }

    public String getTtl() {
        return ttl;
    }

    public void setTtl(String ttl) {
        this.ttl = ttl;
    }

    public int getMaxNoElements() {
        return maxNoElements;
    }

    public void setMaxNoElements(int maxNoElements) {
        this.maxNoElements = maxNoElements;
    }

    public CacheCriteriaAny getAnyCriteria() {
        return anyCriteria;
    }

    public void setAnyCriteria(CacheCriteriaAny anyCriteria) {
        this.anyCriteria = anyCriteria;
    }

    public int getPayloadSizeInKB() {
        return payloadSizeInKB;
    }

    public void setPayloadSizeInKB(int payloadSizeInKB) {
        this.payloadSizeInKB = payloadSizeInKB;
    }
}
