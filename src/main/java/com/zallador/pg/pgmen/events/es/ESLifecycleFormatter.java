/*
 * Turns gateway lifecycle events into ElasticSearch events. format passes only a LifeCycleEvent to
 * makeEvent; anything else is logged and yields null. makeEvent fills the type name, target name,
 * creation time, state and description, using the ESBaseFormatter null-to-empty formatting.
 */
package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.LifeCycleEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * Gateway lifecycle event formatter (DCEvent -&gt; ESEvent)
 * 
 *
 */
public class ESLifecycleFormatter extends ESBaseFormatter {

    /** 
     * Bean name
     */
    public static final String BEAN_NAME = "ESLifecycleFormatter";

    /**
     * Constructor
     */
    protected ESLifecycleFormatter() {
        // Binds this formatter to the ELASTICSEARCH destination type and the Lifecycle event type.
        super(DestinationConfigType.ELASTICSEARCH, EventType.Lifecycle);
    }

    /**
     * Perform format to extract data
     */
    @Override
    public Serializable format(
            DCEvent inEvent,
            DestinationConfig inCfg)throws PgMenException {
        ESEvent esEvent = null;

        if( inEvent instanceof LifeCycleEvent ){
            esEvent = makeEvent((LifeCycleEvent)inEvent);
        }else{
            // The rejected event is logged and no exception is thrown, so the caller receives
            // null.
            LOG_RES.logger().error("0205.0727", LifeCycleEvent.class.getName(), inEvent);
        }
        return esEvent;
    }

    /**
     * Make an ESEvent from a lifecycle event
     * @param lcEvent
     * @return
     */
    private ESEvent makeEvent(LifeCycleEvent lcEvent) {
        // The type name is the formatter's typeName. If setTypeName was never called it is null,
        // and the eventType field below becomes an empty string.
        ESEvent esEvent = new ESEvent(EventType.Lifecycle, getTypeName());

        // Begin with blind copy from lifecycle -> ESEvent
        esEvent.addField("eventType",        formatValueForField(esEvent.getTypeName() ));
        esEvent.addField("targetName",       formatValueForField(PolicyGateway.getInstance().getTargetName()));

        // Without a timestamp, creationDate uses the current time in milliseconds.
        long ts = lcEvent.getTimestamp() == null ?
                System.currentTimeMillis() :
                    lcEvent.getTimestamp().getTimeInMillis();
                esEvent.addField("creationDate",     ts);

                // Create event particulars
                esEvent.addField("eventStatus",      formatValueForField(lcEvent.getLifeCycleState().toString()));
                // A null description is stored as an empty string, never as null.
                esEvent.addField("eventDesc",        formatValueForField(lcEvent.getDescription()));
                return esEvent;
    }
}
