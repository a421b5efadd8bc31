/*
 * A Synapse mediator that holds a list of scheduled policy infos. Its mediate method opens a
 * tracer named after the class and returns true without reading the message, so the flow
 * continues. The list starts empty. setPolicyInfo can replace it, and addPolicyInfo appends
 * entries but skips duplicates with a warning.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 *	Mediator that holds the scheduled policy infos; its mediation only traces and continues the flow.
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA, ServiceType.GRAPHQL})
public class PgMenPolicyMediator extends AbstractMediator {
	/**
	 * This class uses a specific logger
	 * 
	 */
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(PgMenPolicyMediator.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
    // This is taken from the logging resources on each instance.
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    // This is non-null after construction unless setPolicyInfo is given null; addPolicyInfo calls
    // contains on it without a check.
    protected List<ScheduledPolicyInfo> _policyInfoList = null; 
    
    public PgMenPolicyMediator () {
    	
    	super();
        _policyInfoList = new ArrayList<>();
    }

    @Override
    public boolean mediate (MessageContext synCtx) {
    	 
    	// The tracer only marks this step in a trace, and returning true tells Synapse to go on
    	// with mediation.
    	try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(PgMenPolicyMediator.class.getSimpleName())) {
    		
    		
    		boolean result = true;
    		
    	
    		return result;
    	
    	}
    	
    }

    protected String getBundleName () {
    	
        return LOG_RES.bundleName();
    }

    public List<ScheduledPolicyInfo> getPolicyInfos () {

        return _policyInfoList;
    }

    // The list reference passed in is stored as is, so later addPolicyInfo calls change the
    // caller's list.
    public void setPolicyInfo (List<ScheduledPolicyInfo> policyInfos) {

        this._policyInfoList = policyInfos;
    }
    public void addPolicyInfo(ScheduledPolicyInfo policyInfo) {

        // Duplicates are found with contains, so ScheduledPolicyInfo.equals decides them. A
        // duplicate is logged as 0070.0019 with its policy name and API name and is not added.
        if (_policyInfoList.contains(policyInfo)) {

            LOG_RES.logger().warn("0070.0019", new Object[]{policyInfo.getPolicyInfo().getName(), policyInfo.getPolicyInfo().getApiName()});
        } else {

            _policyInfoList.add(policyInfo);

            // The check skips building the message array when debug is off.
            if (LOG_RES.logger().isDebugEnabled()) {

                 LOG_RES.logger().debug("0070.9999", new Object[]{"Adding Policy " + policyInfo.getPolicyInfo().getName(), policyInfo.getPolicyInfo().getApiName()});
            }
        }
    }

}
