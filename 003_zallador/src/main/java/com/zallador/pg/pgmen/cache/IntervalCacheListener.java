/*
 * Reacts to cache entry events. Deletions and insertions are only traced, and insertions also log
 * an error for a key that is not a String. Updates with a String key are parsed into a
 * PolicyActionKey and turned into a processor task chosen by policy type, which is handed to
 * EventPublisher.publishAsync. Each callback catches every Throwable, so no exception reaches the
 * caller; a PgMenException is dropped without further logging.
 */
package com.zallador.pg.pgmen.cache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.processors.AggregatedMonitorProcessor;
import com.zallador.pg.pgmen.processors.ReportProcessor;
import com.zallador.pg.pgmen.util.PolicyActionKey;

public class IntervalCacheListener implements EntryListenerCallOut {
	
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(IntervalCacheListener.class,
	    ILoggerProvider.LoggingFacility.MEN_INTERVAL_MGR);

    protected final ClassLoader CLASS_LOADER = IntervalCacheListener.LOG_RES.loader();

    protected String getBundleName() {
      return LOG_RES.bundleName();
    }

    @Override
   public void elementDeleted(Object inKey, Object inOldValue) {
	try {
	    if(LOG_RES.logger().isTraceEnabled()) {
	        LOG_RES.logger().trace("0204.0017", new Object[]{ inKey });
	    }
	}
	catch(PgMenException pgme) {
	    // already logged
	}
	catch(Throwable t) {
	    LOG_RES.logger().error("0204.0010", new Object[]{ "entryDeleted", t.getMessage() }, t);
	}
    }
    
    @Override
   public void elementInserted(Object inKey, Object inNewValue) {
	try {
	    if(LOG_RES.logger().isTraceEnabled()) {
	        LOG_RES.logger().trace("0204.0018", new Object[]{ inKey, inNewValue });
	    }
	    // A non-String key is only logged; the method still returns normally.
	    if(!(inKey instanceof String)) {
	        LOG_RES.logger().error("0204.0009", new Object[]{ inKey.getClass().getName(),
	        	inKey.toString() });
	    }
	}
	catch(PgMenException pgme) {
	    // already logged
	}
	catch(Throwable t) {
	    LOG_RES.logger().error("0204.0010", new Object[]{ "entryInserted", t.getMessage() }, t);
	}
    }
    
    @Override
   public void elementUpdated(Object inKey, Object inNewValue) {
	try {
	    // Only String keys can be parsed into a PolicyActionKey; any other key is logged and
	    // ignored.
	    if(inKey instanceof String) {
	        PolicyActionKey actionKey = new PolicyActionKey((String)inKey);
	        processPolicyAction(actionKey);
	    }
	    else {
	        LOG_RES.logger().error("0204.0009", new Object[]{ inKey.getClass().getName() });
	    }
	}
	catch(PgMenException pgme) {
	    // already logged
	}
	catch(Throwable t) {
	    LOG_RES.logger().error("0204.0010", new Object[]{ "entryUpdated", t.getMessage() }, t);
	}
    }

    /**
     * PerformanceData yields a ReportProcessor; MonitorAlert or SlaAlert yields an
     * AggregatedMonitorProcessor; any other type is logged as an error and nothing is published.
     */
    void processPolicyAction(PolicyActionKey inKey) throws Exception {
        EventPublisher inst = EventPublisher.inst();
        if(inKey.getType() == PolicyType.PerformanceData) {
            ReportProcessor reportingTask = new ReportProcessor(inKey);
            inst.publishAsync(reportingTask);
        }
        else if((inKey.getType() == PolicyType.MonitorAlert) ||
                inKey.getType() == PolicyType.SlaAlert) {
            AggregatedMonitorProcessor monitorTask = new AggregatedMonitorProcessor(inKey);
            inst.publishAsync(monitorTask);
        }
        else {
            LOG_RES.logger().error("0204.0011", new Object[]{ inKey }); 
        }
    }

}
