/*
 * When a virtual service is created, finds the monitorPolicies element under its definition and
 * builds it into a list mediator through the mediatorProvider bean. It then registers every policy
 * held by that list's PgMenPolicyMediator children with the PgMen registry. It also copies the
 * service key attribute into a service parameter and flags the service as having aggregate
 * policies when an SLA or monitor alert appears. Exceptions from building or registering are
 * logged and rethrown as DeploymentException.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.PgMenPolicyMediator;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.List;
import java.util.Properties;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.ListMediator;

/**
 * Registers the monitoring policies of a virtual service when the service is created.
 */

@SupportedServiceTypes({
	ServiceType.SOAP,
	ServiceType.REST_IN_SOAP_STACK,
	ServiceType.REST, 
	ServiceType.ODATA
})

public class PgMenPolicyCreationHandler implements ICreationHandler {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PgMenPolicyCreationHandler.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	
	protected static final WmJournalLogger logger = LOG_RES.logger();

    @Override
    public void handleCreate(OMElement vsdDefinition, Service service)
			throws DeploymentException {

        String serviceName = service.getName();
        String serviceKey = null;
        OMAttribute serviceKeyAttr = vsdDefinition.getAttribute(PGServiceFactory.Q_SERVICE_KEY_ATTRIBUTE);
        // A missing key only triggers a warning: no cs_service_key parameter is added, and
        // policies are registered with a null key.
        if (serviceKeyAttr == null) {
            logger.warn("0070.0023", VersioningUtils.getServiceNameWithVersion(service));
        } else {
            serviceKey = serviceKeyAttr.getAttributeValue();
            service.addParameter("cs_service_key", serviceKey);
        }
		try {
			OMElement policiesElem = null;
            // Both the definition element and the policies element are optional; if either is
            // absent, nothing is registered and the method returns normally.
            OMElement defnElem = vsdDefinition.getFirstChildWithName(PGServiceFactory.Q_DEFINITION_ELEMENT);
            if (defnElem != null) {
                policiesElem = defnElem.getFirstChildWithName(PgMenPolicyActionListMediatorFactory.POLICY_ACTIONS_LOCAL_NAME);
            }
			if (policiesElem != null) {

				Properties prop = new Properties();
                // The policy factories read this key as the display name, so it carries the
                // versioned name rather than service.getName().
                prop.put("VirtualService_Display_Name", VersioningUtils.getServiceNameWithVersion(service));
				// If the provider returns something other than a ListMediator, or null, the
				// resulting ClassCastException or NullPointerException is caught below and becomes
				// a DeploymentException.
				ListMediator policyListMediator = (ListMediator) getMediatorProvider().getMediator(policiesElem, prop);

				// Register the policies of every PgMenPolicyMediator in the list.
				List<Mediator> medPolicies = policyListMediator.getList();
	            List<ScheduledPolicyInfo> policyInfos = null;
	            PgMenPolicyMediator pgmenPolicy = null;
				for (Mediator m : medPolicies) {
				    // Null entries and other mediator kinds are skipped, since instanceof is false
				    // for them.
				    if (m instanceof PgMenPolicyMediator) {
				        pgmenPolicy = (PgMenPolicyMediator)m;
				        policyInfos = pgmenPolicy.getPolicyInfos();
				        if (policyInfos != null) {
				            for (ScheduledPolicyInfo nextSchedInfo : policyInfos) {
	                            PolicyType policyType = nextSchedInfo.getPolicyInfo().getPolicyType();
	                            // The flag is only ever set, never cleared, so one alert policy
	                            // marks the service whatever the later policies are.
	                            if (!service.isAggregatePolicyPresent() && 
	                                (policyType == PolicyType.SlaAlert || 
	                                 policyType == PolicyType.MonitorAlert)) {
	                                // alert policies mark the service as having aggregated policies
	                                service.setAggregatePolicyPresent(true);
	                            }   
                                // Every policy is registered whatever its type, and policies
                                // registered before a later failure stay registered.
                                registerPolicy(serviceName, serviceKey, nextSchedInfo);
				            }
				        }
				    }
				}
			}
		} catch (Exception pgmenCrE) {
			// failures while registering policies fail the creation of the service
			Object[] params = new Object[] {VersioningUtils.getServiceNameWithVersion(service), pgmenCrE.getMessage()};
			logger.error("0070.0040", params, pgmenCrE);
			throw new DeploymentException(this.getClass(), pgmenCrE, "0070.0040", params);
		}
	}

    /**
     * Register the specified policy information and any associated information for recurring events.
     * 
     * @param inSvcName the service name (w/version)
     * @param inSvcKey the service key
     * @param inSchedInfo the scheduled policy information
     */
    protected void registerPolicy(String inSvcName, String inSvcKey,
            ScheduledPolicyInfo inSchedInfo) {
        IPolicyInfo policyInfo = inSchedInfo.getPolicyInfo();

        // handleCreate passes service.getName() here, and the key may be null.
        policyInfo.setServiceName(inSvcName);
        policyInfo.setServiceKey(inSvcKey);
        PgMenFactory.getRegistry().registerPolicy(policyInfo);

        // service-scoped aggregated events also get their scheduled action registered
        if (inSchedInfo.getPolicyInfo().getScope() == PolicyScope.Service && inSchedInfo.isAggregatedEvent()) {
            Schedule sched = inSchedInfo.getSchedule();
            PgMenFactory.getRegistry().registerPolicyAction(policyInfo, sched);
        }
    }

	protected IMediatorProvider getMediatorProvider() {
		// Looked up from the configuration on every call; it is protected, so a subclass can
		// supply another provider.
		return (IMediatorProvider)ConfigUtil.getInstance().getBean("mediatorProvider");
	}
}
