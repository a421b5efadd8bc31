package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Defines a PG Policy Enforcement step holding the policies configured for it.
 */
@SupportedServiceTypes({
    ServiceType.SOAP,
    ServiceType.REST_IN_SOAP_STACK
})
public class PgMenPolicyMediator extends AbstractMediator
{
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources (PgMenPolicyMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    // Bundle name and class loader come from the shared logging resources of this class.
    protected final String BUNDLE_NAME = LOG_RES.bundleName();	
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    // The policies to be checked during execution of the mediator
    protected List<ScheduledPolicyInfo> _policyInfoList = null;

    /**
     * Constructor.
     */
    public PgMenPolicyMediator()
    {
        super();
        
        _policyInfoList = new ArrayList<ScheduledPolicyInfo> ();
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean mediate(MessageContext synCtx)
    {
        // no mediation logic here, always continue
        return true;
    }

    /**
     * Get the policies configured for this mediator
     * @return Policies
     */
    public List<ScheduledPolicyInfo> getPolicyInfos()
    {
        return _policyInfoList;
    }

    /**
     * Configure the policies for this mediator
     * @param policyInfos Policies
     */
    public void setPolicyInfo(List<ScheduledPolicyInfo> policyInfos)
    {
        // Keeps the caller's list itself, not a copy. It must not be null, because addPolicyInfo
        // calls contains on it.
        _policyInfoList = policyInfos;
    }

    /**
     * Adds a policy to the mediator
     * @param policyInfo The policy to be added
     */
    public void addPolicyInfo(ScheduledPolicyInfo policyInfo)
    {
        // Duplicates by equals are rejected with a warning, so the list keeps the first instance
        // added.
        if (_policyInfoList.contains(policyInfo))
        {
    		LOG_RES.logger().warn("0070.0019", new Object [] {policyInfo.getPolicyInfo().getName(), policyInfo.getPolicyInfo().getServiceName()});
        }
        else
        {
            _policyInfoList.add(policyInfo);
            if (LOG_RES.logger().isDebugEnabled())
            {
                LOG_RES.logger().debug("0070.9999", new Object [] {"Adding Policy " + policyInfo.getPolicyInfo().getName() , policyInfo.getPolicyInfo().getServiceName()});
            }
        }
    }
}
