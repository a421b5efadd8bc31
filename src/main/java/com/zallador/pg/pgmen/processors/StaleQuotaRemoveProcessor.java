/*
 * Deletes quota accumulators whose application, package or plan no longer exists. exec walks the
 * accumulators returned by the accumulator manager. For each one it derives the three ids from the
 * entity id and checks them in that order, deleting that entity's accumulators at the first id
 * that is missing. Ids that turn out to exist go into sets that last for one run, so later
 * accumulators with the same id skip the manager lookup. Ids that are not found are never cached
 * and are looked up again each time they appear.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.packages.QuotaAccumulator;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StaleQuotaRemoveProcessor extends DCProcessor {

    private static final GatewayLoggingResources LOG_RES =
            new GatewayLoggingResources(IntervalProcessor.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
    private static final PGLogger logger = LOG_RES.logger();

    @Override
    protected void exec() throws Exception {
        // Until the bean context reports it is loaded, the whole run is skipped and nothing is
        // deleted.
        if (!BeanConfigUtil.getInstance().isContextLoaded()) {
            logger.debug("0206.0023", new Object[]{QuotaSurvivalProcessor.class.getSimpleName()});
            return;
        }

        logger.debugString(() -> "starting stale quota remove process");

        List<QuotaAccumulator> allQuotaAccumulators =
                QuotaAccumulatorUtils.getQuotaAccumulatorManager().getAllQuotaAccumulators();
        // These caches are rebuilt on every exec call, so changes made to applications, packages
        // or plans between runs are picked up on the next run.
        Set<String> availableApplicationIds = new HashSet<>();
        Set<String> availablePackageIds = new HashSet<>();
        Set<String> availablePlanIds = new HashSet<>();
        if (CollectionUtils.neitherNullNorEmpty(allQuotaAccumulators)) {
            // Inside this lambda, return ends work on the current accumulator only and moves on to
            // the next one, like continue in a loop.
            allQuotaAccumulators.forEach(qa -> {
                try {
                    String applicationId = QuotaAccumulatorUtils.getApplicationId(qa.getEntityId());
                    // Example: with three accumulators for application A, only the first calls
                    // isApplicationExists and the other two find A in the set; if A is missing,
                    // all three call the manager and are deleted.
                    if (availableApplicationIds.contains(applicationId)
                            || QuotaAccumulatorUtils.getApplicationManager().isApplicationExists(applicationId)) {
                        availableApplicationIds.add(applicationId);
                    } else {
                        logger.traceString(() -> "Application Id - " + applicationId
                                + " not found. clearing quota accumulator related to the application id");
                        QuotaAccumulatorUtils.deleteQuotaAccumulators(qa.getEntityId());
                        return;
                    }

                    String packageId = QuotaAccumulatorUtils.getPackageId(qa.getEntityId());
                    com.zallador.apigateway.packages.Package aPackage = null;
                    // A lookup that throws is treated like one that returns null: the package
                    // counts as missing and the accumulator is deleted below.
                    try {
                        if (!availablePackageIds.contains(packageId)) {
                            aPackage = QuotaAccumulatorUtils.getPackageManager().get(packageId);
                        }
                    } catch (Exception ex) {
                        logger.traceString(() -> "package id - " + packageId
                                + " not found. Clearing quota accumulator related to the package ID");
                    }
                    if (availablePackageIds.contains(packageId) || aPackage != null) {
                        availablePackageIds.add(packageId);
                    } else {
                        QuotaAccumulatorUtils.deleteQuotaAccumulators(qa.getEntityId());
                        return;
                    }

                    String planId = QuotaAccumulatorUtils.getPlanId(qa.getEntityId());
                    Plan plan = null;
                    try {
                        // The plan cache is keyed by plan id alone, so once a plan id resolves
                        // under one package, an accumulator that pairs that plan id with another
                        // package skips the lookup.
                        if (!availablePlanIds.contains(planId)) {
                            plan = QuotaAccumulatorUtils.getPlan(packageId, planId);
                        }
                    } catch (Exception ex) {
                        logger.traceString(() -> "plan id - " + planId
                                + " not found. Clearing quota accumulator related to the plan ID");
                    }
                    if (!availablePlanIds.contains(planId) && plan == null) {
                        QuotaAccumulatorUtils.deleteQuotaAccumulators(qa.getEntityId());
                        return;
                    }
                    availablePlanIds.add(planId);
                } catch (Exception ex) {
                    logger.debugStackTrace(() ->
                            "exception while trying to check quota accumulator - " + qa + " is stale. ex - " + ex.getMessage(), ex);
                }
            });
        }

        logger.debugString(() -> "finished stale quota remove process");
    }
}
