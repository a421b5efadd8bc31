package com.zallador.pg.ctxvar;

import com.zallador.pg.mediators.ApiConstants;
import com.zallador.pg.util.MessageContextUtils;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;

/**
 * Publicly accessible static methods that can be used by Mediators to setup and remove
 * 'declared' CustomContextVariables.  
 */
public class MediatorConfigurationFacade implements ApiConstants {
	/*****************************************************************************************************************
	 * Sets-up a Custom Context Variable in the MessageContext in which the mediator runs.
	 * 
	 * @param msgCtx The MessageContext to target
	 * @param varNameQ The QName  of the context variable to create.
	 * @return ContextVariable That has been created.
	 * @throws ContextVariableException If the context variable already exists or if there are any 
	 * other errors detected during the creation process.
	 */
	public static ContextVariable declareCustomContextVariable(MessageContext msgCtx, QName varNameQ, String schemaType, boolean isReadonly, Serializable value){
		// ContextVariableException is unchecked, so it propagates to mediators even though no
		// throws clause is declared. All three overloads share the singleton manager.
		return ContextVariableManager.inst().createCustomContextVariable(msgCtx, varNameQ, schemaType, isReadonly, value);
	}

	/*****************************************************************************************************************
	 * Sets-up a Custom Context Variable in the MessageContext in which the mediator runs.
	 * 
	 * @param msgCtx The MessageContext to target
	 * @param varNameQ The QName  of the context variable to create.
	 * @return ContextVariable That has been created.
	 * @throws ContextVariableException If the context variable already exists or if there are any 
	 * other errors detected during the creation process.
	 */
	public static ContextVariable declareCustomContextVariable(org.apache.synapse.MessageContext msgCtx, QName varNameQ, String schemaType, boolean isReadonly, Serializable value){
		// Same behaviour for a Synapse context; the manager wraps it before resolving the gateway
		// context.
		return ContextVariableManager.inst().createCustomContextVariable(msgCtx, varNameQ, schemaType, isReadonly, value);
	}

	/*****************************************************************************************************************
	 * Sets-up a Custom Context Variable in the MessageContext in which the mediator runs.
	 * 
	 * @param msgCtx The MessageContext to target
	 * @param varNameQ The QName  of the context variable to create.
	 * @return ContextVariable That has been created.
	 * @throws ContextVariableException If the context variable already exists or if there are any 
	 * other errors detected during the creation process.
	 */
	public static ContextVariable declareCustomContextVariable(MessageContextUtils.ContextWrapper msgCtx, QName varNameQ, String schemaType, boolean isReadonly, Serializable value){
		// For callers that already hold a wrapper, which skips the extra wrapping step.
		return ContextVariableManager.inst().createCustomContextVariable(msgCtx, varNameQ, schemaType, isReadonly, value);
	}

	/*****************************************************************************************************************
	 * Removes a Custom Context Variable from the MessageContext.
	 *
	 * @param msgCtx The Context used to build the Context Variable
	 * @param varNameQ The name of the context variable to remove.
	 * @return ContextVariable To be immediately removed.
	 */
	public static ContextVariable removeCustomContextVariable(MessageContext msgCtx, QName varNameQ) {
		// Removal of a system variable fails with the manager's ContextVariableException, which
		// propagates unchecked.
		return ContextVariableManager.inst().removeCustomContextVariable(msgCtx, varNameQ);
	}

	/*****************************************************************************************************************
	 * Removes a Custom Context Variable from the MessageContext.
	 *
	 * @param msgCtx The Context used to build the Context Variable
	 * @param varNameQ The name of the context variable to remove.
	 * @return ContextVariable To be immediately removed.
	 */
	public static ContextVariable removeCustomContextVariable(org.apache.synapse.MessageContext msgCtx, QName varNameQ) {
		// Same behaviour for a Synapse context.
		return ContextVariableManager.inst().removeCustomContextVariable(msgCtx, varNameQ);
	}

	/*****************************************************************************************************************
	 * Removes a Custom Context Variable from the MessageContext.
	 *
	 * @param msgCtx The Context used to build the Context Variable
	 * @param varNameQ The name of the context variable to remove.
	 * @return ContextVariable To be immediately removed.
	 */
	public static ContextVariable removeCustomContextVariable(MessageContextUtils.ContextWrapper msgCtx, QName varNameQ) {
		// Same behaviour for an existing wrapper.
		return ContextVariableManager.inst().removeCustomContextVariable(msgCtx, varNameQ);
	}
}
