/*
 * Snapshots subscription-quota usage into QuotaAccumulator records and stores each one through the
 * quota accumulator manager. The single shared instance runs exec, either directly or through
 * flush. A run does nothing until the bean context is loaded, while migration is flagged, or on a
 * node that is not the cluster's controlling node. For each package, a run takes the package's
 * subscription-quota policies and pairs each one's registered interval-notification action with
 * its active metric accumulator. It then copies counts, timing, package, plan and application
 * names, the allowed quota and interval details into a record. The packagePlanAppKey set is
 * cleared at the start of each run, and it flags repeated package/plan/application combinations
 * within that run as multiple entries.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.apigateway.api.model.ExtendedProperties;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.packages.IPackageManager;
import com.zallador.apigateway.packages.IQuotaAccumulatorManager;
import com.zallador.apigateway.packages.IntervalUnit;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.packages.QuotaAccumulator;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.IntervalManager;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.zallador.pg.policy.BasePolicyUtils;
import com.zallador.pg.policy.IPolicyManager;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The constructor is private and the only instance is the static one, so every caller shares the
 * same duplicate-key set and the same migration flag.
 */
public class QuotaSurvivalProcessor extends DCProcessor {

    private final static GatewayLoggingResources LOG_RES = new GatewayLoggingResources(IntervalProcessor.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
    private final static PGLogger logger = LOG_RES.logger();
    public static final int UUID_LENGTH = 36;
    private static final String ERROR_WHILE_GETTING_PACKAGE_NAME_FOR_PACKAGE_ID = "Error while getting package name for package Id - ";
    public static final String EX = " , ex - ";
    public static final String PLAN_ID = ", plan Id - ";
    /**
     * Holds keys of the form packageId_planId_applicationId already produced in the current run. A
     * false result from Set.add is what marks a record as a multiple entry.
     */
    private final Set<String> packagePlanAppKey = new HashSet<>();
    private final static QuotaSurvivalProcessor instance = new QuotaSurvivalProcessor();
    private final CacheManager cacheManager = CacheManager.instance();
    /**
     * Set through setMigrationInProgress. While it is true, exec returns at once and no records
     * are written for that interval.
     */
    private boolean isMigrationInProgress;

    private QuotaSurvivalProcessor(){
    }

    public static QuotaSurvivalProcessor getInstance(){
        return instance;
    }

    public void setMigrationInProgress(boolean migrationInProgress) {
        isMigrationInProgress = migrationInProgress;
    }


    /**
     * Runs the same pass as exec on demand and lets any exception from it reach the caller.
     */
    public void flush() throws Exception {
        exec();
    }

    @Override
    protected void exec() throws Exception {
        // Returns before any package or cache lookups while the bean context is not loaded. The
        // debug message is built lazily and names only this class.
        if(!com.zallador.pg.init.BeanConfigUtil.getInstance().isContextLoaded()){
            logger.debugString(() -> LOG_RES.getLocalizedMessage("0206.0023",
                    new Object[]{QuotaSurvivalProcessor.class.getSimpleName()}));
            return;
        }
        if(isMigrationInProgress){
            String msg = "Migration of logs and events indices including quotaAccumulator index is in progress. Hence skipping Quota survival for this interval.";
            logger.debugString(msg);
            return;
        }
        // Only the controlling node gathers and stores accumulators. On any other node the method
        // skips straight to the end trace, so the set is not cleared and nothing is written.
        if(cacheManager.isControllingNodeInCluster()) {
            IPackageManager pkgMgr = QuotaAccumulatorUtils.getPackageManager();
            List<com.zallador.apigateway.packages.Package> packages;
            //Duplicate package/plan/application detection applies to a single run only
            packagePlanAppKey.clear();

            logger.traceString(() -> "Quota Survival Processor started");
            packages = pkgMgr.getAll(true);
            for (com.zallador.apigateway.packages.Package pack: packages) {
                logger.traceString(() -> "Getting the Quota Accumulators for package - " + pack.getName() + ", Id - " + pack.getId());
                List<QuotaAccumulator> accumulators = getQuotaAccumulators(pack);
                // Records are stored one package at a time, so an earlier package's records are
                // already written before the next package is read.
                persistToDB(accumulators);
            }
        }
        logger.traceString(() -> "Quota Survival Processor Ended");
    }

    /**
     * Returns an empty list, never null. The list is empty when the package has no policies, when
     * none of them has the Subscription_Quota scope, or when no active accumulator exists for
     * them. A null result from getQuotaAccumulator is dropped rather than added.
     */
    public List<QuotaAccumulator> getQuotaAccumulators(com.zallador.apigateway.packages.Package pack) {
        List<QuotaAccumulator> result = new ArrayList<>();
        MetricAccumulatorCache maCache = CacheManager.instance().getMetricAccumulatorCache();
        List<IPolicyInfo> policies = PgMenPolicyManager.inst().getPolicies(pack.getId());
        if (CollectionUtils.eitherNullOrEmpty(policies))
            return result;
        logger.traceString(() -> " Number of policy action available for package id - " + pack.getId() + " is " + policies.size());
        for(IPolicyInfo policyInfo: policies){
            //Only subscription quotas are stored
            if(policyInfo.getScope() == PolicyScope.Subscription_Quota) {
                QuotaAccumulator quotaAccumulator = getQuotaAccumulator(pack, maCache, policyInfo);
                if(quotaAccumulator != null){
                    result.add(quotaAccumulator);
                }
            }
        }

        return result;
    }

    public QuotaAccumulator getQuotaAccumulator(com.zallador.apigateway.packages.Package pack, MetricAccumulatorCache maCache, IPolicyInfo policyInfo) {
        QuotaAccumulator quotaAccumulator = null;
        logger.traceString(() -> "Policy Action [" + policyInfo.getName() + "] scope is quota ");
        // The lookup key combines the policy info with the package id. The same pair is used to
        // find the registered notification action, which carries the tick and cycle timing.
        PolicyActionKey policyActionKey = new PolicyActionKey(policyInfo, pack.getId());
        //Getting the interval time info from notification data instead of quota policy data.
        PolicyAction cachedPolicyAction= cacheManager.getIntervalNotificationCache().getRegisteredAction(policyActionKey);
        // Works on a new PolicyAction built from the cached one. The start tick, cycle start time
        // and restored tick are copied over explicitly, and nothing in this method writes to the
        // cached registration itself.
        PolicyAction policyAction = new PolicyAction(cachedPolicyAction);
        policyAction.setStartTickInterval(cachedPolicyAction.getStartTickInterval());
        policyAction.setCycleStartTime(cachedPolicyAction.getCycleStartTime());
        policyAction.setRestoredTickInterval(cachedPolicyAction.getRestoredTickInterval());

        // When the cache has no active accumulator for this package and action, the method returns
        // null and the caller leaves this policy out.
        Accumulator subscrQuota = maCache.getActiveAccumulator(pack.getId(), policyAction,-1);

        if(subscrQuota != null){
            // Any failure while building the record is logged with the serialized cache key and
            // swallowed. This policy then yields null, and the rest of the package carries on.
            try {
                quotaAccumulator = createQuotaAccumulator(subscrQuota,policyAction );
            } catch (Exception ex) {
                final String errorMsg = "Error while trying to create accumulator for quota - " + policyAction.getIncCacheKey().serializeAsString();
                String[] parms = {errorMsg};
                logger.error("0206.8889 ", parms, ex);
            }
        }
        return quotaAccumulator;
    }

    private QuotaAccumulator createQuotaAccumulator(Accumulator accumulator, PolicyAction policyAction) {
        logger.traceString(() -> "Quota Accumulator creation started for policy action - " + policyAction.getName() +
                " , accumulator - " + accumulator.toString());

        QuotaAccumulator quotaAccumulator = new QuotaAccumulator();

        PolicyActionKey incCacheKey = policyAction.getIncCacheKey();
        String policyActionKey = incCacheKey.serializeAsString();
        // The stored key is the serialized incremental cache key with the policy action id removed
        // by QuotaAccumulatorUtils.
        quotaAccumulator.setPolicyActionKey(QuotaAccumulatorUtils.removePolicyActionIdFromKey(policyActionKey));
        //when the policy action has no cycle start time, the accumulator's start time is used
        long currentIntervalStartTime = policyAction.getCycleStartTime();
        // A cycle start time of zero or less falls back to the start of the accumulator's time
        // interval. For example, a cycle start of 0 with an accumulator interval starting at 5000
        // stores 5000, while a cycle start of 6000 is stored as is.
        quotaAccumulator.setStartTime(currentIntervalStartTime <= 0 ? accumulator.getTimeInterval().getStart() :
            currentIntervalStartTime);

        //for the current quota accumulator collection, the survival time is current time
        quotaAccumulator.setLastSurvivalTime(System.currentTimeMillis());

        // Counts are copied from the live accumulator at snapshot time and later summed into the
        // used quota.
        int successCount = accumulator.getSuccessCount();
        quotaAccumulator.setSuccessCount(successCount);
        int failureCount = accumulator.getFailureCount();
        quotaAccumulator.setFailureCount(failureCount);


        // The last tick is the interval manager's current interval at the moment of the snapshot.
        // The start tick is taken from the policy action copy.
        quotaAccumulator.setLastTickInterval(IntervalManager.inst().getCurrentInterval());
        quotaAccumulator.setStartTickInterval(policyAction.getStartTickInterval());
        // The restored tick interval is multiplied by 60 to give the seconds field. For example, a
        // restored interval of 5 is stored as 300.
        quotaAccumulator.setRestoredIntervalInSeconds(policyAction.getRestoredTickInterval() * 60);
        // The package, plan and application ids are all parsed from the incremental key's name.
        // Each id then drives its own name lookup, and failed lookups give an empty string instead
        // of an exception.
        quotaAccumulator.setPackageId(QuotaAccumulatorUtils.getPackageId(incCacheKey.getName()));
        String packageId = quotaAccumulator.getPackageId();

        quotaAccumulator.setPackageName(getPackageName(packageId));

        quotaAccumulator.setPlanId(QuotaAccumulatorUtils.getPlanId(incCacheKey.getName()));
        String planId = quotaAccumulator.getPlanId();

        quotaAccumulator.setPlanName(getPlanName(packageId, planId));

        quotaAccumulator.setApplicationId(QuotaAccumulatorUtils.getApplicationId(incCacheKey.getName()));
        String applicationId = quotaAccumulator.getApplicationId();

        quotaAccumulator.setApplicationName(getApplicationName(applicationId));

        // Used quota counts both successes and failures. The sum is computed in int and then
        // widened, so 7 successes and 3 failures give 10.
        quotaAccumulator.setUsedQuota((long) (successCount + failureCount));

        String quotaAllowed = getQuotaAllowed(packageId, planId);
        // A missing quota is stored as 0. A non-numeric quota makes Long.parseLong throw, which
        // aborts this record and is caught and logged in getQuotaAccumulator.
        quotaAccumulator.setQuotaAllowed(quotaAllowed == null ? 0L: Long.parseLong(quotaAllowed));

        //when the policy action has no interval details, they are read from the plan's quota policy
        quotaAccumulator.setInterval(policyAction.getActualInterval());
        // A blank interval on the action falls back to the plan's quota policy. That lookup can
        // itself return null, which is then stored as the interval.
        if(quotaAccumulator.getInterval() == null || quotaAccumulator.getInterval().trim().length() == 0){
            quotaAccumulator.setInterval(getInterval(packageId, planId));
        }

        quotaAccumulator.setIntervalUnit(policyAction.getIntervalUnit());
        // The interval unit follows the same fallback as the interval, so a blank unit on the
        // action is replaced by the plan policy's alertIntervalUnit or by null.
        if(quotaAccumulator.getIntervalUnit() == null || quotaAccumulator.getIntervalUnit().trim().length() == 0){
            quotaAccumulator.setIntervalUnit(getIntervalUnit(packageId, planId));
        }

        // Start day of the week is set only for calendar week intervals
        if (IntervalUnit.CALENDAR_WEEK.getValue().equalsIgnoreCase(quotaAccumulator.getIntervalUnit())) {
            quotaAccumulator.setStartDayOfTheWeek(BaseCommonUtils.getStartDayOfTheWeekConfig());
        }

        // The first record seen in a run for a given package/plan/application is not flagged, and
        // every later one in the same run is. Null ids take part in the key as the text "null".
        quotaAccumulator.setMultipleEntry(!packagePlanAppKey.add(packageId + "_" + planId + "_" + applicationId));

        logger.traceString(() -> "Quota Accumulator creation ended for policy action - " + policyAction.getName() +
                " , accumulator - " + accumulator.toString() + " quotaAccumulator - " + quotaAccumulator);
        return quotaAccumulator;
    }

    /**
     * Returns the package's name. It returns an empty string when the package is missing, its name
     * is empty, or the lookup throws. Errors are logged at error level, with the stack trace only
     * at debug level.
     */
    private String getPackageName(String packageId) {
        logger.traceString(() -> "Getting package name for package ID - " + packageId);

        try {
            IPackageManager packageManager = QuotaAccumulatorUtils.getPackageManager();
            com.zallador.apigateway.packages.Package pkg = packageManager.get(packageId);
            if(pkg == null || CollectionUtils.eitherNullOrEmpty(pkg.getName()))
                return "";
            else
                return pkg.getName();
        } catch (Exception ex) {
            logger.errorString((ILogger.LazyDebugString) () -> ERROR_WHILE_GETTING_PACKAGE_NAME_FOR_PACKAGE_ID + packageId + EX + ex.getLocalizedMessage());
            logger.debugStackTrace(ERROR_WHILE_GETTING_PACKAGE_NAME_FOR_PACKAGE_ID + packageId + EX + ex.getLocalizedMessage(), ex);
            return "";
        }
    }

    /**
     * Returns an empty string when the plan is missing or the lookup throws. A plan whose name is
     * null returns null, because the name is passed through unchecked.
     */
    private String getPlanName(String packageId, String planId) {
        logger.traceString(() -> "Getting plan name for package ID - " + packageId + PLAN_ID + planId);

        try {
            Plan plan = QuotaAccumulatorUtils.getPlan(packageId, planId);
            if(plan == null)
                return "";
            else
                return plan.getName();
        } catch (Exception ex) {
            logger.errorString((ILogger.LazyDebugString) () -> "Error while getting plan name for package Id - " + packageId + PLAN_ID + planId + EX + ex.getLocalizedMessage());
            logger.debugStackTrace(ERROR_WHILE_GETTING_PACKAGE_NAME_FOR_PACKAGE_ID + packageId + PLAN_ID + planId + EX + ex.getLocalizedMessage(), ex);
            return "";
        }
    }

    /**
     * Returns the first element of the alertInterval parameter on the plan's quota action. It
     * returns null when there is no action or no such parameter. It also returns null on any
     * exception, such as a value that is not a list whose first element is a String.
     */
    private String getInterval(String packageId, String planId) {
        logger.traceString(() -> "Getting interval for package Id - " + packageId + PLAN_ID + planId);

        try{
            com.zallador.apigateway.api.model.policy.PolicyAction monitorSLAAction = getPolicyAction(packageId, planId);

            if(monitorSLAAction == null)
                return null;

            String OP_INTERVAL = "alertInterval";
            Object intervalObj = BasePolicyUtils.getPolicyActionParameterValue(monitorSLAAction.getParameters(), OP_INTERVAL);
            if(intervalObj != null) {
                String interval = (String) ((List) intervalObj).get(0);
                logger.traceString(() -> "Quota Interval for package id - " + packageId + PLAN_ID + planId + " , is  " + interval);
                return interval;
            }

        } catch (Exception ex){
            logger.errorString((ILogger.LazyDebugString) () -> "Error while getting Quota Interval for package Id - " + packageId + PLAN_ID + planId + EX + ex.getLocalizedMessage());
            logger.debugStackTrace("Error while getting Quota Interval for package Id - " + packageId + PLAN_ID + planId + EX + ex.getLocalizedMessage(), ex);
        }

        logger.traceString(() -> "Quota Interval not available for package id - " + packageId + PLAN_ID + planId);

        return null;
    }

    /**
     * Mirrors getInterval but reads the first element of the alertIntervalUnit parameter. It has
     * the same null results for a missing action, a missing parameter or an exception.
     */
    private String getIntervalUnit(String packageId, String planId) {
        logger.traceString(() -> "Getting interval unit for package Id - " + packageId + PLAN_ID + planId);

        try{
            com.zallador.apigateway.api.model.policy.PolicyAction monitorSLAAction = getPolicyAction(packageId, planId);

            if(monitorSLAAction == null)
                return null;

            String OP_INTERVAL_UNIT = "alertIntervalUnit";
            Object intervalUnitObj = BasePolicyUtils.getPolicyActionParameterValue(monitorSLAAction.getParameters(), OP_INTERVAL_UNIT);
            if(intervalUnitObj != null) {
                String intervalUnit = (String) ((List) intervalUnitObj).get(0);
                logger.traceString(() -> "Quota Interval Unit for package id - " + packageId + PLAN_ID + planId + " , is  " + intervalUnit);
                return intervalUnit;
            }

        } catch (Exception ex){
            logger.errorString((ILogger.LazyDebugString) () -> "Error while getting Quota Interval Unit for package Id - " + packageId + PLAN_ID + planId + EX + ex.getLocalizedMessage());
            logger.debugStackTrace("Error while getting Quota Interval Unit for package Id - " + packageId + PLAN_ID + planId + EX + ex.getLocalizedMessage(), ex);
        }

        logger.traceString(() -> "Quota Interval Unit not available for package id - " + packageId + PLAN_ID + planId);

        return null;
    }

    /**
     * Reads the "value" parameter of the action chosen by getPolicyAction. For a throttle action
     * with values, the first value is the quota. For any other case, including a throttle action
     * without values, the quota comes from the first extended property keyed "quota". Null is
     * returned when nothing matches or an exception occurs.
     */
    private String getQuotaAllowed(String packageId, String planId) {
        logger.traceString(() -> "Getting Quota  for package Id - " + packageId + PLAN_ID + planId);

        try{
            com.zallador.apigateway.api.model.policy.PolicyAction throttlingAction = getPolicyAction(packageId, planId);

            if(throttlingAction == null)
                return null;

            String maxAllowedAttr = "value";
            PolicyActionParameter policyActionParameter = BasePolicyUtils.getPolicyActionParameter(throttlingAction.getParameters(), maxAllowedAttr);
            if(policyActionParameter == null)
                return null;
            if("throttle".equals(throttlingAction.getTemplateKey()) && policyActionParameter.getValues() != null) {
                String quota = policyActionParameter.getValues().get(0);
                logger.traceString(() -> "Trying to get quota from throttling policy " + quota);
                return quota;
            } else {
                List<ExtendedProperties> extendedPropertiesList = policyActionParameter.getExtendedProperties();
                if (CollectionUtils.neitherNullNorEmpty(extendedPropertiesList)) {
                    for (ExtendedProperties extendedProperties : extendedPropertiesList) {
                        if ("quota".equals(extendedProperties.getKey())) {
                            String quota = extendedProperties.getValue();
                            logger.traceString(() -> "Trying to get quota from msla policy " + quota);
                            return quota;
                        }
                    }
                }
            }

        } catch (Exception ex){
            logger.errorString((ILogger.LazyDebugString) () -> "Error while getting Quota for package Id - " + packageId + PLAN_ID + planId + EX + ex.getLocalizedMessage());
            logger.debugStackTrace("Error while getting Quota for package Id - " + packageId + PLAN_ID + planId + EX + ex.getLocalizedMessage(), ex);
        }

        logger.traceString(() -> "Quota not available for package id - " + packageId + PLAN_ID + planId);

        return null;
    }

    /**
     * Resolves the plan's quota enforcement policy id and loads that policy from the policyManager
     * bean. It prefers the policy's throttle action and falls back to its monitorSLA action. It
     * returns null when the plan, the enforcement policy id, the policy or both actions are
     * missing. Exceptions from these lookups propagate to the callers, and each caller catches
     * them.
     */
    private com.zallador.apigateway.api.model.policy.PolicyAction getPolicyAction(String packageId, String planId) {
        logger.traceString(() -> "Getting the quota policy action for package Id - " + packageId + PLAN_ID + planId);
        com.zallador.apigateway.api.model.policy.PolicyAction monitorSLAAction = null;
        String OPERATION = "monitorSLA";
        String ACTION_KEY = "monitorSLA";
        String OPERATION_THROTTLING = "throttle";
        String THROTTLING_ACTION_KEY = "throttle";

        Plan plan = QuotaAccumulatorUtils.getPlan(packageId, planId);
        if(plan != null) {
            String policyId;
            if (plan.getQuota() != null &&
                    CollectionUtils.neitherNullNorEmpty(plan.getQuota().getEnforcementPolicy())) {
                policyId = plan.getQuota().getEnforcementPolicy();
            } else {
                logger.traceString(() -> "No quota defined for package Id - " + packageId + PLAN_ID + planId);
                return null;
            }

            // The policy manager is looked up by bean name on every call instead of being held in
            // a field.
            IPolicyManager policyManager = (IPolicyManager) ConfigProvider.getInstance().getBeanProvider().getBean("policyManager");
            Policy policy = policyManager.getPolicy(policyId);

            if (policy == null) {
                logger.traceString(() -> "Not able to get policy from store for package id - " + packageId + PLAN_ID + planId + " , policy id - " + policyId);
                return null;
            }

            // The throttle action is tried first, so when a policy has both actions, the interval,
            // unit and quota are all read from the throttle action.
            monitorSLAAction = BasePolicyUtils.getPolicyActionFromPolicy(policy, OPERATION_THROTTLING, THROTTLING_ACTION_KEY);

            if(monitorSLAAction == null) {
                logger.traceString(() -> "Block on breach is not set. Hence trying to fetch quota interval using notification");
                monitorSLAAction = BasePolicyUtils.getPolicyActionFromPolicy(policy, OPERATION, ACTION_KEY);
            }
        }
        if(monitorSLAAction == null){
            logger.traceString(() -> "Quota interval is not available for package Id - " + packageId + PLAN_ID + planId);
        }

        return monitorSLAAction;
    }

    /**
     * Returns the application's name, or an empty string when the application is missing, its name
     * is empty, or the lookup throws.
     */
    private String getApplicationName(String applicationId) {
        logger.traceString(() -> "Getting Application name for application ID - " + applicationId);

        try {
            IApplicationManager applicationManager = QuotaAccumulatorUtils.getApplicationManager();
            Application application = applicationManager.getApplication(applicationId);
            if(application == null || CollectionUtils.eitherNullOrEmpty(application.getName()))
                return "";
            else
                return application.getName();
        } catch (Exception ex) {
            logger.errorString((ILogger.LazyDebugString) () -> "Error while getting application name for application Id - " + applicationId + EX + ex.getLocalizedMessage());
            logger.debugStackTrace("Error while getting application name for application Id - " + applicationId + EX + ex.getLocalizedMessage(), ex);
            return "";
        }
    }

    /**
     * Writes each record on its own. A failure on one record is logged, and the loop continues
     * with the remaining records of the package.
     */
    private void persistToDB(List<QuotaAccumulator> quotaAccumulators) {

        IQuotaAccumulatorManager quotaAccMgr = QuotaAccumulatorUtils.getQuotaAccumulatorManager();

        for (QuotaAccumulator accumulator: quotaAccumulators) {
            try {
                quotaAccMgr.createQuotaAccumulator(accumulator);
            } catch (Exception e) {
                logger.errorString((ILogger.LazyDebugString) () -> "Error While storing quota accumulator to data store - " + e.getLocalizedMessage());
                logger.debugStackTrace("Error While storing quota accumulator to data store - " + e.getLocalizedMessage(), e);
            }
        }
    }
}
