/*
 * Implements IContextVariableManager by passing both substitution and lookup to the instance
 * returned by ContextVariableManager.inst(), so both operations work against that same manager.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.util.MessageContextUtils;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.synapse.MessageContext;

/**
 * Hands context-variable substitution and lookup to the shared ContextVariableManager instance,
 * wrapping the Synapse context first for substitution.
 */
public class GatewayContextVariableManager implements IContextVariableManager {

	@Override
	public StringBuilder injectContextVariables(MessageContext context, StringBuilder originalString) {
		// Substitution needs the wrapped form of the context.
		MessageContextUtils.ContextWrapper contextWrapper = MessageContextUtils.createContextWrapper(context);
		
		// The builder returned by the manager is handed back to the caller as is.
		return ContextVariableManager.inst().injectContextVariableValues(originalString, contextWrapper, true);
	}

	@Override
	public Serializable getContextVariable(QName name, MessageContext context) {
		// Unlike substitution, lookup takes the raw Synapse context without wrapping.
		return ContextVariableManager.inst().getContextVariableValue(name, context);
	}

}
