package com.zallador.pg.mediators;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.synapse.MessageContext;

/**
 * service interface used for replacing values from the policy template using
 * the given context variable name and retrieving values from context variables
 * using the context variable name
 */

public interface IContextVariableManager {
	
	 /**
	  * Interface fields are implicitly public, static and final, so the modifiers written here
	  * change nothing.
	  */
	 public static final String BEAN_NAME="contextVariableManager";

	/**
	 * Inject context variables to replace in the value of the policy
	 * expression.
	 * 
	 * @param synCtx
	 *            the synapse message context, which holds the headers and
	 *            context properties, along with the security token
	 * @param value
	 *            the value string
	 * @return the string value with context variable values
	 */
	public StringBuilder injectContextVariables(MessageContext synCtx,
			StringBuilder value); 

	/**
	 * Gets the context variable and return's value.
	 * 
	 * @param key
	 *            the context variable key
	 * @param synCtx
	 *            the synapse message context, which holds the headers and
	 *            context properties, along with the security token
	 * @return the context variable
	 */
	public Serializable getContextVariable(QName key,
			MessageContext synCtx); 
}
