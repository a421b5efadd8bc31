package com.zallador.mediator.api;

import com.zallador.pg.ctxvar.ContextVariable;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.util.MessageContextUtils;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;

/**
 * This class provides a facade to manage the mediator configurations.
 */
public class MediatorConfigurationFacade implements ApiConstants {
    /**
     * Create/update a custom context variable.
     * 
     * @param msgCtx
     *            An Axis2 {@link MessageContext}.
     * @param varNameQ
     * @param schemaType
     * @param isReadonly
     * @param value
     * 
     * @return A {@link ContextVariable}.
     */
    public static ContextVariable declareCustomContextVariable(MessageContext msgCtx, QName varNameQ, String schemaType, boolean isReadonly, Serializable value) {
        // Each overload forwards unchanged to the shared ContextVariableManager instance. The
        // overloads differ only in the message context type the caller already holds, so pick the
        // one matching the caller rather than converting contexts first.
        return ContextVariableManager.inst().createCustomContextVariable(msgCtx, varNameQ, schemaType, isReadonly, value);
    }

    /**
     * Create/update a custom context variable.
     * 
     * @param msgCtx
     *            A Synapse {@link org.apache.synapse.MessageContext}.
     * @param varNameQ
     * @param schemaType
     * @param isReadonly
     * @param value
     * 
     * @return A {@link ContextVariable}.
     */
    public static ContextVariable declareCustomContextVariable(org.apache.synapse.MessageContext msgCtx, QName varNameQ, String schemaType, boolean isReadonly, Serializable value) {
        // This is the Synapse overload. It is resolved at compile time by the declared type of
        // msgCtx, not by the runtime object.
        return ContextVariableManager.inst().createCustomContextVariable(msgCtx, varNameQ, schemaType, isReadonly, value);
    }

    /**
     * Create/update a custom context variable.
     * 
     * @param msgCtx
     *            The unified message context instance
     * @param varNameQ
     * @param schemaType
     * @param isReadonly
     * @param value
     * 
     * @return A {@link ContextVariable}.
     */
    public static ContextVariable declareCustomContextVariable(MessageContextUtils.ContextWrapper msgCtx, QName varNameQ, String schemaType, boolean isReadonly, Serializable value) {
        // Takes the wrapper so code that handles both Axis2 and Synapse contexts can use one call
        // path. Null handling and read-only enforcement are left to the manager; this facade adds
        // no checks of its own.
        return ContextVariableManager.inst().createCustomContextVariable(msgCtx, varNameQ, schemaType, isReadonly, value);
    }

    /**
     * Remove a custom context variable from the configuration.
     * 
     * @param msgCtx
     *            An Axis2 {@link MessageContext}.
     * @param varNameQ
     *            The name of the context variable
     * 
     * @return The {@link ContextVariable} that was removed by this operation.
     */
    public static ContextVariable removeCustomContextVariable(MessageContext msgCtx, QName varNameQ) {
        // The returned variable is whatever the manager reports as removed. Any null or duplicate
        // handling is the manager's, not this class's.
        return ContextVariableManager.inst().removeCustomContextVariable(msgCtx, varNameQ);
    }

    /**
     * Remove a custom context variable from the configuration.
     * 
     * @param msgCtx
     *            A Synapse {@link org.apache.synapse.MessageContext}.
     * @param varNameQ
     *            The name of the context variable
     * 
     * @return The {@link ContextVariable} that was removed by this operation.
     */
    public static ContextVariable removeCustomContextVariable(org.apache.synapse.MessageContext msgCtx, QName varNameQ) {
        return ContextVariableManager.inst().removeCustomContextVariable(msgCtx, varNameQ);
    }

    /**
     * Remove a custom context variable from the configuration.
     * 
     * @param msgCtx
     *            The unified message context instance
     * @param varNameQ
     *            The name of the context variable
     * 
     * @return The {@link ContextVariable} that was removed by this operation.
     */
    public static ContextVariable removeCustomContextVariable(MessageContextUtils.ContextWrapper msgCtx, QName varNameQ) {
        // Wrapper overload, mirroring the wrapper overload for declaration.
        return ContextVariableManager.inst().removeCustomContextVariable(msgCtx, varNameQ);
    }
}
