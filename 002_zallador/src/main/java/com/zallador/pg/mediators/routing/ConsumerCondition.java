/*
 * Decides whether a request comes from the client named in the "name" property. It compares that
 * value with the consumer name on the message context, then with the consumer id if the name did
 * not match. Only when both of those properties are empty does it fall back to the Application
 * stored on the context, matching either its ID or its name.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.pg.utils.PGUuidStringGenerator;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * 
 * Class to evaluate client application condition.
 *
 */
public class ConsumerCondition extends AbstractCondition {
    /**
     * Key of the configured value, which may hold a consumer name, a consumer id, or an
     * application ID or name.
     */
    public static final String PROP_NAME = "name";
    public static final String CONSUMER_VARIABLE = "consumer";

    public ConsumerCondition() {
        setName(CONSUMER_VARIABLE);
    }

    @Override
    public boolean evaluate(MessageContext msgCtx) {
        boolean result = false;
        // from context variable
        final String consumerName = (String)msgCtx.getProperty("pg.service.consumer.name");
        // If consumerName from 'pg.service.consumer.name' does not match, compare the consumer id
        String consumerId = (String)msgCtx.getProperty("pg.service.consumer.id");
        // from configuration
        final String propName = getProps().get(PROP_NAME);
        // An empty or missing name skips this test and leaves the result false.
        if(!StringUtils.isEmpty(consumerName)) {
            result = consumerName.equals(propName);
        }

        // The id is tried only after a failed name match: name "a", id "b" and property "b" gives
        // true.
        if(!StringUtils.isEmpty(consumerId) && !result) {
            result = consumerId.equals(propName);
        }

        // Fall back to the Application identified on the message context.
        if(StringUtils.isEmpty(consumerName) && StringUtils.isEmpty(consumerId)) {
            // A context property of another type makes the cast throw; the catch below then logs
            // and the result stays false.
            try {
                Application oAuthAppObj =  (Application) msgCtx.getProperty("gateway.identifiedApplication");
                if( oAuthAppObj == null) {
                    oAuthAppObj = (Application) msgCtx.getProperty("gateway.identifiedApplication");
                }
                if(oAuthAppObj != null && null != propName) { // Propname can be Name or ID of the Application
                    result = (propName.equals(oAuthAppObj.getApplicationID()) || propName.equals(oAuthAppObj.getName()));
                }
            } catch(Exception e) {
                String id = PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx);
                getLogger().debug("0070.0152", id, consumerName, getProps().get(PROP_NAME), result);
            }
        }

        // The outcome and the values compared are logged only at debug level.
        if(getLogger().isDebugEnabled()) {
            String id = PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx);
            getLogger().debug("0070.0152", id, consumerName, getProps().get(PROP_NAME), result);
        }

        return result;
    }
}
