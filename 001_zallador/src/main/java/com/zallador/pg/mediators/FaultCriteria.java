package com.zallador.pg.mediators;

import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.synapse.MessageContext;

public abstract class FaultCriteria {
    
    /**
     * True when the message matches this criterion. The logger is passed so implementations can
     * trace.
     */
    public abstract boolean isCriteriaSatisified(MessageContext msgCtx, WmJournalLogger log);

}
