package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.mediators.PGDynamicFaultMediator;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * Helper class common to various policy engine traps in PG, such as Auth and Policy Violation detectors.
 */
public class PolicyEngineHelper {

	/**
	 * Reset the fault handler status after a fault is processed.  This is needed to support the generation of 
	 * policy violations on subsequent invocations.
	 * @param msgCtx
	 */
	public static void resetFaultHandler(MessageContext msgCtx) {
		AxisService as = msgCtx.getAxisService();
		if (as != null) {
			String serviceName = as.getName();
			// The Axis service name is the lookup key. With no Axis service or no matching
			// service, nothing is reset.
			Service pgService = getServiceManager().get(serviceName);
			if (pgService != null) {
				// Only the target in-line fault sequence is searched.
				PGDynamicFaultMediator faultMediator = findFaultMediator(pgService.getTargetInLineFaultSequence());
				if (faultMediator != null) {
					faultMediator.resetForNextThread();
				}
			}
		}
	}
	
	/**
	 * Test the fault handler status after a fault is processed.  This is needed to find auth violations and 
	 * policy evaluation exceptions raised by Synapse.
	 * @param msgCtx
	 * @return true if the service's fault mediator has processed a fault
	 */
	public static boolean isFaultHandlerInvoked(MessageContext msgCtx) {
		boolean invoked = false;

		AxisService as = msgCtx.getAxisService();
		if (as != null) {
			String serviceName = as.getName();
			Service pgService = getServiceManager().get(serviceName);
			if (pgService != null) {
				PGDynamicFaultMediator faultMediator = findFaultMediator(pgService.getTargetInLineFaultSequence());
				// False when there is no service, no fault mediator, or no processed fault.
				invoked = faultMediator != null && faultMediator.isFaultProcessed();
			}
		}
		return invoked;
	}
	
	
	/**
	 * Depth-first search through nested sequences that returns the first match. The result is null
	 * for a null mediator, or for one that is neither a fault mediator nor a sequence. Every list
	 * element is cast to Mediator.
	 */
	static PGDynamicFaultMediator findFaultMediator(Mediator mediator) {
		PGDynamicFaultMediator faultMed = null;
		if (mediator != null) {
			if (mediator instanceof PGDynamicFaultMediator) {
				faultMed = (PGDynamicFaultMediator)mediator; 
			}
			else if (mediator instanceof SequenceMediator) {
				SequenceMediator seqMed = (SequenceMediator)mediator; 
				List medList = seqMed.getList();
				if (medList != null && medList.size()>0) {
					Iterator medIt = medList.iterator();
					Object nxtVl = null;
					while (medIt.hasNext() && faultMed == null) {
						nxtVl = medIt.next();
						faultMed = findFaultMediator((Mediator)nxtVl);
					}					
				}
			}
		}
		return faultMed;
	}

	
	
	/**
	 * Method to access the ServiceManager, loaded via Spring and cached in the ConfigUtil.
	 * @return the service manager bean
	 */
	public static ServiceManager getServiceManager() {
	 	// The bean name must match the one registered in the Spring configuration.
	 	return (ServiceManager)ConfigUtil.getInstance().getBean("serviceManager");
	}
			
}
