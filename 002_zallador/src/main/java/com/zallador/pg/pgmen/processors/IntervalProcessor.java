package com.zallador.pg.pgmen.processors;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.collectors.BaseCollectionManager;
import com.zallador.pg.pgmen.events.BaseEventPublisher;
import com.zallador.pg.pgmen.events.IEventPublisher;
import com.zallador.pg.pgmen.policy.BaseIntervalManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.readers.DCWorkQueue;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class represents the commands that are executed at a regular interval: advancing the current interval,
 * bumping the policy actions that are due and recording the work queue sizes.
 */
public class IntervalProcessor extends DCProcessor {

	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
        .getLoggingResources(BaseIntervalManager.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);

    public static final String ERROR_KEY = "0206.0013";

    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    @Override
    protected void exec() throws Exception {
        // No point in running if the context isn't fully initialized.
        ConfigProvider cp = ConfigProvider.getInstance();
        // Returns before advancing the interval, so no ticks are counted until the context is
        // loaded.
        if (!cp.getBeanProvider().isContextLoaded()) {
            LOG_RES.logger().debug("0206.0023", new Object[] { IntervalProcessor.class.getSimpleName() });
            return;
        }

        // Advance the interval and kick off the interval based notifications
        bumpCurrentInterval();
        BaseCacheManager cacheManagerInst = BaseCacheManager.inst();

        // Only the controlling node processes the notifications.
        if (cacheManagerInst.isControllingNodeInCluster()) {
            PolicyAction policyAction = null;
            Iterator<PolicyAction> it = cacheManagerInst.getIntervalNotificationCache().getPolicyActions().iterator();
            int currentInterval = BaseIntervalManager.inst().getCurrentInterval();
            while (it.hasNext()) {
                policyAction = it.next();
                // Calendar week and month units are skipped because a fixed tick count cannot
                // match their changing length.
                if (!isSpecialIntervalUnit(policyAction) && isTime2ProcessAction(policyAction, currentInterval)) {
                    cacheManagerInst.getIntervalNotificationCache().bumpPolicyAction(policyAction);
                }
            }
        }

        // Runs on every node, whether or not it controls the cluster.
        logQueueSizes();
        cacheManagerInst.traceDump();
    }

    @Override
    protected String getBundleName() {
        return LOG_RES.bundleName();
    }

    /**
     * Advances the current interval by one.
     */
    public int bumpCurrentInterval() {
        return BaseCacheManager.inst().getControlCache().bumpCurrentInterval();
    }

    /**
     * Check to see if it is time to tickle a policy action.
     *
     * @param policyAction the policy action we are checking.
     * @param inInterval The current interval
     * @return true if we should process this item.
     */
    protected boolean isTime2ProcessAction(final PolicyAction policyAction, int inInterval) {
        if (policyAction != null) {
            // Shifts the current interval by the restored tick minus the start tick. With current
            // 10, restored 0, start 4 and frequency 3: 10 + 0 - 4 = 6, and 6 % 3 == 0, so the
            // action is due.
            inInterval += policyAction.getRestoredTickInterval() - policyAction.getStartTickInterval();
            // The frequency must be non-zero; a zero divisor throws ArithmeticException.
            return inInterval % policyAction.getTickIntervalFrequency() == 0;
        }
        return false;
    }

    /**
     * Some policy units represent units that aren't consistent across intervals: calendar week and calendar month.
     *
     * @param policyAction policy action representing a particular policy unit
     * @return true if the policy is unpredictable from interval to interval, or if policyAction is null.
     */
    protected boolean isSpecialIntervalUnit(final PolicyAction policyAction) {
        if (policyAction == null) {
            // A null action counts as special, so exec skips it before the tick check.
            return true;
        }

        return "calendar_month".equalsIgnoreCase(policyAction.getIntervalUnit()) || "calendar_week".equalsIgnoreCase(policyAction.getIntervalUnit());
    }

    /**
     * Get the queue sizes and place them in the interval manager which is the central location and can be accessed and published.
     */
    protected void logQueueSizes() {
        int taskCount = 0;
        // A TreeMap keeps the queue names sorted in the logged map.
        Map<String, Integer> queueSizes = new TreeMap<String, Integer>();

        DCWorkQueue<DCProcessor> workQueue = BaseCollectionManager.inst().getWorkQueue();
        if (workQueue == null) {
            LOG_RES.logger().error(ERROR_KEY, new Object[] { "CollectionWorkQueue" });
            // A missing queue stops the interval run with an exception instead of reporting a
            // partial set of sizes.
            throw IExceptionProvider.inst().getException(null, getBundleName(), "0206.0013", new Object[] { "CollectionWorkQueue" }, CLASS_LOADER);
        }

        int queueSz = workQueue.getQueueSize();
        queueSizes.put("CollectionWorkQueue", queueSz);
        taskCount += queueSz;

        // Requires the publisher to be a BaseEventPublisher; any other implementation fails the
        // cast.
        workQueue = ((BaseEventPublisher) IEventPublisher.inst()).getReportWorkQueue();
        if (workQueue == null) {
            LOG_RES.logger().error(ERROR_KEY, new Object[] { "ReportingWorkQueue" });
            throw IExceptionProvider.inst().getException(null, getBundleName(), "0206.0013", new Object[] { "ReportingWorkQueue" }, CLASS_LOADER);
        }

        queueSz = workQueue.getQueueSize();
        taskCount += queueSz;
        queueSizes.put("ReportingWorkQueue", queueSz);

        // Log queue counts only if one is not empty
        if (taskCount > 0) {
            LOG_RES.logger().debug("0206.0012", new Object[] { queueSizes });
        }

        // Hand the work queue sizes to the interval manager
        BaseIntervalManager.inst().setQueueSizes(queueSizes);
    }
}
