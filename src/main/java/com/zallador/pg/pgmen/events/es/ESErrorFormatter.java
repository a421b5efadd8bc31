/*
 * Turns gateway error events into ElasticSearch events. format passes only an ErrorEvent to
 * makeEvent, which fills a new ESEvent field by field with the ESBaseFormatter helpers. The
 * ESEvent's type name is this formatter's typeName, which stays null until setTypeName is called.
 */
package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.ErrorEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;

/**
 * ElasticSearch error event formatter (DCEvent -&gt; ESEvent)
 * 
 */
public class ESErrorFormatter extends ESBaseFormatter {

    /** 
     * Bean name
     */
    public static final String BEAN_NAME = "ESErrorFormatter";

    /**
     * Constructor
     */
    protected ESErrorFormatter() {
        // Binds this formatter to the ELASTICSEARCH destination type and the Error event type.
        super(DestinationConfigType.ELASTICSEARCH, EventType.Error);

    }

    /**
     * Perform format to extract data
     */
    @Override
    public Serializable format(
            DCEvent inEvent,
            DestinationConfig inCfg)throws PgMenException {
        ESEvent esEvent = null;

        if( inEvent instanceof ErrorEvent ){
            esEvent = makeEvent((ErrorEvent)inEvent);
        }else{
            // Any other event kind is logged with the expected class name and the rejected event.
            // No exception is thrown, so the caller gets null.
            LOG_RES.logger().error("0205.0727", ErrorEvent.class.getName(), inEvent);
        }
        return esEvent;
    }

    /**
     * Make an ESEvent from an error event
     * @param errEvent - the error event to transform
     * @return The transformed ESEvent
     */
    private ESEvent makeEvent(ErrorEvent errEvent) {
        ESEvent esEvent = new ESEvent(EventType.Error, getTypeName());

        // Begin with blind copy from error -> ESEvent
        esEvent.addField("eventType",        formatValueForField(esEvent.getTypeName() ));
        // The eventType field above holds the formatter's type name, not the EventType enum; a
        // null type name becomes an empty string.
        esEvent.addField("targetName",       formatValueForField(PolicyGateway.getInstance().getTargetName()));

        // A missing timestamp falls back to the current time, so creationDate is always filled in
        // epoch milliseconds.
        long ts = errEvent.getTimestamp() == null ?
                System.currentTimeMillis()  :
                    errEvent.getTimestamp().getTimeInMillis();

                esEvent.addField("creationDate",     ts);

                // Create event particulars
                esEvent.addField("apiId",            CollectionUtils.removeUddiPrefix(formatValueForField(errEvent.getServiceKey()     )));
                esEvent.addField("apiName",          formatValueForField(errEvent.getServiceName()    ));
                esEvent.addField("apiVersion",       formatValueForField(errEvent.getServiceVersion() ));
                esEvent.addField("operationName",    formatValueForField(errEvent.getOperationName()  ));
                // formatConsumer runs first. A null name stays null and then becomes "", an empty
                // name becomes "unknown", and other names are trimmed: " app " gives "app", while
                // "  " trims to "" and stays "".
                esEvent.addField("consumerName",     formatValueForField(formatConsumer(errEvent.getConsumerName()) ));
                esEvent.addField("consumerIp",       formatValueForField(errEvent.getConsumerIP()     ));
                esEvent.addField("sessionId",        formatValueForField(errEvent.getSessionId()      ));
                esEvent.addField("errorDesc",        formatValueForField(errEvent.getDescription()    ));
                // The lookup uses the untrimmed name. When no consumer matches, getConsumerId
                // returns "" and the field is empty.
                esEvent.addField("consumerId",       formatValueForField(getConsumerId(errEvent.getConsumerName())));

                return esEvent;
    }
}
