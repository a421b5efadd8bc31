/*
 * Handles one service invocation event: it adds the event to the accumulator, runs fault handling
 * on the calling thread, then takes the payloads off the event and queues an asynchronous log
 * processor for each non-aggregate policy of the service. exec is reached through DCProcessor.run,
 * which times it and records any exception.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.config.LogPolicyInfo;

import java.util.List;

/**
 * Translates the PgMen component data collection events in behavior
 * to be performed by the governance manager.
 */
public class DataCollectionProcessor extends
        DCProcessor
{
    protected ServiceInvokeEvent _sie = null;
    /**
     * This static field hides DCProcessor's LOG_RES; BUNDLE_NAME and CLASS_LOADER come from it and
     * are used to build the PgMenException below.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            DataCollectionProcessor.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    public DataCollectionProcessor(ServiceInvokeEvent sieEvent)
    {
        _sie = sieEvent;
    }

    @Override
    protected void exec() throws Exception
    {
        AccumulatorManager.inst().add(_sie);

        // Runs before the payloads are cleared, so BadInvocationProcessor still sees them on the
        // event.
        checkForErrors();

        String serviceName = _sie.getServiceName();
        String requestPayload = _sie.getRequestPayload();
        String responsePayload = _sie.getResponsePayload();
        // The shared event is stripped after local copies are taken; each LogInvocationProcessor
        // gets the payloads as arguments because the event it holds no longer carries them.
        _sie.setRequestPayload(null);
        _sie.setResponsePayload(null);

        List<IPolicyInfo> policyList = PgMenPolicyManager.inst().getPolicies(
                serviceName);

        for (IPolicyInfo policy : policyList)
        {
            // Aggregate policies are skipped in this per-invocation path.
            if (!policy.isAggregatePolicy())
            {
                processPolicyEvent(policy, requestPayload, responsePayload);
            }
        }
    }

    private void processPolicyEvent(IPolicyInfo policyInfo,
            String requestPayload, String responsePayload) throws Exception
    {
        LOG_RES.logger().debug("0206.0040", policyInfo.getName());

        if (policyInfo instanceof LogPolicyInfo)
        {
            LogPolicyInfo logInfo = (LogPolicyInfo) policyInfo;
            LogInvocationProcessor logProc = new LogInvocationProcessor(
                    logInfo, _sie, requestPayload, responsePayload);

            // run the log processor asynchronously
            EventPublisher.inst().publishAsync(logProc);
        }
        else
        {
            LOG_RES.logger().error("0206.0009",
                    new Object[] { policyInfo.getClass().getName() });
            // Throwing stops the loop in exec, so policies later in the list are not handled,
            // while earlier ones are already queued; DCProcessor.run records this exception
            // without logging it again.
            throw new PgMenException(BUNDLE_NAME,
                    "0206.0009", new Object[]
                    { policyInfo.getClass().getName() }, CLASS_LOADER);
        }
    }

    /*
     * Check the service invocation event for faults and run the
     * bad invocation processor if a fault reason is present.
     *
     * @throws Exception
     */
    private void checkForErrors() throws Exception
    {
        if (_sie.isProcessingFault() || _sie.isServiceFault())
        {
            // BadInvocationProcessor needs a fault reason, since createErrorEvent calls
            // getLocalizedMessage on it; a fault flag without a reason is only logged at debug
            // level.
            if (_sie.getFaultReason() != null)
            {
                BadInvocationProcessor badProc = new BadInvocationProcessor(
                        _sie);

                // Called directly rather than queued, so it finishes first; its exceptions are
                // caught by its own run and do not reach this method.
                badProc.run();
            }
            else if (LOG_RES.logger().isDebugEnabled())
            {
                Object[] params = { _sie.getServiceDisplayName(),
                        _sie.getSessionId() };
                LOG_RES.logger().debug("0206.0011", params);
            }
        }
        else if (LOG_RES.logger().isDebugEnabled())
        {
            Object[] params = { _sie.getServiceDisplayName(),
                    _sie.getSessionId() };
            LOG_RES.logger().debug("0206.0010", params);
        }
    }

    /**
     * @return the service invocation event that triggered this data collection
     *         processor.
     */
    public ServiceInvokeEvent getSieEvent()
    {
        return _sie;
    }
}
