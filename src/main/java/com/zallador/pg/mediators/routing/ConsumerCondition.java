/*
 * Matches when the consumer name stored on the message under "pg.service.consumer.name" equals,
 * case-sensitively, the "name" property configured on this condition; a missing or empty consumer
 * name never matches.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.pgmen.util.PGUuidStringGenerator;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class ConsumerCondition extends AbstractCondition {

    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    public static final String CONSUMER_VARIABLE = "consumer";
    public static final String PROP_NAME = "name";

    public ConsumerCondition() {

        setName(CONSUMER_VARIABLE);
    }

    @Override
    public boolean evaluate(MessageContext msgCtx) {
        boolean result = false;

        // The property is cast directly, so a non-String value throws ClassCastException.
        String consumerName = (String)msgCtx.getProperty("pg.service.consumer.name");
        
        if (! StringUtils.isEmpty(consumerName)) {
            // If no "name" property is configured, equals(null) gives false.
            result = consumerName.equals(getProps().get(PROP_NAME));
        }

        if (getLogger().isDebugEnabled()) {
            String id = pgUgen.getCorrelationIDFromMsgCntx(msgCtx);
            getLogger().debug("0070.0152", new Object[] { id, consumerName , getProps().get(PROP_NAME), result });
        }
        
        return result;
    }

}
