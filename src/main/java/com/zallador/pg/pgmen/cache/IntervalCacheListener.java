package com.zallador.pg.pgmen.cache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.processors.AggregatedMonitorProcessor;
import com.zallador.pg.pgmen.processors.ReportProcessor;
import com.zallador.pg.pgmen.util.PolicyActionKey;

/**
 * Entry listener implementation for the interval data distributed map.
 * 
 *
 */
public class IntervalCacheListener implements EntryListenerCallOut
{
    /** The module's standard log init */
    protected static final PGLoggingResources LOG_RES =
            new PGLoggingResources(IntervalCacheListener.class, PGLoggingResources.LoggingFacility.MEN_INTERVAL_MGR);

    /**
     * The bundle name for the error resources. Extracted to reduce string literal usage and code
     * maintenance
     */
    protected final String                    BUNDLE_NAME     = LOG_RES.bundleName();

    /** The class loader for resource retrieval */
    protected final ClassLoader               CLASS_LOADER    = LOG_RES.loader();

    @SuppressWarnings("deprecation")
    @Override
    public void elementDeleted(Object inKey, Object inOldValue)
    {
        try
        {
            // Deletions are only traced; removing an entry triggers no processing.
            if (LOG_RES.logger().isTraceEnabled())
            {
                LOG_RES.logger().trace("0204.0017", inKey);
            }
        }
        catch (PgMenException pgE)
        {
        }
        catch (Throwable t)
        {
            // Do not throw exception from the listener, only log it.
            LOG_RES.logger().error("0204.0010", new Object[] { "entryDeleted", t.getMessage() }, t);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void elementInserted(Object inKey, Object inNewValue)
    {
        try
        {
            if (LOG_RES.logger().isTraceEnabled())
            {
                LOG_RES.logger().trace("0204.0018", new Object[] { inKey, inNewValue });
            }

            // Inserts never start policy processing, unlike updates. A non-String key is only
            // logged. A null key throws from getClass, and the Throwable handler below logs it.
            if (!(inKey instanceof String))
            {
                LOG_RES.logger().error("0204.0009", new Object[] { inKey.getClass().getName(), inKey.toString() });
            }

        }
        catch (PgMenException pgE)
        {
        }
        catch (Throwable t)
        {
            // Do not throw exception from the listener, only log it.
            LOG_RES.logger().error("0204.0010", new Object[] { "entryInserted", t.getMessage() }, t);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void elementUpdated(Object inKey, Object inNewValue)
    {
        try
        {
            if (LOG_RES.logger().isTraceEnabled())
            {
                // logMsg builds the MAC hash key string, so it runs only when trace is enabled.
                logMsg(inKey, inNewValue);
            }

            // Only String keys can be parsed into a PolicyActionKey. Any other key type is logged
            // and dropped.
            if (inKey instanceof String)
            {
                PolicyActionKey actionKey = new PolicyActionKey((String) inKey);
                processPolicyAction(actionKey);
            }
            else
            {
                LOG_RES.logger().error("0204.0009", new Object[] { inKey.getClass().getName() });
            }

        }
        catch (PgMenException pgE)
        {
        }
        catch (Throwable t)
        {
            // Do not throw exception from the listener, only log it.
            LOG_RES.logger().error("0204.0010", new Object[] { "entryUpdated", t.getMessage() }, t);
        }
    }

    /**
     * Log trace message, converting new value to MAC key value.
     * 
     * @param inKey the new key value
     * @param inNewValue the new value received
     */
    private void logMsg(Object inKey, Object inNewValue)
    {
        // A null value keeps this prefix alone. A value that is neither null nor a PolicyAction
        // gets its class name appended, e.g. "unknown data type: java.lang.Integer".
        String macKey = "unknown data type: ";
        if (inNewValue instanceof PolicyAction)
        {
            macKey = ((PolicyAction) inNewValue).getMacHashKey().toString();
        }
        else if (inNewValue != null)
        {
            macKey += inNewValue.getClass().getName();
        }
        Object[] params = {inKey, macKey};
        LOG_RES.logger().trace("0204.0016", params);
    }

    /**
     * Publishes the report task for performance data policies, or the monitor task for monitor
     * and SLA alert policies.
     * 
     * @param inKey Policy action key
     * @throws Exception on processing errors
     */
    void processPolicyAction(PolicyActionKey inKey) throws Exception
    {
        // PerformanceData policies go to ReportProcessor, and MonitorAlert and SlaAlert go to
        // AggregatedMonitorProcessor. Any other type is only logged. Both tasks are published
        // asynchronously, so the listener thread does not run the processing.
        if (inKey.getType() == PolicyType.PerformanceData)
        {
            ReportProcessor reportingTask = new ReportProcessor(inKey);
            EventPublisher.inst().publishAsync(reportingTask);
        }
        else if ((inKey.getType() == PolicyType.MonitorAlert)
                || (inKey.getType() == PolicyType.SlaAlert))
        {

            AggregatedMonitorProcessor monitorTask = new AggregatedMonitorProcessor(inKey);
            EventPublisher.inst().publishAsync(monitorTask);
        }
        else
        {
            LOG_RES.logger().error("0204.0011", new Object[] { inKey });
        }
    }


}
