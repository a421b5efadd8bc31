package com.zallador.pg.ctxvar;

import com.zallador.pg.mediators.ApiConstants;
import com.zallador.pg.util.MessageContextUtils;

import java.io.Serializable;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.synapse.MessageContext;

/**
 * Provides access to the context variables in other mediators.
 * This is the implementation class which provides the mechanism independent
 * call for provisioning of context variables, it does the dispatching in 
 * ContextVariableManager.
 */
public class MediatorRuntimeFacade implements ApiConstants {
    
    /**
     * All methods are static and delegate to the ContextVariableManager singleton. The overloads
     * cover the Synapse, Axis2 and wrapper forms of the message context.
     */
    public static Serializable getContextVariableValue( QName varNameQ, MessageContext msgCtx ) {
        return ContextVariableManager.inst().getContextVariableValue( varNameQ, msgCtx );
    }

    public static Serializable getContextVariableValue( QName varNameQ, org.apache.axis2.context.MessageContext msgCtx ) {
        return ContextVariableManager.inst().getContextVariableValue( varNameQ, msgCtx );
    }
    
    public static Serializable getContextVariableValue( QName varNameQ, MessageContextUtils.ContextWrapper msgCtx ) {
        return ContextVariableManager.inst().getContextVariableValue( varNameQ, msgCtx );
    }
    
    // set the value of a context variable for the current mediation sequence
    public static void setContextVariableValue(QName varNameQ, Serializable value, org.apache.axis2.context.MessageContext msgCtx) {
        ContextVariableManager.inst().setContextVariableValue(varNameQ, value, msgCtx);
    }
    
    public static String injectContextVariableValues( String srcString, org.apache.axis2.context.MessageContext msgCtx ) {
        // The manager takes a ContextWrapper, so the Axis2 context is wrapped anew on each call.
        return ContextVariableManager.inst().injectContextVariableValues( srcString, new MessageContextUtils.ContextWrapper( msgCtx ) );
    }
    
    // === business methods to access the Context Variables identities in bulk ===
    
    /**
     * Return the Set of the Context Variables of the service.
     * 
     * @param serviceName to get the keys for.
     * @return Set&lt;QName&gt;
     * @throws ContextVariableException
     */
    public static Set<QName> getContextVariableKeys(final String serviceName ) throws ContextVariableException {
        // Keys are looked up by service name alone, with no message context needed.
        return ContextVariableManager.inst().getCtxKeys( serviceName );
    }
    
    /**
     * Return the Set of the Context Variables of the service.
     * 
     * @param msgCtx to get the service name from, to map to the keys.
     * @return Set&lt;QName&gt;
     * @throws ContextVariableException
     */
    public static Set<QName> getContextVariableKeys(final org.apache.axis2.context.MessageContext msgCtx ) throws ContextVariableException {
        // Same lookup as the service-name overload, with the service taken from the message
        // context.
        return ContextVariableManager.inst().getCtxKeys( msgCtx );
    }
}
