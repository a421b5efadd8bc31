package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.config.ESConfig;

/**
 * Publisher for ElasticSearch events.
 * 
 */
public class ESEventPublisher {

    /**
     * One config instance is shared by every publish call.
     */
    private static final ESConfig ES_CONFIG = new ESConfig();

    /**
     * Resources object supporting all logging needs
     */
    protected static final PGLoggingResources LOG_RES =
        new PGLoggingResources(ESEventPublisher.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);
    
    /**
     * Publish the event if appropriate
     * @param dcEvent
     */
    public static void publishIfAppropriate(DCEvent dcEvent) {
        // Whether and where the event goes is decided by EventPublisher for the ES destination.
        EventPublisher.inst().publish(dcEvent, ES_CONFIG);
    }


}
