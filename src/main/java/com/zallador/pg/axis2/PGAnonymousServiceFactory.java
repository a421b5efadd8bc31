package com.zallador.pg.axis2;

import com.zallador.pg.config.PGConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.AxisServiceGroup;
import org.apache.axis2.description.OutOnlyAxisOperation;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.synapse.ServerContextInformation;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.DynamicAxisOperation;

/**
 * Gives the anonymous Axis2 services through which the gateway sends messages to native services.
 * There is one service for each combination of WS-Addressing, WS-RM and WS-Security, each engaging
 * the matching modules ("addressing", "sandesha2", "rampart"). All of them hand the responses to the
 * one {@link PGSynapseCallbackReceiver} of the gateway.
 */
public class PGAnonymousServiceFactory {

	private static final String SERVICE_PREFIX = "__PG_ANONYMOUS_SERVICE__";

	private static final String NONE = "__NONE__";
	private static final String ADDR_ONLY = "__ADDR_ONLY__";
	private static final String SEC_ONLY = "__SEC_ONLY__";
	private static final String RM_AND_ADDR = "__RM_AND_ADDR__";
	private static final String SEC_AND_ADDR = "__SEC_AND_ADDR__";
	private static final String RM_SEC_AND_ADDR = "__RM_SEC_AND_ADDR__";

	private static PGSynapseCallbackReceiver callbackReceiver;

	/**
	 * Gives the anonymous service for the given message options, creating it in the Axis2
	 * configuration on first use. WS-RM needs WS-Addressing, so it turns addressing on.
	 */
	public static synchronized AxisService getAnonymousService(PGConfiguration synCfg, AxisConfiguration axisCfg,
			boolean addressingOn, boolean rmOn, boolean securityOn) {

		String suffix;
		if (rmOn && securityOn) {
			suffix = RM_SEC_AND_ADDR;
		} else if (rmOn) {
			suffix = RM_AND_ADDR;
		} else if (securityOn) {
			suffix = addressingOn ? SEC_AND_ADDR : SEC_ONLY;
		} else {
			suffix = addressingOn ? ADDR_ONLY : NONE;
		}
		String serviceName = SERVICE_PREFIX + suffix;

		try {
			AxisService service = axisCfg.getService(serviceName);
			if (service == null) {
				service = createAnonymousService(synCfg, axisCfg, serviceName);
				try {
					if (addressingOn || rmOn) {
						service.engageModule(getModule(axisCfg, "addressing"), axisCfg);
					}
					if (rmOn) {
						service.engageModule(getModule(axisCfg, "sandesha2"), axisCfg);
					}
					if (securityOn) {
						service.engageModule(getModule(axisCfg, "rampart"), axisCfg);
					}
				} catch (AxisFault e) {
					axisCfg.removeServiceGroup(serviceName);
					throw e;
				}
			}
			return service;
		} catch (AxisFault e) {
			throw new SynapseException("Error creating the anonymous service " + serviceName, e);
		}
	}

	/**
	 * Gives the callback receiver of the anonymous services, creating it when the Axis2
	 * configuration is known. Gives null when there is none yet and no configuration is given.
	 */
	public static synchronized PGSynapseCallbackReceiver getCallbackReceiver(PGConfiguration synCfg,
			AxisConfiguration axisCfg) {
		if (callbackReceiver == null && axisCfg != null) {
			ServerContextInformation contextInformation = (ServerContextInformation) axisCfg
					.getParameterValue(SynapseConstants.SYNAPSE_SERVER_CTX_INFO);
			callbackReceiver = new PGSynapseCallbackReceiver(synCfg, contextInformation);
		}
		return callbackReceiver;
	}

	/**
	 * Removes the anonymous services from the Axis2 configuration and drops the callback receiver,
	 * so that the next send creates them again.
	 */
	public static synchronized void resetFactory(AxisConfiguration axisCfg) throws AxisFault {
		if (axisCfg != null) {
			List<String> names = new ArrayList<String>();
			for (String name : axisCfg.getServices().keySet()) {
				if (name.startsWith(SERVICE_PREFIX)) {
					names.add(name);
				}
			}
			for (String name : names) {
				axisCfg.removeServiceGroup(name);
			}
		}
		callbackReceiver = null;
	}

	private static AxisService createAnonymousService(PGConfiguration synCfg, AxisConfiguration axisCfg,
			String serviceName) throws AxisFault {

		PGSynapseCallbackReceiver receiver = getCallbackReceiver(synCfg, axisCfg);

		AxisService service = new AxisService(serviceName);
		service.setClientSide(true);

		AxisOperation outOnly = new OutOnlyAxisOperation(new QName("anonOutonlyOp"));
		outOnly.setMessageReceiver(receiver);
		outOnly.setSoapAction("");
		service.addOperation(outOnly);

		AxisOperation outIn = new DynamicAxisOperation(new QName("anonOutInOp"));
		outIn.setMessageReceiver(receiver);
		outIn.setSoapAction("");
		service.addOperation(outIn);

		AxisServiceGroup group = new AxisServiceGroup(axisCfg);
		group.setServiceGroupName(serviceName);
		group.addService(service);
		axisCfg.addServiceGroup(group);
		return service;
	}

	private static AxisModule getModule(AxisConfiguration axisCfg, String name)
			throws AxisFault {
		AxisModule module = axisCfg.getModule(name);
		if (module == null) {
			throw new AxisFault("Module " + name + " is not deployed");
		}
		return module;
	}
}
