package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.PgMenPolicyMediator;
import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.VersioningUtils;

import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.deployment.DeploymentException;
import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.ListMediator;

/**
 * This is a creation handler that recreates PgMen mediators from the
 * persisted policy definition and registers the policies (and, for aggregated
 * service scoped policies, their actions) found in it.
 *
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA})
public class PgMenPolicyCreationHandler implements ICreationHandler<GatewayAPI> {

    // Logging facility shared by this handler and any subclass.
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PgMenPolicyCreationHandler.class,
            ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
    protected static final PGLogger logger = LOG_RES.logger();

    public static final String DEFINITION_ELEMENT = "definition";

    // The apiId attribute of the persisted definition element
    public static final QName Q_SERVICE_KEY_ATTRIBUTE =
            new QName("", "apiId");
    public static final QName Q_DEFINITION_ELEMENT =
            new QName("http://ws.apache.org/ns/synapse", DEFINITION_ELEMENT);
      
    // ------------------------------------------------------------------------
    // This gets called during API creation.  We only want to rehydrate policies.
    // ------------------------------------------------------------------------
    public void handleCreate(OMElement vsdDefinition, Service service) 
    		throws DeploymentException {
    	
    	// The API name is registered as each policy's API name.
    	String ownerUser = service.getApiName();

        // Stays null when the definition has no apiId attribute, and every policy is then
        // registered with a null API id.
        String apiId = null;
        OMAttribute apiIdAttr = vsdDefinition.getAttribute(Q_SERVICE_KEY_ATTRIBUTE);
  
        if (apiIdAttr == null) {
            // A missing apiId is only logged; the policies are still rehydrated and registered.
            logger.warn("0070.0023", VersioningUtils.getServiceNameWithVersion(service));
        } else {
            apiId = apiIdAttr.getAttributeValue();
            //Add the apiId as parameter to the Service.
            service.addParameter("apiId", apiId);
        }

        // Any exception below is rethrown as a DeploymentException, including one thrown during
        // registration. Policies registered before the failure stay registered and the rest are skipped.
        try {
            // First, check for policy action list mediators.
            // They live in the policyActions element below the nested definition element.
            OMElement policiesElem = null;
            // Policies are only read from the synapse-namespace definition child. If it or its
            // policyActions child is absent, nothing is registered.
            OMElement defnElem = vsdDefinition.getFirstChildWithName(Q_DEFINITION_ELEMENT);
            if (defnElem != null) {
                policiesElem = defnElem.getFirstChildWithName(PgMenPolicyActionListMediatorFactory.POLICY_ACTIONS_LOCAL_NAME);
            }
            if (policiesElem != null) {
  
                // first create the mediator (e.g. list of PgMenPolicyMediators), and then register any policy
                // and aggregate policy / policy action found
                Properties prop = new Properties();
                // The versioned service name is passed to the mediator provider under this key.
                prop.put("VirtualService_Display_Name", VersioningUtils.getServiceNameWithVersion(service));
                ListMediator policyListMediator =
                		(ListMediator) getMediatorProvider().getMediator (policiesElem, prop);

                // Next, register aggregate policies / policy actions, if any
                List<Mediator>    medPolicies = policyListMediator.getList();
                // Reassigned for each PgMenPolicyMediator in the list.
                List<ScheduledPolicyInfo> policyInfos = null;
                PgMenPolicyMediator pgmenPolicy = null;
                
                for (Mediator m : medPolicies) {
                    if (m instanceof PgMenPolicyMediator) {
                    	pgmenPolicy = ((PgMenPolicyMediator) m);
                        policyInfos = pgmenPolicy.getPolicyInfos();
                    }
                    else {
                        // Other mediators in the list carry no policy infos and are skipped.
                        continue;
                    }
                    
                    if (policyInfos != null) {

                        for (ScheduledPolicyInfo nextSchedInfo : policyInfos) {

                            // first register any aggregate policies that might be present
                            PolicyType policyType = nextSchedInfo.getPolicyInfo().getPolicyType();
                    		// The flag is only ever set here, never cleared. One SlaAlert or
                    		// MonitorAlert policy marks the whole service.
                    		if (!service.isAggregatePolicyPresent() &&
                    			(policyType == PolicyType.SlaAlert ||
                    			 policyType == PolicyType.MonitorAlert)) {
	                            service.setAggregatePolicyPresent(true);
                    		}
                            
                            // now go ahead and register the policy and, if aggregated, its action
                            registerPolicy (ownerUser, apiId, nextSchedInfo);
                        }
                    }
                }
            }  
        } catch (Exception e) {
        	// A missing policies element is handled above; any other failure fails the creation
        	throw new DeploymentException(e);
        }
    }

    // ------------------------------------------------------------------------
    // Registers the policy and, for aggregated service scoped policies, its action
    // ------------------------------------------------------------------------
    protected void registerPolicy (String inSvcName,
    							   String inSvcKey,
    							   ScheduledPolicyInfo inSchedInfo) {

        // The policy info is changed in place before registration, so the same object carries the
        // API name and id afterwards.
        IPolicyInfo         policyInfo = inSchedInfo.getPolicyInfo();
        policyInfo.setApiName(inSvcName);
        // We need to set the service key on the policy
        // so that the policies are always done on service keys.
        policyInfo.setApiId(inSvcKey);
        
        // The registry comes from PgMenFactory on every call.
        IPolicyActionRegistry registry = PgMenFactory.getRegistry();
        
        // very first step: Register the policy...
        registry.registerPolicy (policyInfo);

        // next step: Register an aggregate action, if there is one
        if (inSchedInfo.getPolicyInfo().getScope() == PolicyScope.Service  &&
            inSchedInfo.isAggregatedEvent()) {
            Schedule            sched  = inSchedInfo.getSchedule();
            registry.registerPolicyAction (policyInfo, sched);
        }
 
    }
    
    // The provider bean is looked up on each call.
    protected IMediatorProvider getMediatorProvider() {
        return (IMediatorProvider) BeanConfigUtil.getInstance().
              getBean("mediatorProvider");
    }

	// No work is done before creation.
	@Override
	public void handlePreCreate(GatewayAPI api) throws Exception {
	}

	// No work is done after creation.
	@Override
	public void handlePostCreate(GatewayAPI api) throws Exception {
	}

	// Nothing is unregistered here on delete.
	@Override
	public void handleDelete(GatewayAPI api) throws Exception {
	}

}
