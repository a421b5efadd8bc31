/*
 * Enforces per-API request limits for WebSocket messages; other messages go through
 * AbstractListMediator's own mediation. For a WebSocket message it reads the policy action IDs
 * cached for the service's API and loads each action. It takes the action's limit and consumer IDs
 * and checks the identified application's count in ThrottlingCountCacheUtil. A request within the
 * limit increments the count. A request over it sets status 429 and throws
 * PolicyViolationException, which stops the loop.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.cache.APIGatewayCaches;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICacheList;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.mediators.utils.ThrottlingCountCacheUtil;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.zallador.pg.pgmen.policy.ConsumerType;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.websocket.WebSocketMessageContext;

import java.util.List;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

/**
 * ThrottleMediator checks if throttling is allowed corresponding to the current request.
 * For web socket messages every throttling policy action cached for the API is checked against the request count.
 */
public class ThrottleMediator extends AbstractListMediator
{

    /**
     * Parameter IDs looked up among the policy action parameters: the throttle rule group, the
     * consumers it applies to, and the limit value inside the rule.
     */
    private static final String STR_THROTTLE_RULE = "throttleRule";
    private static final String STR_CONSUMER_IDS = "consumerIds";
    /**
     * Consumer ID meaning all consumers; its count is kept under this name in place of an
     * application ID.
     */
    private static final String STR_ANYCONSUMER = ConsumerType.ALL_CONSUMER.getName();
    private static final String STR_VALUE = "value";

    @Override
    public boolean mediate(MessageContext synCtx)
    {
        try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(ThrottleMediator.class.getSimpleName()))
        {
            if(synCtx instanceof WebSocketMessageContext)
            {
                // throttle against every policy action cached for the service
                Service service = (Service)synCtx.getProperty("service");
                ICacheList<String, String> cache = CacheManager
                        .getCacheList(CacheType.THROTTLING_POLICIES, APIGatewayCaches.ListPolicyActionCache.class);
                List<String> list = cache.get(service.getApiId());
                // Actions are checked in list order and each passing check increments its counter
                // at once, so a rejection by a later action leaves earlier increments in place.
                for(String policyActionId : list)
                {
                    PolicyAction policyAction = (PolicyAction)PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.POLICY_ACTIONS).getEntity(policyActionId);
                    throttleRequest(synCtx, policyAction, service.getApiId());
                }
                return true;
            }
            return super.mediate(synCtx);
        }
    }

    private void throttleRequest(MessageContext synCtx, PolicyAction policyAction, String apiId)
    {
        List<PolicyActionParameter> parameters = policyAction.getParameters();
        List<PolicyActionParameter> ruleParams = ConvertorHelper.getAllPolicyParametersByID(STR_THROTTLE_RULE, parameters);

        Application app = (Application)synCtx.getProperty("gateway.identifiedApplication");

        // Only the first throttle rule's first value is used as the limit, parsed as an int; a
        // non-numeric value makes parseInt throw NumberFormatException.
        List<String> limitValue = ConvertorHelper.getPolicyParameterValue(STR_VALUE, ruleParams.get(0).getParameters());
        List<String> consumerIds  = ConvertorHelper.getPolicyParameterValue(STR_CONSUMER_IDS, parameters);
        validateRequestCount(synCtx, apiId, app, consumerIds, Integer.parseInt(limitValue.get(0)));
    }

    private void validateRequestCount(MessageContext synCtx, String apiId, Application app, List<String> consumerIds, int limitValue)
    {
        // Without an identified application nothing is counted or rejected for this action.
        if(app == null)
        {
            return;
        }
        String appId = app.getApplicationID();
        // Both checks can apply: an application listed by ID and also covered by the all-consumers
        // entry is counted in two separate counters, and either can reject.
        if(consumerIds.contains(appId))
        {
            validateCount(synCtx, limitValue, apiId, appId);
        }
        if(consumerIds.contains(STR_ANYCONSUMER))
        {
            validateCount(synCtx, limitValue, apiId, STR_ANYCONSUMER);
        }
    }

    private void validateCount(MessageContext synCtx, int limitValue, String apiId, String appId)
    {
        Integer count = ThrottlingCountCacheUtil.getCount(apiId, appId);
        // Allowed when the count including this request stays within the limit. With limit 5,
        // count 4 gives 5 <= 5 and the count becomes 5, while count 5 gives 6 > 5 and a 429.
        if(count + 1 <= limitValue)
        {
            ThrottlingCountCacheUtil.addCount(apiId, appId);
            return;
        }
        MessageContextUtils.setProperty(synCtx, "pg.enforce.statusCode", "429");
        HttpUtils.setErrorCode(synCtx, 429);
        PolicyViolationException pve = new PolicyViolationException(ThrottleMediator.class, "0201.0054", "429");
        throw pve;
    }

}
