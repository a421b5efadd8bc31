/*
 * Abstract base for conditions evaluated against a message context, giving subclasses shared
 * response-processing logging resources.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import org.apache.synapse.MessageContext;

public abstract  class FaultCriteria {
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(FaultCriteria.class, ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);


    /**
     * Subclasses return true when the message meets their condition.
     */
    public abstract boolean isCriteriaSatisified(MessageContext messageContext);
}
