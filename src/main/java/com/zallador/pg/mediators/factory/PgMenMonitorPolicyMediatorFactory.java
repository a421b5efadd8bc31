/*
 * Builds a PgMenPolicyMediator holding a single monitor policy made by
 * PolicyConfigFactory.createMonitorPolicy, named with the inherited service name and the display
 * name found in Properties. Elements that are null or carry another tag are only logged and
 * produce null.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.PgMenPolicyMediator;
import com.zallador.pg.pgmen.policy.config.PolicyConfigFactory;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;

import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

/**
 * Creates Monitor Mediators from OMElements.
 */
public class PgMenMonitorPolicyMediatorFactory extends
		PgMenBaseMediatorFactory implements MediatorFactory {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			PgMenMonitorPolicyMediatorFactory.class,
			PGLoggingResources.LoggingFacility.MEDIATORS);
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	public static final String POLICY_MONITOR_NAME = "monitor";

	/**
	 * Creates the mediator.
	 * 
	 * @param elem
	 *            OMElement that defines mediator configuration.
	 * @param props
	 *            Properties.
	 * @return Mediator The newly created mediator.
	 */
	@Override
	public Mediator createSpecificMediator(OMElement elem, Properties props) {

		// A null props throws before the element is checked. PgMenPolicyCreationHandler sets this
		// key to the versioned service name.
		String serviceDisplayName = props.getProperty("VirtualService_Display_Name");
		// _serviceName is read at each call, so the value set on this factory at that moment is
		// used.
		PolicyConfigFactory polFactory = new PolicyConfigFactory(_serviceName);

		polFactory.setServiceDisplayName(serviceDisplayName);

		PgMenPolicyMediator pgmenMediator = null;

		if (elem == null || !elem.getQName().equals(getTagQName())) {
			LOG_RES.logger().warn("0070.0021", new Object[]{elem});
		} else {
			pgmenMediator = new PgMenPolicyMediator();

			// Each mediator built here carries exactly one policy, which the creation handler
			// later registers.
			ScheduledPolicyInfo scheduledPolicyInfo = polFactory.createMonitorPolicy(elem);
			pgmenMediator.addPolicyInfo(scheduledPolicyInfo);
		}

		return pgmenMediator;
	}
	
    @Override
    public String getLocalName() {
        return POLICY_MONITOR_NAME;
    }

}
