package com.zallador.pg.mediators.routing;

import com.zallador.pg.ctxvar.ContextVariableException;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.utils.MessageContextUtils;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.synapse.MessageContext;

/**
 * Routing condition that verifies existence of a context variable which
 * provides a dynamic URL.
 */
public class ContextVariableRoutingCondition extends AbstractCondition {

	public static final String CONTEXT_ROUTING_VARIABLE = "context";

	/**
	 * Test if the mesage matches the condition. The routing endpoint context variable is evaluated
	 * to determine it.
	 *
	 * @param msgCtx Message context of the current API call
	 *
	 * @return true if the message matches the condition
	 */
	public boolean  evaluate(MessageContext msgCtx) {

		final QName contextVarQname = MediatorContextVariableType.ROUTING_ENDPOINT.toQName();

		// get the context variable data from msgCtx
		Serializable contextVariableValueSer = null;
		// A failed lookup counts as "no match" rather than an error.
		try {
			contextVariableValueSer = ContextVariableManager.inst().getContextVariableValue(contextVarQname, msgCtx);
		} catch (ContextVariableException e) {
			return false;
		}

		if (contextVariableValueSer == null) {
			return false;
		}

		// The value must be a String; any other Serializable type throws ClassCastException here.
		final String contextVarValue = (String) contextVariableValueSer;
		// An empty value is no match. pg.dynamicURL is set only when the condition matches.
		if (!contextVarValue.isEmpty()) {
			MessageContextUtils.setProperty(msgCtx, "pg.dynamicURL", contextVarValue);
			return true;
		}

		return false;
	}
}
