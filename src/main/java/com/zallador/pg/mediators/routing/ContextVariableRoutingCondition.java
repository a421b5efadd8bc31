/*
 * Reads the routing endpoint context variable and, when it holds a non-empty string, copies it to
 * the message property "pg.dynamicURL" and reports a match. If the variable cannot be read or is
 * missing, the result is false and nothing is set. Because of this side effect, evaluating the
 * condition changes the message.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.ctxvar.ContextVariableException;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.util.MessageContextUtils;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.synapse.MessageContext;

/**
 *	Routing class.
 *	Sets the dynamic end point out of MediatorContextVariableType.ROUTING_ENDPOINT if present. 
 */
public class ContextVariableRoutingCondition extends AbstractCondition {
	public static final String CONTEXT_ROUTING_VARIABLE = "context";

	@Override
	public boolean evaluate(MessageContext msgCtx) {
		QName contextVarQname = MediatorContextVariableType.ROUTING_ENDPOINT.toQName();
		Serializable contextVariableValueSer = null;
		try {
			contextVariableValueSer = ContextVariableManager.inst().getContextVariableValue(contextVarQname, msgCtx);
		} catch (ContextVariableException e) {
			// A lookup failure is treated the same as an unset variable, with no logging.
			return false;
		}
		
		if (contextVariableValueSer == null) return false;
		// The value is cast without a check, so a non-String value throws ClassCastException.
		String contextVarValue = (String)contextVariableValueSer;
		
		if (contextVarValue.isEmpty()) {
			return false;
		}
		
		MessageContextUtils.setProperty(msgCtx, "pg.dynamicURL", contextVarValue);
		
		return true;
	}

}
