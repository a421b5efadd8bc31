/*
 * Builds the mediator for an SLA policy element in the same way as the monitor factory, with one
 * addition: a consumerSpecificCounter parameter of the PolicyAction found in the properties
 * decides whether the policy info uses a separate counter. The element becomes ScheduledPolicyInfo
 * through a BasePolicyConfigFactory, gets its interval settings from the properties, and is
 * attached to a new PgMenPolicyMediator, which is wrapped with an EnforcingMediator for hard-limit
 * policies.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.EnforcingMediator;
import com.zallador.pg.mediators.PgMenPolicyMediator;
import com.zallador.pg.mediators.variables.MediatorFactoryUtils;
import com.zallador.pg.pgmen.policy.config.BasePolicyConfigFactory;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;
import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.mediators.AbstractListMediator;

/*
 * The implementation of pgmen sla policy mediator factory. It can be used a base for custom sla 
 * policy mediator factories.
 */
public class BasePgMenSlaPolicyMediatorFactory extends PgMenBaseMediatorFactory implements MediatorFactory {
    
    protected static final ILoggingResources LOG_RES = ConfigProvider
            .getInstance().getLoggingProvider().getLoggingResources(
                BasePgMenSlaPolicyMediatorFactory.class,
                ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
    
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    public static final String POLICY_SLA_NAME = "sla";
    
    // it returns the name of the bundle, containing the messages properties
    protected String getBundleName() {
        return LOG_RES.bundleName();
    }    

    public Mediator createSpecificMediator(OMElement elem, Properties props) { 
        String serviceDisplayName = props.getProperty("VirtualService_Display_Name");
        PolicyAction policyAction = (PolicyAction) props.get("PolicyAction");
        // The counter flag is worked out before the tag check, from the PolicyAction stored under
        // the PolicyAction property.
        Boolean useSeparateCounter = canUseSeparateCounter(policyAction);
        BasePolicyConfigFactory polFactory = createPolicyConfigFactory();
        polFactory.setServiceDisplayName(serviceDisplayName);        
        PgMenPolicyMediator pgmenMediator = null;
        ScheduledPolicyInfo scheduledPolicyInfo = null;
        
        if (elem != null && elem.getQName().equals(getTagQName())) {              
            pgmenMediator = new PgMenPolicyMediator();
  
            scheduledPolicyInfo = polFactory.createSlaPolicy(elem);
            // The flag is copied as it is, so null reaches the policy info when the parameter is
            // not configured.
            scheduledPolicyInfo.getPolicyInfo().setUseSeparateCounter(useSeparateCounter);
            MediatorFactoryUtils.populateIntervalAndIntervalUnit(props, scheduledPolicyInfo);
            
            pgmenMediator.addPolicyInfo(scheduledPolicyInfo);
        } else {
            LOG_RES.logger().warn("0070.0022", new Object[] { elem });
        }
        
        // A hard-limit report name returns a list mediator with the policy mediator first and the
        // EnforcingMediator second; otherwise the bare mediator is returned, null if the element
        // did not match.
        if (scheduledPolicyInfo != null && "EnforcePolicy-HardLimit".equals(scheduledPolicyInfo.getPolicyInfo().getReportName())) {
            AbstractListMediator throttleMediator = getThrottleMediator();
            throttleMediator.getList().add(pgmenMediator);
            throttleMediator.getList().add(new EnforcingMediator());
            return throttleMediator;
          }
        
        return pgmenMediator;
    }
    
    private Boolean canUseSeparateCounter(PolicyAction policyAction) {
        LOG_RES.logger().traceString(() -> "fetching whether to use separate counter for policy action - " + policyAction.getId());
        List<String> policyParameterValue = ConvertorHelper.getPolicyParameterValue("consumerSpecificCounter", policyAction.getParameters());
        LOG_RES.logger().traceString(() -> "Use Separate counter for consumer policy action parameter - " + policyParameterValue);
        // Three outcomes: null when the parameter is absent or has no values, otherwise
        // Boolean.parseBoolean of the first value, so ["TRUE"] gives true and ["yes"] or ["1"]
        // gives false; later values are ignored.
        Boolean useSeparateCounter = null != policyParameterValue && !policyParameterValue.isEmpty() ? Boolean.parseBoolean(policyParameterValue.get(0)) : null;
        LOG_RES.logger().traceString(() -> "Use Separate counter - " + useSeparateCounter);
        return useSeparateCounter;
    }

    /**
     * Subclasses override this to supply a different config factory; the default is bound to the
     * inherited _serviceName.
     */
    protected BasePolicyConfigFactory createPolicyConfigFactory() {
        return new BasePolicyConfigFactory(_serviceName);
    } 
    
    
    /**
     * Each call yields a new empty list mediator, so wrapped policies never share a list.
     */
    protected AbstractListMediator getThrottleMediator() {
        return new AbstractListMediator() { }; // Need to create anomymous class instance as AbstractListMediator.. is an abstract class
      }
    
    @Override
    public String getLocalName() {
        return POLICY_SLA_NAME;
    }
}
