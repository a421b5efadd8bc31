package com.zallador.pg.mediators;

import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import org.apache.synapse.MessageContext;

public abstract class FaultCriteria {
    
    /**
     * True when the message matches this criterion. The logger is passed so implementations can
     * trace.
     */
    public abstract boolean isCriteriaSatisified(MessageContext msgCtx, WmJournalLogger log);

    /**
     * Logging resources of the criteria written for the lineage-B model (moved over from its copy).
     */
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(FaultCriteria.class, ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);

}
