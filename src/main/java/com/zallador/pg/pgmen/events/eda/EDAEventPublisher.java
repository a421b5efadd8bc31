package com.zallador.pg.pgmen.events.eda;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.config.EDAConfig;
import com.zallador.pg.pgmen.policy.config.JdbcConfig;

/**
 * Event Publisher for the MEN -&gt; EDA scenario.
 */
public class EDAEventPublisher {
    /** EDA Config contains default EDA Endpoint */
    private static final EDAConfig EDA_CONFIG = new EDAConfig();
    /** JDBC Config contains default JDBC Endpoint for EDA project */
    private static final JdbcConfig JDBC_CONFIG = new JdbcConfig();
    
    /** init logging facility */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EDAEventPublisher.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);
    
    /**
     * Mediator Message Publish to EDA endpoint based on configuration property
     * @param dcEvent Mediator ContextId Event message
     */
    public static void publishIfAppropriate(DCEvent dcEvent) {
        // Both flags are checked independently, so one event can go to the default EDA endpoint,
        // the JDBC endpoint, both or neither.
        PgMenEdaConfiguration bean = ConfigManager.inst().getEdaConfigurationBean();
        if (bean.is_emitToEDADefEP()) {
            EventPublisher.inst().publish(dcEvent, EDA_CONFIG);
        }
        // This is not an else branch: with both flags set, the same event is published twice, once
        // per endpoint config.
        if (bean.is_emitToSqlEP()) {
            EventPublisher.inst().publish(dcEvent, JDBC_CONFIG);
        }
    }
}
