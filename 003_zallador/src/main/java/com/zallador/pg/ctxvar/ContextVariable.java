package com.zallador.pg.ctxvar;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * This class represents a Context Variable
 */
public class ContextVariable {
	/**
	 * Stays null for custom variables, and isCustomVariable depends on that.
	 */
	private MediatorContextVariableType ctxVarType = null;
	private QName varName = null;
	private String schemaType = null;
	private boolean readOnly = false;
	private ScopeType scope = null;
	private Serializable value = null;
	private String resourceId = null;
	
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ContextVariable.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader(); 	
	
	/**
	 * Built from a predefined mediator type. The name has an empty namespace, and schema type,
	 * scope, read-only flag and resource id all come from the type.
	 */
	ContextVariable(MediatorContextVariableType ctxVarType, Serializable value) throws ContextVariableException {
		this.ctxVarType = ctxVarType;
		this.varName = new QName("", ctxVarType.getName());
		this.schemaType = ctxVarType.getSchemaType();
		this.scope = ctxVarType.getScope();
		this.readOnly = ctxVarType.isReadOnly();
		this.value = value;
		this.resourceId = ctxVarType.getResourceId();
	}
	
	/**
	 * Custom variable: ctxVarType stays null and the description uses resource "0300.0049". Only
	 * "string" and "int" schema types are accepted. Any other type is logged and rejected with
	 * ContextVariableException.
	 */
	ContextVariable(QName varName, String schemaType, boolean isReadOnly, ScopeType scope, Serializable value) throws ContextVariableException {
		this.varName = varName;
		this.schemaType = schemaType;
		this.scope = scope;
		this.readOnly = isReadOnly;
		this.value = value;
		this.resourceId = "0300.0049";

		if(!("string".equals(schemaType) || "int".equals(schemaType))) {
			LOG_RES.logger().error("0300.0050", new Object[]{schemaType, varName});
			throw new ContextVariableException(getClass(), "0300.0050", schemaType, varName);
		}
	}
	
	/**
	 * Copy under a new name that keeps every other attribute, including the type, so a copy of a
	 * custom variable is still custom.
	 */
	ContextVariable(QName varName, ContextVariable ctxVar) {
		this.varName = varName;
		this.schemaType = ctxVar.getSchemaType();
		this.scope = ctxVar.getScope();
		this.readOnly = ctxVar.isReadOnly();
		this.value = ctxVar.getValue();
		this.resourceId = ctxVar.getResourceId();
		this.ctxVarType = ctxVar.getContextVariableType();
	}
			
	MediatorContextVariableType getVarType() {
		return ctxVarType;
	}
	
	public QName getVarName() {
		return varName;
	}
	
	/**
	 * Returns readonly flag 
	 * @return readonly flag
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Returns context variable scope
	 * @return context variable scope 
	 */
	public ScopeType getScope() {
		return scope;
	}
	
	/**
	 * Returns schema type of context variable 
	 * @return schema type of context variable
	 */
	public String getSchemaType() {
		return schemaType;
	}
	
	/**
	 * Returns context variable's value.
	 * @return context variable's value.
	 */	
	public Serializable getValue() {
		return value;
	}

	/**
	 * This setter does not look at the read-only flag.
	 */
	void setValue(Serializable newValue) {
		this.value = newValue;
	}
	
	/**
	 * Indicates whether this context variable is custom variable or not.
	 * @return true if it is custom variable, false otherwise
	 */
	public boolean isCustomVariable() {
		return ctxVarType == null;
	}
	
	/**
	 * Returns description of this context variable
	 * @return description of this context variable
	 */
	public String getDescription() {
		// The description is the resource message with the variable's QName as its only
		// substitution, resolved from this class's bundle and class loader.
		return new LocalizedMessage(resourceId, new Object[] {varName}, getBundleName(), CLASS_LOADER).getMessage();
	}

	String getResourceId() {
		return resourceId;
	}
	
	MediatorContextVariableType getContextVariableType() {
		return ctxVarType;
	}

	/**
	 * Protected so a subclass can supply a different bundle.
	 */
	protected String getBundleName() {
		return LOG_RES.bundleName();
	}
}
