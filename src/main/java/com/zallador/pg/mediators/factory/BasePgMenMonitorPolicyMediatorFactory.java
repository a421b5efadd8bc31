/*
 * Builds the mediator for a monitor policy element: a BasePolicyConfigFactory turns the element
 * into ScheduledPolicyInfo, interval settings are copied from the properties, and the info is
 * attached to a new PgMenPolicyMediator. When the policy's report name is EnforcePolicy-HardLimit,
 * that mediator is wrapped in a list mediator followed by an EnforcingMediator. Subclasses can
 * replace the config factory and the wrapping list mediator by overriding the two protected hooks.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.EnforcingMediator;
import com.zallador.pg.mediators.PgMenPolicyMediator;
import com.zallador.pg.mediators.variables.MediatorFactoryUtils;
import com.zallador.pg.pgmen.policy.config.BasePolicyConfigFactory;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;

import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.mediators.AbstractListMediator;

/*
 * The implementation of pgmen monitor policy mediator factory. It can be used a base for custom monitor 
 * policy mediator factories.
 */
public class BasePgMenMonitorPolicyMediatorFactory extends PgMenBaseMediatorFactory implements MediatorFactory {
    
    protected static final ILoggingResources LOG_RES = ConfigProvider
            .getInstance().getLoggingProvider().getLoggingResources(
                BasePgMenMonitorPolicyMediatorFactory.class,
                ILoggerProvider.LoggingFacility.MEN_RUNTIME);
    
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    public static final String POLICY_MONITOR_NAME = "monitor";
    
    // it returns the name of the bundle, containing the messages properties
    protected String getBundleName() {
        return LOG_RES.bundleName();
    }    

    public Mediator createSpecificMediator(OMElement elem, Properties props) { 
        // The display name is read from the properties and handed to the config factory before the
        // element is parsed.
        String serviceDisplayName = props.getProperty("VirtualService_Display_Name");
        BasePolicyConfigFactory polFactory = createPolicyConfigFactory();
        polFactory.setServiceDisplayName(serviceDisplayName);        
        PgMenPolicyMediator pgmenMediator = null;
        ScheduledPolicyInfo scheduledPolicyInfo = null;
        
        // Only an element whose name matches getTagQName is parsed; anything else, including null,
        // is logged as a warning and no mediator is built.
        if (elem != null && elem.getQName().equals(getTagQName())) {              
            pgmenMediator = new PgMenPolicyMediator();
  
            scheduledPolicyInfo = polFactory.createMonitorPolicy(elem);
            
            MediatorFactoryUtils.populateIntervalAndIntervalUnit(props, scheduledPolicyInfo);
            
            pgmenMediator.addPolicyInfo(scheduledPolicyInfo);
        } else {
            LOG_RES.logger().warn("0070.0021", new Object[] { elem });
        }
        
        // For a hard limit the list runs the policy mediator first and the EnforcingMediator after
        // it; for any other report name, or when parsing was skipped, the bare mediator is
        // returned, which is null in the skipped case.
        if (scheduledPolicyInfo != null && "EnforcePolicy-HardLimit".equals(scheduledPolicyInfo.getPolicyInfo().getReportName())) {
            AbstractListMediator throttleMediator = getThrottleMediator();
            throttleMediator.getList().add(pgmenMediator);
            throttleMediator.getList().add(new EnforcingMediator());
            return throttleMediator;
          }
        return pgmenMediator;
    }
    
    protected BasePolicyConfigFactory createPolicyConfigFactory() {
        return new BasePolicyConfigFactory(_serviceName);
    } 
    
    
    protected AbstractListMediator getThrottleMediator() {
        return new AbstractListMediator() { }; // Need to create anomymous class instance as AbstractListMediator.. is an abstract class
      }
    
    @Override
    public String getLocalName() {
        return POLICY_MONITOR_NAME;
    }
}
