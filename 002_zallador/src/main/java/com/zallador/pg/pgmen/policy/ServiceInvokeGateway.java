/*
 * Holds the policy enforcers of one service and answers whether a request may proceed. Each
 * enforcer goes into one of two sets: one applied to every request, and one that takes the
 * consumer into account. Each requestCanProceed overload walks only its own set. The walk stops at
 * the first enforcer that rejects and keeps that enforcer's rejection details for
 * getRejectionDetails until the next call. An enforcer is admitted only when its service id equals
 * this gateway's id or one of its packages.
 */
package com.zallador.pg.pgmen.policy;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.service.IPackageRuntimeManager;
import com.zallador.pg.utils.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServiceInvokeGateway implements Serializable
{

    public static final String CONTEXT_KEY = "pgmen.service.invoke.gateway";

    private static final long serialVersionUID = 1L;

    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().
            getLoggingProvider().getLoggingResources(ServiceInvokeGateway.class, ILoggerProvider.LoggingFacility.MEN);
    //-------------------------------

    private Set<IPolicyEnforcer> consumerSensitiveEnforcers;
    /**
     * Both sets are HashSets, so enforcers run in no defined order and the same enforcer object
     * added twice is kept once.
     */
    private Set<IPolicyEnforcer> consumerAgnosticEnforcers;

    private String apiId;
    /**
     * Cleared at the start of each check and set only by a rejecting enforcer.
     */
    private RejectionDetails rejectionDetails;

    public ServiceInvokeGateway(String apiId)
    {
        // A null or empty id is rejected before any field is set.
        if (CollectionUtils.eitherNullOrEmpty(apiId))
        {
            Object[] params =
            {
                apiId
            };
            LOG_RES.logger().error("0202.0007", params);
            throw new IllegalArgumentException(LOG_RES.getLocalizedMessage("0202.0007", params));
        }

        this.apiId = apiId;
        this.consumerSensitiveEnforcers = new HashSet<>();
        this.consumerAgnosticEnforcers = new HashSet<>();
    }//-------------------------------


    public boolean requestCanProceed()
    {
        // An empty set yields true.
        boolean rc = true;

        // Reset first, so details from an earlier call never survive a pass.
        this.rejectionDetails = null;
        for (IPolicyEnforcer nextEnforcer : this.consumerAgnosticEnforcers)
        {
            if (!this.invokeAllowed(nextEnforcer, null))
            {
                rc = false;
                // Later enforcers are not asked once one rejects; which one rejects first depends
                // on the set's iteration order.
                break;
            }
        }

        return rc;
    }//-------------------------------


    public boolean requestCanProceed(String inConsumerName)
    {
        boolean rc = true;

        this.rejectionDetails = null;
        // Only consumer-sensitive enforcers are asked here; the consumer-agnostic set is ignored.
        for (IPolicyEnforcer nextEnforcer : this.consumerSensitiveEnforcers)
        {
            if (!this.invokeAllowed(nextEnforcer, inConsumerName))
            {
                rc = false;
                break;
            }
        }

        return rc;
    }//-------------------------------


    private boolean invokeAllowed(IPolicyEnforcer inEnforcer, String inConsumerName)
    {
        // A null or empty consumer selects the no-argument check, so a consumer-sensitive enforcer
        // then evaluates its rules without the consumer test.
        boolean rc = CollectionUtils.eitherNullOrEmpty(inConsumerName) ?
                inEnforcer.requestCanProceed() : inEnforcer.requestCanProceed(inConsumerName);
        if (!rc)
        {
            // Stored before logging, because the log line reads the policy, key, code and alert
            // message from it.
            this.rejectionDetails = inEnforcer.getRejectionDetails();

            Object[] params =
            {
                inEnforcer.getServiceName(),
                this.rejectionDetails.getPolicyName(),
                this.rejectionDetails.getCollectionKey(),
                this.rejectionDetails.getFailureCode(),
                this.rejectionDetails.getAlertMessage()
            };
            LOG_RES.logger().info("0202.0022", params);
        }
        else if (LOG_RES.logger().isTraceEnabled())
        {

            // These parameters are built only when trace logging is enabled.
            Object[] params =
            {

                inEnforcer.getPolicyInfo().getApiName(), inEnforcer.getPolicyName()
            };
            LOG_RES.logger().trace("0202.0021", params);

        }

        return rc;
    }//-------------------------------


    public String getServiceName()
    {
        return this.apiId;
    }//-------------------------------


    public Collection<IPolicyEnforcer> getEnforcers()
    {
        // Returns a new set, so callers can change it without affecting the gateway; the enforcers
        // inside are shared, not copied.
        HashSet<IPolicyEnforcer> returnSet = new HashSet<IPolicyEnforcer>();
        returnSet.addAll(this.consumerAgnosticEnforcers);
        return returnSet;
    }//-------------------------------


    public Collection<IPolicyEnforcer> getEnforcersForConsumers()
    {
        HashSet<IPolicyEnforcer> returnSet = new HashSet<IPolicyEnforcer>();
        returnSet.addAll(this.consumerSensitiveEnforcers);
        return returnSet;
    }//-------------------------------


    public void addEnforcer(IPolicyEnforcer inEnforcer)
    {
        // Validation runs before insertion, so an invalid enforcer is never stored.
        this.validateEnforcer(inEnforcer);
        this.consumerAgnosticEnforcers.add(inEnforcer);
    }//-------------------------------


    public void addEnforcerForConsumers(IPolicyEnforcer inEnforcer)
    {
        this.validateEnforcer(inEnforcer);
        this.consumerSensitiveEnforcers.add(inEnforcer);
    }//-------------------------------


    public RejectionDetails getRejectionDetails()
    {
        return this.rejectionDetails;
    }//-------------------------------


    private void validateEnforcer(IPolicyEnforcer inEnforcer) throws IllegalArgumentException
    {
        //check that the enforcer is not NULL...
        if (inEnforcer == null)
        {
            LOG_RES.logger().error("0202.0023");
            throw new IllegalArgumentException(LOG_RES.getLocalizedMessage("0202.0023"));
        }

        //check that the apiId in the enforcer matches that of our own or one of its packages...
        String enforcerName = inEnforcer.getServiceName();
        List<String> packageId = new ArrayList<>();
        // The bean is fetched on every validation. When it is absent or reports no packages, only
        // an exact id match is accepted.
        IPackageRuntimeManager pkgRuntimeMgr = getPackageRuntimeManager();
        if (pkgRuntimeMgr != null)
        {
            List<String> packages = pkgRuntimeMgr.getPackages(this.apiId);
            if (packages != null)
            {
                packageId.addAll(packages);
            }
        }
        // For example, gateway id "a" with packages ["p1"] accepts enforcers for "a" or "p1" and
        // rejects one for "b".
        if (!this.apiId.equals(enforcerName) && !packageId.contains(enforcerName))
        {
            Object[] params =
            {
                inEnforcer.getPolicyInfo().getApiName(), enforcerName
            };

            LOG_RES.logger().error("0202.0024", params);
            throw new IllegalArgumentException(LOG_RES.getLocalizedMessage("0202.0024", params));
        }

    }//-------------------------------

    private IPackageRuntimeManager getPackageRuntimeManager()
    {
        return (IPackageRuntimeManager) ConfigProvider.getInstance().
                getBeanProvider().getBean("packageDeploymentManager");
    }//-------------------------------
    
}//EOC
