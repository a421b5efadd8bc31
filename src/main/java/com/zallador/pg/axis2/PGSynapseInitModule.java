package com.zallador.pg.axis2;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Flow;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.Phase;
import org.apache.axis2.modules.Module;
import org.apache.log4j.MDC;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.core.axis2.SynapseMessageReceiver;

/**
 * Axis2 module that deploys the Synapse service and initializes the
 * environment it needs.
 */
public class PGSynapseInitModule implements Module {

	protected final static PGLoggingResources LOG_RES = new PGLoggingResources(
			PGSynapseInitModule.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	protected final static WmJournalLogger logger = LOG_RES.logger();

	public static final String SYNAPSE_MUST_UNDERSTAND_HANDLER = "SynapseMustUnderstandHandler";

	AxisModule axisModule;

	/**
	 * Stores host information in the logging context, loads the services,
	 * deploys the Synapse service if it is missing and initializes sandesha2
	 * when that module is available.
	 */
	@Override
	public void init(ConfigurationContext configurationContext,
			AxisModule axisModule) throws AxisFault {

		// Kept so that shutdown can find the handlers declared in this module's in and fault-in
		// flows.
		this.axisModule = axisModule;
		try {
			// log4j MDC values are held per thread, so these ip and host keys apply to logging
			// from the thread that runs init.
			InetAddress addr = InetAddress.getLocalHost();
			if (addr != null) {
				String ipAddr = addr.getHostAddress();
				if (ipAddr != null) {
					MDC.put("ip", ipAddr);
				}
				String hostname = addr.getHostName();
				if (hostname == null) {
					hostname = ipAddr;// if hostname not avlbl then re-use ip
										// addr
				}
				MDC.put("host", hostname);
			}
		} catch (UnknownHostException e) {
			// An unresolvable local host is only logged; init goes on without the ip and host MDC
			// keys.
			logger.warn("0050.0011", e);
		}

		// Services are loaded before the __SynapseService check below, so a service with that name
		// deployed from configuration is kept rather than replaced.
		configurationContext.getAxisConfiguration().getConfigurator()
				.loadServices();

		// disabling validation of the addressing action
		configurationContext.setProperty(
				"addressing.validateAction", Boolean.FALSE);

		logger.debug("0050.0012");

		AxisConfiguration axisConfig = configurationContext
				.getAxisConfiguration();

		if (axisConfig.getService("__SynapseService") == null) {
			deploySynapseService(axisConfig);
		}
		// Initialize the WS-RM
		AxisModule sandeshaAxisModule = configurationContext
				.getAxisConfiguration().getModule("sandesha2");
		// sandesha2 is initialized here only when that module is present in the configuration.
		if (sandeshaAxisModule != null) {
			Module sandesha2 = sandeshaAxisModule.getModule();
			sandesha2.init(configurationContext, sandeshaAxisModule);
		}

	}

	/**
	 * Builds a service with one in-out mediate operation, handled by SynapseMessageReceiver and
	 * exposed only over http and https.
	 */
	private void deploySynapseService(AxisConfiguration axisConfig)
			throws AxisFault {

		// Add synapse service to the axis configuration automatically
		AxisService synapseService = new AxisService(
				"__SynapseService");
		AxisOperation mediateOperation = new InOutAxisOperation(
				SynapseConstants.SYNAPSE_OPERATION_NAME);
		mediateOperation.setMessageReceiver(new SynapseMessageReceiver());
		synapseService.addOperation(mediateOperation);
		List<String> transports = new ArrayList<String>();
		// The service is exposed over HTTP and HTTPS
		transports.add("http");
		transports.add("https");
		synapseService.setExposedTransports(transports);
		axisConfig.addService(synapseService);
	}

	public void engageNotify(AxisDescription axisDescription) throws AxisFault {

	}

	/**
	 * No policy assertions are supported, and policy application and engagement notices are
	 * ignored.
	 */
	public boolean canSupportAssertion(Assertion assertion) {
		return false;
	}

	public void applyPolicy(Policy policy, AxisDescription axisDescription)
			throws AxisFault {
	}

	@Override
	public void shutdown(ConfigurationContext configurationContext)
			throws AxisFault {

		// The service is removed first, then the handler. axisModule is cleared last because
		// handler removal reads it, so a second shutdown skips handler removal.
		AxisConfiguration axisConfig = configurationContext
				.getAxisConfiguration();

		// Remove the synapse service from the AxisConfig.
		axisConfig.removeService("__SynapseService");

		// Remove the SynapseMustUnderstandHandler handler.
		this.removeSynapseMustUnderstandHandler(axisConfig);

		this.axisModule = null;
	}

	/**
	 * Gets the SynapseMustUnderstandHandler from the given flow.
	 * 
	 * @param flow
	 *            the flow to check for the SynapseMustUnderstandHandler
	 * @return SynapseMustUnderstandHandler handler description
	 */
	private HandlerDescription getSynapseMustUnderstandHandler(Flow flow) {
		// Returns the first handler with the given name, or null when the flow has none.
		HandlerDescription handler = null;
		int count = flow.getHandlerCount();
		for (int i = 0; i < count; i++) {
			HandlerDescription handlerDesc = flow.getHandler(i);
			if (handlerDesc.getName().equals(SYNAPSE_MUST_UNDERSTAND_HANDLER)) {
				handler = handlerDesc;
				break;
			}
		}

		return handler;
	}

	protected void removeSynapseMustUnderstandHandler(AxisConfiguration axisCfg) {
		// Does nothing if init never ran or shutdown already cleared the module.
		if (this.axisModule != null) {
			Flow inFlow = this.axisModule.getInFlow();
			HandlerDescription handler = this
					.getSynapseMustUnderstandHandler(inFlow);
			this.removeHandlerfromaPhase(handler, axisCfg.getInFlowPhases());

			Flow faultInFlow = this.axisModule.getFaultInFlow();
			handler = this.getSynapseMustUnderstandHandler(faultInFlow);
			this.removeHandlerfromaPhase(handler,
					axisCfg.getInFaultFlowPhases());
		}
	}

	/**
	 * Helper method to remove a handler from a list of Phases.
	 */
	private void removeHandlerfromaPhase(HandlerDescription handler,
			List<Phase> phaseList) {
		// A null handler is ignored. Only the first phase whose name matches the handler's phase
		// rule is changed.
		if (handler != null) {
			String phaseName = handler.getRules().getPhaseName();
			for (Phase phase : phaseList) {
				if (phase.getPhaseName().equals(phaseName)) {
					phase.removeHandler(handler);
					break;
				}
			}
		}
	}
}
