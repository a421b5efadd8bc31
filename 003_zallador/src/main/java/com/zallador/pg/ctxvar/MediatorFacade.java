package com.zallador.pg.ctxvar;

import com.zallador.pg.mediators.ApiConstants;

import javax.xml.namespace.QName;

/**
 * This class acts as a facade class which exposes the logic using which 
 * it determines a variables' plugin namespace 
 * 
 */
public abstract class MediatorFacade implements ApiConstants {
	/**
	 * Returns QName for core context variable with specified name
	 * @param varName context variable name
	 * @return QName for variable Name
	 */
	public static QName getCoreContextVariableName(String varName) {
		// Core variables carry no namespace.
		return new QName(varName);
	}
	
	/**
	 * Returns QName corresponding to custom context variable variable with specified name
	 * @param varName variable name
	 * @return QName of custom variable
	 */
	public static QName getCustomContextVariableName(String varName) {
		// All custom variables share this one namespace with prefix "mx". QName equality ignores
		// the prefix.
		return new QName("http://mediator.example/custom", varName, "mx");
	}
	
	/**
	 * Builds a valid variable name for the given variable
	 * @param varName name of context variable
	 * @return QName of valid context variable
	 */
	public static QName createValidCustomContextVariableName(String varName) {
		// Returns null for a null or empty name.
		QName varNameQ = null;
		int sz = (varName == null) ? 0 : varName.length();
		if(sz > 0) {
			StringBuilder rawVarName = new StringBuilder(varName);
			for(int idx = 0; idx < sz; idx++) {
				char ch = rawVarName.charAt(idx);
				// A character not valid at its position in a Java identifier becomes '_', and the
				// length is kept, e.g. "a-1b" becomes "a_1b".
				if((idx == 0) ? !Character.isJavaIdentifierStart(ch) : !Character.isJavaIdentifierPart(ch))
					rawVarName.replace(idx, idx+1, "_");
			}
			
			varNameQ = MediatorFacade.getCustomContextVariableName(rawVarName.toString());
		}
		
		return varNameQ;				
	}
	
	/**
	 * Returns QName for context variable. It either can be core or custom variable
	 * @param varName context variable name
	 * @return QName of given context variable
	 */
	public static QName getContextVariableName(String varName) { 
		// How a name is resolved is left entirely to ContextVariableManager.
		return ContextVariableManager.inst().getVarNameQ(varName);
	}	
}
