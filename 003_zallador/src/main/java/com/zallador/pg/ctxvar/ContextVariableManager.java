package com.zallador.pg.ctxvar;

import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.utils.MessageContextUtils;

import java.io.Serializable;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * Manages access to context (runtime) variables.
 *
 * A context variable are a unique combination of Variable Name and the MessageContext 
 * in which they exist. This means they only exist (and make sense) within the 
 * MessageContext of the original Synapse Message that caused its creation. 
 */
public final class ContextVariableManager extends BaseContextVariableManager {
	//Singleton instance
	private static ContextVariableManager me = null;

	/**
	 * @return static Singleton instance
	 */
	public synchronized static ContextVariableManager inst() {
		// Created lazily under the class lock. Because inst() is synchronized, concurrent first
		// callers get the same instance, and every later call still takes the lock.
		if (me==null) me = new ContextVariableManager(); 
		return me;
	}

	/**
	 * Singleton requires a private constructor.
	 */
	private ContextVariableManager() {
		//Private constructor to prevent construction.
	}

	/********************************************************************************************
	 * Matching GatewayMessageContext methods for various types of MessageContext!
	 ********************************************************************************************/
	private GatewayMessageContext getGatewayMessageContext(MessageContextUtils.ContextWrapper msgCtxWrapper){
		// Every overload goes through here. Raw Axis2 contexts and Synapse contexts therefore
		// reach the base class as the same GatewayMessageContext type, so one set of rules applies
		// to all of them.
		return MessageContextUtils.getGatewayMessageContext(msgCtxWrapper);
	}

	/********************************************************************************************
	 * Custom Context Variable methods
	 ********************************************************************************************/

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#createCustomContextVariable(com.zallador.pg.context.GatewayMessageContext, javax.xml.namespace.QName, java.lang.String, boolean, java.io.Serializable)
	 */
	public ContextVariable createCustomContextVariable(MessageContext msgCtx, QName varName, String schemaType, boolean isReadonly, Serializable value) throws ContextVariableException {
		// Axis2 entry point. It wraps the context and delegates to the wrapper overload, so
		// creation logic lives in one place.
		return createCustomContextVariable(new MessageContextUtils.ContextWrapper(msgCtx), varName, schemaType, isReadonly, value);
	}

	/**
	 * Adds a new Custom Context Variable to the MessageContext along with an initial value.
	 *
	 * @param msgCtx The Context used to build the Context Variable
	 * @param varName The name of the context variable. The variable must not be in the Reserved QName space.
	 * @param schemaType The XSD Data type  name of the context variable. It must exist in the given MessageContext.
	 * @param isReadonly If true, the newly created context variable is readonly. If false, writable.
	 * @param value The initial value of the newly created context variable.
	 * @return ContextVariable
	 * @throws ContextVariableException if the context variable already exists or if there are any other errors detected during the creation process.
	 */
	public ContextVariable createCustomContextVariable(org.apache.synapse.MessageContext msgCtx, QName varName, String schemaType, boolean isReadonly, Serializable value) throws ContextVariableException {
		// Synapse entry point. It follows the same wrapper path as the Axis2 overload.
		return createCustomContextVariable(new MessageContextUtils.ContextWrapper(msgCtx), varName, schemaType, isReadonly, value);
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#createCustomContextVariable(com.zallador.pg.context.GatewayMessageContext, javax.xml.namespace.QName, java.lang.String, boolean, java.io.Serializable)
	 */
	public ContextVariable createCustomContextVariable(MessageContextUtils.ContextWrapper msgCtx, QName varName, String schemaType, boolean isReadonly, Serializable value) throws ContextVariableException {
		// No checks happen at this layer. Reserved-name, schema-type and duplicate checks are all
		// left to the base class.
		return super.createCustomContextVariable(getGatewayMessageContext(msgCtx), varName, schemaType, isReadonly, value);
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#removeCustomContextVariable(com.zallador.pg.context.GatewayMessageContext, javax.xml.namespace.QName)
	 */
	public ContextVariable removeCustomContextVariable(MessageContext msgCtx, QName varName) throws ContextVariableException {
		// Axis2 entry point. It wraps the context and delegates to the wrapper overload.
		return removeCustomContextVariable(new MessageContextUtils.ContextWrapper(msgCtx), varName);
	}

	/**
	 * Removes a Custom Context Variable from the MessageContext.
	 *
	 * @param msgCtx The Context used to build the Context Variable
	 * @param varName The name of the context variable to remove.
	 * @return The newly built ContextVariable Object, built from the Custom Variable QName.
	 * @throws ContextVariableException If the given QName is in the DEFAULT QName space 
	 * namespace, this means it is a System Variable, which in turn means error. System Variables 
	 * cannot be created, or removed, by the user.
	 */
	public ContextVariable removeCustomContextVariable(org.apache.synapse.MessageContext msgCtx, QName varName) throws ContextVariableException {
		// Synapse entry point. It follows the same wrapper path as the Axis2 overload.
		return removeCustomContextVariable(new MessageContextUtils.ContextWrapper(msgCtx), varName);
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#removeCustomContextVariable(com.zallador.pg.context.GatewayMessageContext, javax.xml.namespace.QName)
	 */
	public ContextVariable removeCustomContextVariable(MessageContextUtils.ContextWrapper msgCtx, QName varName) throws ContextVariableException {
		// Rejecting names in the reserved namespace is left to the base class.
		return super.removeCustomContextVariable(getGatewayMessageContext(msgCtx), varName);
	}


	/********************************************************************************************
	 * Mediator support methods. Applied by the Mediator's 'mediate' method ONLY, they basically
	 * apply the default set of Context Variables initial to the MessageContext in which the mediator
	 * runs at the beginning of that stage of processing.
	 ********************************************************************************************/
	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#createMediatorContextVariable(com.zallador.pg.context.GatewayMessageContext)
	 */
	public void createMediatorContextVariable(MessageContext msgCtx) throws ContextVariableException {
		// Axis2 entry point. It wraps the context and delegates to the wrapper overload.
		createMediatorContextVariable(new MessageContextUtils.ContextWrapper(msgCtx));
	}

	/**
	 * Applied by the Mediator's 'mediate' method ONLY, it basically applies the default set of Context Variables initial to the MessageContext in which the mediator
	 * runs at the beginning of that stage of processing.
	 *
	 *
	 * @param msgCtx The Context used to extract the Context Variables
	 */
	public void createMediatorContextVariable(MessageContextUtils.ContextWrapper msgCtx) throws ContextVariableException {
		// Nothing here enforces that only a mediator's mediate method calls this; callers must
		// keep to that rule themselves.
		super.createMediatorContextVariable(getGatewayMessageContext(msgCtx));
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#injectContextVariableValues(java.lang.String, com.zallador.pg.context.GatewayMessageContext)
	 */
	public String injectContextVariableValues(String srcString, MessageContextUtils.ContextWrapper msgCtx) {
		// The String variant takes no translateNulls flag. Use the StringBuilder variant below to
		// choose that behaviour explicitly.
		return super.injectContextVariableValues(srcString, getGatewayMessageContext(msgCtx));
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#injectContextVariableValues(java.lang.StringBuilder, com.zallador.pg.context.GatewayMessageContext, boolean)
	 */
	public StringBuilder injectContextVariableValues(StringBuilder tgtString, MessageContextUtils.ContextWrapper msgCtx, boolean translateNulls) {
		// translateNulls is passed through to the base class unchanged.
		return super.injectContextVariableValues(tgtString, getGatewayMessageContext(msgCtx), translateNulls);
	}

	/********************************************************************************************
	 * General Context Variable Access methods. Some are package-private.
	 ********************************************************************************************/
	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#getContextVariable(com.zallador.pg.context.GatewayMessageContext, javax.xml.namespace.QName)
	 */
	ContextVariable getContextVariable(MessageContext msgCtx, QName varNameQ) throws AxisFault {
		// Package-private, so it is callable only within com.zallador.pg.ctxvar. Only this Axis2
		// overload declares AxisFault; the wrapper overload declares nothing.
		return getContextVariable(new MessageContextUtils.ContextWrapper(msgCtx), varNameQ);
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#getContextVariable(com.zallador.pg.context.GatewayMessageContext, javax.xml.namespace.QName)
	 */
	ContextVariable getContextVariable(MessageContextUtils.ContextWrapper msgCtx, QName varNameQ) {
		return super.getContextVariable(getGatewayMessageContext(msgCtx),varNameQ);
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#getContextVariableType(com.zallador.pg.context.GatewayMessageContext, javax.xml.namespace.QName)
	 */
	public String getContextVariableType(MessageContext msgCtx, QName varNameQ) {
		// Axis2 entry point. It wraps the context and delegates to the wrapper overload.
		return getContextVariableType(new MessageContextUtils.ContextWrapper(msgCtx), varNameQ);
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#getContextVariableType(com.zallador.pg.context.GatewayMessageContext, javax.xml.namespace.QName)
	 */
	public String getContextVariableType(MessageContextUtils.ContextWrapper msgCtx, QName varNameQ) {
		return super.getContextVariableType(getGatewayMessageContext(msgCtx), varNameQ);
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#getCtxKeys(com.zallador.pg.context.GatewayMessageContext)
	 */
	public Set<QName> getCtxKeys(MessageContext msgCtx) {
		// This overload declares no exception, while the wrapper overload declares
		// ContextVariableException. That compiles only because ContextVariableException is
		// unchecked.
		return getCtxKeys(new MessageContextUtils.ContextWrapper(msgCtx));
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#getCtxKeys(com.zallador.pg.context.GatewayMessageContext)
	 */
	public Set<QName> getCtxKeys(MessageContextUtils.ContextWrapper msgCtx)throws ContextVariableException {
		// The key set returned is whatever the base class provides for the resolved gateway
		// context.
		return super.getCtxKeys(getGatewayMessageContext(msgCtx));
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#getContextVariableValue(javax.xml.namespace.QName, com.zallador.pg.context.GatewayMessageContext)
	 */
	public Serializable getContextVariableValue(QName varName, MessageContext msgCtx) {
		return getContextVariableValue(varName, new MessageContextUtils.ContextWrapper(msgCtx));
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#getContextVariableValue(javax.xml.namespace.QName, com.zallador.pg.context.GatewayMessageContext, boolean)
	 */
	public Serializable getContextVariableValue(QName varName, MessageContextUtils.ContextWrapper msgCtxWrapper){
		// Always passes true as the base method's third argument. Call the base overload directly
		// to pass false.
		return getContextVariableValue(varName, getGatewayMessageContext(msgCtxWrapper), true);
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#copyContextVariables(com.zallador.pg.context.GatewayMessageContext, com.zallador.pg.context.GatewayMessageContext)
	 */
	public void copyContextVariables(MessageContextUtils.ContextWrapper srcMsgCtx, MessageContextUtils.ContextWrapper tgtMsgCtx) throws ContextVariableException {
		// Source and target wrappers are resolved separately into their own gateway contexts
		// before copying.
		super.copyContextVariables(getGatewayMessageContext(srcMsgCtx), getGatewayMessageContext(tgtMsgCtx));
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#setContextVariableValue(javax.xml.namespace.QName, java.io.Serializable, com.zallador.pg.context.GatewayMessageContext)
	 */
	public void setContextVariableValue(QName varNameQ, Serializable value, MessageContext msgCtx) {
		// Axis2 entry point. It wraps the context and delegates to the wrapper overload.
		setContextVariableValue(varNameQ, value, new MessageContextUtils.ContextWrapper(msgCtx));
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.ctxvar.BaseContextVariableManager#setContextVariableValue(javax.xml.namespace.QName, java.io.Serializable, com.zallador.pg.context.GatewayMessageContext)
	 */
	public void setContextVariableValue(QName varNameQ, Serializable value, MessageContextUtils.ContextWrapper msgCtx) {
		super.setContextVariableValue(varNameQ, value, getGatewayMessageContext(msgCtx));
	}
	
	public StringBuilder injectContextVariables(org.apache.synapse.MessageContext context, StringBuilder originalString) {
		// The wrapper is built through MessageContextUtils.createContextWrapper, not the
		// constructor the other overloads use.
		MessageContextUtils.ContextWrapper contextWrapper = MessageContextUtils.createContextWrapper(context);
		// Nulls are always translated on this path.
		return injectContextVariableValues(originalString, contextWrapper, true);
    
	}

	/**
	 * Returns the variable's value, not a ContextVariable, unlike the package-private
	 * getContextVariable overloads.
	 */
	public Serializable getContextVariable(QName name, org.apache.synapse.MessageContext context) {
		return getContextVariableValue(name, context);
	}


}
