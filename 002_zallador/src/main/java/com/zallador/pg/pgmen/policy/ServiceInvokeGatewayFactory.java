package com.zallador.pg.pgmen.policy;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.service.IPackageRuntimeManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a gateway holding one enforcer per rejecting policy of an API and of its packages.
 */
public abstract class ServiceInvokeGatewayFactory
{
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().
            getLoggingProvider().getLoggingResources(ServiceInvokeGatewayFactory.class, ILoggerProvider.LoggingFacility.MEN);
    //-------------------------------

    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    //-------------------------------

    public static ServiceInvokeGateway create(String apiId, Service service, RuntimeScope scope)
    {

        if (CollectionUtils.eitherNullOrEmpty(apiId))
        {
            Object[] params =
            {
                apiId
            };
            LOG_RES.logger().error("0202.0025", params);
            throw new IllegalArgumentException(LOG_RES.getLocalizedMessage("0202.0025", params));
        }

        // The gateway constructor repeats the same empty-id check using its own message.
        ServiceInvokeGateway returnGateway = new ServiceInvokeGateway(apiId);

        //Let's query our policy manager to get the policies that are out there for this service
        Set<IPolicyInfo> rejectingInfos = ServiceInvokeGatewayFactory.lookupRejectingPolicies(apiId, service, scope);
        IPackageRuntimeManager prm = getPackageRuntimeManager();
        if (prm != null)
        {
            List<String> packRefs = prm.getPackages(apiId);
            if (packRefs != null)
            {
                packRefs.stream()
                        .forEach(packId
                                -> rejectingInfos.addAll(ServiceInvokeGatewayFactory.lookupRejectingPolicies(packId, service, null)));
            }
        }

        // Each policy becomes its own enforcer. Because validateEnforcer accepts the API id or its
        // packages, every policy found here passes.
        for (IPolicyInfo nextInfo : rejectingInfos)
        {
            //Whether we are working with a Scoped Event Policy or a non-scoped Event policy. The scopeKey
            //Will effectively be whatever we want to use as a Accumulator Cache key.
            String scopeKey = ServiceInvokeGatewayFactory.getScope(nextInfo);

            //SLA policies are enforced per consumer, all others for every request.
            if (ServiceInvokeGatewayFactory.policyRequiresConsumer(nextInfo))
            {
                returnGateway.addEnforcerForConsumers(new PolicyEnforcer(nextInfo, scopeKey));
            }
            else
            {
                returnGateway.addEnforcer(new PolicyEnforcer(nextInfo, scopeKey));
            }
        }

        //Return the gateway with whatever policy enforcers we could muster up.
        return returnGateway;

    }//-------------------------------

    protected String getBundleName()
    {
        return LOG_RES.bundleName();
    }

    /**
     * The returned value becomes the enforcer's collection key, and through it the accumulator
     * cache key.
     */
    private static String getScope(IPolicyInfo nextInfo)
    {
        if (nextInfo instanceof ScopedEventPolicyInfo)
        {
            return ((ScopedEventPolicyInfo) nextInfo).getScopeKey();
        }
        else
        {
            return nextInfo.getApiId();
        }

    }//-------------------------------

    /**
     * Runs the lookup under this class's loader as the thread context class loader, then restores
     * the previous loader in the finally block.
     */
    private static Set<IPolicyInfo> lookupRejectingPolicies(String apiId, Service service, RuntimeScope runtimeScope)
    {
        //save the current context classloader
        ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();
        Set<IPolicyInfo> returnInfos;
        try
        {
            ClassLoader myLoader = ServiceInvokeGatewayFactory.class.getClassLoader();
            LOG_RES.logger().debug("0201.0028",
                    new Object[]
                    {
                        myLoader
                    });

            //explicity set the context classloader to be our classloader. 
            Thread.currentThread().setContextClassLoader(myLoader);

            //now do the needed lookup.
            returnInfos = ServiceInvokeGatewayFactory.lookupPoliciesDetails(apiId, service, runtimeScope);
        }
        finally
        {
            //no matter what happens, set the context classloader back to what it was before.
            LOG_RES.logger().debug("0201.0033", new Object[]
            {
                (oldTccl == null ? null : oldTccl.getClass().getName())
            });
            Thread.currentThread().setContextClassLoader(oldTccl);
        }

        return returnInfos;

    }//------------------------------------

    /**
     * Finds nothing unless the service reports an aggregate policy. The service must be non-null.
     */
    private static Set<IPolicyInfo> lookupPoliciesDetails(String apiId, Service service, RuntimeScope runtimeScope)
    {
        HashSet<IPolicyInfo> returnInfos = new HashSet<>();

        //First check to see if this service has an aggregate policy
        if (service.isAggregatePolicyPresent())
        {

            List<IPolicyInfo> policiesToEnforce = null;

            //Use the scoped policies when a runtime scope is given
            if (runtimeScope != null)
            {

                // A given runtime scope selects scoped policies; without one, the policy manager's
                // full list for the id is used.
                policiesToEnforce = BaseConfigManager.collectScopedPolicies(apiId, runtimeScope);

            }
            else
            {
                policiesToEnforce = PgMenPolicyManager.inst().getPolicies(apiId);

            }

            // Only conditional policies with a rejection code are kept. All others cannot reject a
            // request.
            for (IPolicyInfo nextInfo : policiesToEnforce)
            {
                if (ServiceInvokeGatewayFactory.policySupportsRejection(nextInfo))
                {
                    returnInfos.add(nextInfo);
                }
            }
        }

        return returnInfos;
    }//-------------------------------  

//Test for whether indeed the policy is meant for the request consumer or not

    private static boolean policyRequiresConsumer(IPolicyInfo inInfo)
    {
        // Wrappers are unwrapped first, so a wrapped SLA policy still counts as
        // consumer-sensitive.
        return (BaseConfigManager.getWrappedIPolicyInfo(inInfo) instanceof SlaPolicyInfo);
    }//-------------------------------

//Test whether the policy is a conditional policy with a rejection code

    private static boolean policySupportsRejection(IPolicyInfo inInfo)
    {
        boolean rc = false;
        //test 1: is the policy a conditional policy
        if (BaseConfigManager.getWrappedIPolicyInfo(inInfo) instanceof ConditionalPolicyInfo)
        {
            ConditionalPolicyInfo condInfo = (ConditionalPolicyInfo) BaseConfigManager.getWrappedIPolicyInfo(inInfo);

            //test 2: is there a failure code set to be returned if the policy is not met
            String rejectionCode = condInfo.getRejectionCode();
            // A null or empty rejection code excludes the policy.
            if (!CollectionUtils.neitherNullNorEmpty(rejectionCode))
            {
                return rc;
            }

            rc = true;
        }

        return rc;
    }//-------------------------------

    private static IPackageRuntimeManager getPackageRuntimeManager()
    {
        return (IPackageRuntimeManager) ConfigProvider.getInstance().
                getBeanProvider().getBean("packageDeploymentManager");
    }//-------------------------------

}//EOC
