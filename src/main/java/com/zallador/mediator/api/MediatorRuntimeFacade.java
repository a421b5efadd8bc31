package com.zallador.mediator.api;

import com.zallador.pg.ctxvar.ContextVariableException;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.util.MessageContextUtils;

import java.io.Serializable;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.synapse.MessageContext;

/**
 * This class is a facade for manipulate the context variables from the runtime.
 */
public class MediatorRuntimeFacade implements ApiConstants {
    /**
     * Get the value of a context variable from a Synapse {@link MessageContext}.
     * 
     * @param varNameQ
     * @param msgCtx
     * 
     * @return The value of the context variable (which can be any serializable object).
     */
    public static Serializable getContextVariableValue(QName varNameQ, MessageContext msgCtx)
    {
        // Synapse overload. The three getters forward unchanged to the manager, which alone
        // decides what a missing variable returns.
        return ContextVariableManager.inst().getContextVariableValue(varNameQ, msgCtx);
    }

    /**
     * Get the value of a context variable from an Axis2 {@link org.apache.axis2.context.MessageContext}.
     * 
     * @param varNameQ
     * @param msgCtx
     * 
     * @return The value of the context variable (which can be any serializable object).
     */
    public static Serializable getContextVariableValue(QName varNameQ, org.apache.axis2.context.MessageContext msgCtx)
    {
        return ContextVariableManager.inst().getContextVariableValue(varNameQ, msgCtx);
    }

    /**
     * Get the value of a context variable using the unified message context
     * instance.
     * 
     * @param varNameQ
     * @param msgCtx
     * 
     * @return The value of the context variable (which can be any serializable object).
     */
    public static Serializable getContextVariableValue(QName varNameQ, MessageContextUtils.ContextWrapper msgCtx)
    {
        // Wrapper overload for callers holding either context type behind
        // MessageContextUtils.ContextWrapper.
        return ContextVariableManager.inst().getContextVariableValue(varNameQ, msgCtx);
    }

    /**
     * Set a context variable value in a Synapse {@link MessageContext}.
     * 
     * @param varNameQ
     * @param value
     * @param msgCtx
     */
    public static void setContextVariableValue(QName varNameQ, Serializable value, MessageContext msgCtx)
    {
        // Setters exist only for Synapse and Axis2 contexts. There is no wrapper overload, so
        // wrapper holders must pass the underlying context.
        ContextVariableManager.inst().setContextVariableValue(varNameQ, value, msgCtx);
    }

    /**
     * Set a context variable value in an Axis2 {@link org.apache.axis2.context.MessageContext}.
     * 
     * @param varNameQ
     * @param value
     * @param msgCtx
     */
    public static void setContextVariableValue(QName varNameQ, Serializable value, org.apache.axis2.context.MessageContext msgCtx)
    {
        ContextVariableManager.inst().setContextVariableValue(varNameQ, value, msgCtx);
    }

    /**
     * Replace context variable constructs in a string with the values of the
     * context variables they identify.
     * 
     * @param srcString
     *        The string potentially including context variable constructs
     * @param msgCtx
     *        An Axis2 {@link org.apache.axis2.context.MessageContext}.
     * 
     * @return The processed string after value injection.
     */
    public static String injectContextVariableValues(String srcString, org.apache.axis2.context.MessageContext msgCtx)
    {
        // Only an Axis2 overload exists. A new ContextWrapper is built around msgCtx on every
        // call, and the manager receives that wrapper, not the raw context.
        return ContextVariableManager.inst().injectContextVariableValues(srcString, new MessageContextUtils.ContextWrapper(msgCtx));
    }

    /**
     * Get the set of declared context variables
     * 
     * @param serviceName
     *        The name of the service
     * 
     * @return A set of all declared context variables names in their {@link QName} form.
     * 
     * @throws ContextVariableException
     */
    public static Set<QName> getContextVariableKeys(String serviceName) throws ContextVariableException
    {
        // Looks keys up by service name, so no message context is needed. Failures surface as
        // ContextVariableException rather than an empty set.
        return ContextVariableManager.inst().getCtxKeys(serviceName);
    }

    /**
     * Get the set of declared context variables
     * 
     * @param msgCtx
     *        An Axis2 {@link org.apache.axis2.context.MessageContext}.
     * 
     * @return A set of all declared context variables names in their {@link QName} form.
     * 
     * @throws ContextVariableException
     */
    public static Set<QName> getContextVariableKeys(org.apache.axis2.context.MessageContext msgCtx) throws ContextVariableException
    {
        // Same lookup, but the service is taken from the Axis2 context instead of being passed by
        // name.
        return ContextVariableManager.inst().getCtxKeys(msgCtx);
    }
}
