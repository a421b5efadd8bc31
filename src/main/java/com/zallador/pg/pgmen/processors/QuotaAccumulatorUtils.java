/*
 * Pulls fixed-width IDs out of policy action names and gives static access to the gateway beans
 * for applications, packages, plans and quota accumulators. A name begins with one of two
 * prefixes, followed by three 36-character IDs each set one character apart. getPrefixLength
 * chooses the prefix length, and the three ID getters slice at offsets derived from it. Each bean
 * lookup asks ConfigProvider or BeanConfigUtil afresh on every call. getPlan joins a package
 * lookup with a plan search, and deleteQuotaAccumulators keeps any failure from its caller.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.apigateway.packages.IPackageManager;
import com.zallador.apigateway.packages.IQuotaAccumulatorManager;
import com.zallador.apigateway.packages.Plan;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Set;

public final class QuotaAccumulatorUtils {
    protected QuotaAccumulatorUtils() {}
    
    private static final GatewayLoggingResources LOG_RES =
            new GatewayLoggingResources(IntervalProcessor.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
    
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * getPrefixLength tests these two prefixes, and their lengths (30 for the hard-limit one, 20
     * for the monitor one) fix every substring offset below.
     */
    public static final String RATE_LIMIT_POLICY_ACTION_KEY_PREFIX = "EnforcePolicy-HardLimit-Quota-";
    public static final String QUOTA_POLICY_ACTION_KEY_PREFIX = "MonitorPolicy-Quota-";

    /**
     * Returns the 36 characters right after the prefix. For example, a name starting with the
     * 20-character monitor prefix is cut from 20 to 56. A null, empty or too-short name is logged
     * and yields null.
     */
    static String getPackageId(String name) {
        // The indexes are worked out before the null check, which is fine because getPrefixLength
        // accepts null.
        int startIndex = getPrefixLength(name);
        int endIndex = startIndex + 36;
        if (CollectionUtils.neitherNullNorEmpty(name)) {
            try {
                String packageId = name.substring(startIndex, endIndex);
                logger.traceString(() -> "Getting plan ID from policy action name - [" + name + "], start index - "
                        + startIndex + ", end index - " + endIndex + ", package Id is  - " + packageId);
                return packageId;
            } catch (IndexOutOfBoundsException arrEx) {
                logger.errorString((ILogger.LazyDebugString)
                        () -> "Error while getting package ID from policy action name - [" + name + "], start index - "
                                + startIndex + ", end index - " + endIndex + ", ex - " + arrEx.getMessage());
                logger.debugStackTrace(
                        "Error while getting package ID from policy action name - [" + name + "], start index - "
                                + startIndex + ", end index - " + endIndex + ", ex - " + arrEx.getMessage(),
                        arrEx);
            }
        }
        logger.errorString((ILogger.LazyDebugString) () -> "Not able to retrieve package Id from policy action name. Policy action name is empty for policy action - " + name);
        return null;
    }

    /**
     * Any name that does not start with the hard-limit prefix, null included, is measured against
     * the monitor prefix. An unrecognised name is therefore still sliced from offset 20.
     */
    static int getPrefixLength(String name) {
        if (name != null && name.startsWith(QuotaAccumulatorUtils.RATE_LIMIT_POLICY_ACTION_KEY_PREFIX)) {
            return RATE_LIMIT_POLICY_ACTION_KEY_PREFIX.length();
        }

        return QUOTA_POLICY_ACTION_KEY_PREFIX.length();
    }

    public static String getPlanId(String name) {
        int index = getPrefixLength(name);
        // Skips the package ID and its one separator. With the 20-character prefix this gives 20 +
        // 36 + 1 = 57, so the plan ID spans 57 to 93.
        int startIndex = index + 36 + 1;
        int endIndex = startIndex + 36;
        if (CollectionUtils.neitherNullNorEmpty(name)) {
            try {
                String planID =  name.substring(startIndex, endIndex);
                logger.traceString(() -> "Getting plan ID from policy action name - [" + name + "], start index - "
                        + startIndex + ", end index - " + endIndex + ", plan Id is  - " + planID);
                return planID;
            } catch (IndexOutOfBoundsException arrEx) {
                logger.errorString((ILogger.LazyDebugString)
                        () -> "Error while getting plan ID from policy action name - [" + name + "], start index - "
                                + startIndex + ", end index - " + endIndex + ", ex - " + arrEx.getMessage());
                logger.debugStackTrace(
                        "Error while getting plan ID from policy action name - [" + name + "], start index - "
                                + startIndex + ", end index - " + endIndex + ", ex - " + arrEx.getMessage(),
                        arrEx);
            }
        }
        logger.errorString((ILogger.LazyDebugString) () -> "Not able to retrieve plan Id from policy action name. Policy action name is empty for policy action - " + name);
        return null;
    }

    public static String getApplicationId(String name) {
        int index = getPrefixLength(name);
        // Skips two IDs and two separators. For the 30-character hard-limit prefix this gives 30 +
        // 72 + 2 = 104, so the application ID spans 104 to 140.
        int startIndex = index + (36 * 2) + 2;
        int endIndex = startIndex + 36;
        if (CollectionUtils.neitherNullNorEmpty(name)) {
            try {
                String applicationId = name.substring(startIndex, endIndex);
                logger.traceString(() -> "Getting plan ID from policy action name - [" + name + "], start index - "
                        + startIndex + ", end index - " + endIndex + ", application Id is  - " + applicationId);
                return applicationId;
            } catch (IndexOutOfBoundsException arrEx) {
                logger.errorString((ILogger.LazyDebugString)
                        () -> "Error while getting Application ID from policy action name - [" + name + "], start index - "
                                + startIndex + ", end index - " + endIndex + ", ex - " + arrEx.getMessage());
                logger.debugStackTrace(
                        "Error while getting Application ID from policy action name - [" + name + "], start index - "
                                + startIndex + ", end index - " + endIndex + ", ex - " + arrEx.getMessage(),
                        arrEx);
            }
        }
        logger.errorString((ILogger.LazyDebugString) () -> "Not able to retrieve application Id from policy action name. Policy action name is empty for policy action - " + name);
        return null;
    }

    /**
     * Cuts the last 37 characters (one 36-character ID plus a separator) from the text before the
     * first "#PG#" and keeps everything from the marker on. For example, "X-" + 36 characters +
     * "#PG#tail" becomes "X#PG#tail". A leading part shorter than 37 characters makes substring
     * throw. A key with no marker is returned as is.
     */
    public static String removePolicyActionIdFromKey(String policyActionKey) {
        if(policyActionKey != null && policyActionKey.contains("#PG#")) {
            String s = policyActionKey.split("#PG#")[0];
            // The untrimmed length is saved here because s is reassigned next, and the tail has to
            // start exactly at the marker.
            int length = s.length();
            s = s.substring(0, s.length() - 37);
            s += policyActionKey.substring(length);
            return s;
        }  

        return policyActionKey;
    }

    @SuppressWarnings({"PMD.CloseResource", "resource"})
    static IApplicationManager getApplicationManager() {
        return (IApplicationManager) ConfigProvider.getInstance().getBeanProvider().getBean("applicationManager");
    }

    /**
     * Unlike the other lookups, this one goes through BeanConfigUtil rather than ConfigProvider's
     * bean provider.
     */
    @SuppressWarnings({"PMD.CloseResource", "resource"})
    public static IQuotaAccumulatorManager getQuotaAccumulatorManager() {
        return  (IQuotaAccumulatorManager) BeanConfigUtil.getInstance().getBean("quotaAccumulatorManager");
    }

    @SuppressWarnings("resource")
    static IPackageManager getPackageManager() {
        return (IPackageManager) ConfigProvider.getInstance().getBeanProvider().getBean("packageManager");
    }

    /**
     * Returns null if the package is missing, lists no plan IDs, or yields no plans. Otherwise it
     * returns the first plan whose ID equals id, or null if none matches.
     */
    static Plan getPlan(String packageId, String id) {
        @SuppressWarnings("resource")
        IPackageManager packageManager = (IPackageManager) ConfigProvider.getInstance().getBeanProvider().getBean("packageManager");
        com.zallador.apigateway.packages.Package pkg = packageManager.get(packageId);
        if (pkg == null || CollectionUtils.eitherNullOrEmpty(pkg.getPlanIds())) {
            return null;
        } else {
            Set<Plan> plans = packageManager.getPlans(packageId);
            if(CollectionUtils.eitherNullOrEmpty(plans)){
                return null;
            }

            return plans.stream().filter(x -> id.equals(x.getId())).findFirst().orElse(null);
        }
    }

    /**
     * Any exception from the lookup or the delete is logged only at trace level and swallowed, so
     * the caller cannot tell whether the accumulator was removed.
     */
    static void deleteQuotaAccumulators(String id) {
        try{
            logger.debugString(() -> "Deleting quota accumulator id - " + id);
            getQuotaAccumulatorManager().deleteQuotaAccumulator(id);
        }catch(Exception ex){
            logger.traceString(() -> "error while deleting quota accumulator - " + id + ", ex - " + ex.getMessage());
        }
    }
}
