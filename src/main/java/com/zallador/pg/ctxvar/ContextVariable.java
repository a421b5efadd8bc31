package com.zallador.pg.ctxvar;

import com.zallador.pg.logging.PGLoggingResources;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A context variable is either predefined, built from a MediatorContextVariableType, or custom,
 * built from a name and schema type. For custom variables ctxVarType stays null, and
 * isCustomVariable relies on that.
 */
public class ContextVariable {

    private MediatorContextVariableType ctxVarType = null;
    private QName varName = null;
    private String schemaType = null;
    private boolean readOnly = false;
    private ScopeType scope = null;
    private Serializable value = null;
    private String resourceId = null;
    
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ContextVariable.class, PGLoggingResources.LoggingFacility.CORE);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    ContextVariable(MediatorContextVariableType ctxVarType, Serializable value) throws ContextVariableException {
        this.ctxVarType = ctxVarType;
        // Predefined variables get a name with an empty namespace.
        this.varName = new QName("", ctxVarType.getName());
        this.schemaType = ctxVarType.getSchemaType();
        this.scope = ctxVarType.getScope();
        this.readOnly = ctxVarType.isReadOnly();
        this.value = value;
        this.resourceId = ctxVarType.getResourceId();
    }

    ContextVariable (QName varName, String schemaType, boolean isReadOnly, ScopeType scope,Serializable value) throws ContextVariableException {
        this.varName = varName;
        this.schemaType = schemaType;
        this.scope = scope;
        this.readOnly = isReadOnly;
        this.value = value;
        // All custom variables share this resource id, so getDescription gives them the same
        // message with their own name filled in.
        this.resourceId = "0050.0264";
        
        // Only the schema types "string" and "int" are accepted; anything else, including null, is
        // logged and rejected.
        if(!("string".equals(schemaType) || "int".equals(schemaType))) {
            LOG_RES.logger().error("0050.0323", new Object[]{schemaType,varName});
            throw new ContextVariableException(getClass(), "0050.0323", schemaType,varName);
        }
    }
    
    /**
     * Copies every attribute of ctxVar under a new name. The value is assigned by reference, so
     * both variables share the same object.
     */
    ContextVariable (QName varName,  ContextVariable ctxVar) {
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

    /**
     * Returns the name associated with the context variable.
     *
     */
    public QName getVarName() {
        return varName;
    }
    
    /**
     * Returns {@code true}, if the context variable is <em>readonly</em>. Returns {@code false} otherwise.
     * @return {@code true}, if the context variable is <em>readonly</em>. Returns {@code false} otherwise.
     */
    public boolean isReadOnly() {
        return readOnly;
    }
    
    /**
     * Returns the scope of the context variable.
     */
    public ScopeType getScope() {
        return scope;
    }
    
    /**
     * Returns the data type of the data content of the context variable.
     */
    public String getSchemaType() {
        return schemaType;
    }

    /**
     * Returns the actual content of the context variable.
     *
     * The return value may be {@code null}, if no value has been set.
     */
    public Serializable getValue() {
        return value;
    }

    /**
     * Package-private, so only classes in this package can change the value. readOnly is not
     * checked here.
     */
    void setValue(Serializable newValue) {
      value = newValue;
    }

    /**
     * If the context variable is a custom context  variable, defined in the deployment descriptor, true is returned.
     */
    public boolean isCustomVariable(){
        return ctxVarType==null;
    }

    /**
     * Returns a textual description for this Context Variable.
     */
    public String getDescription() {
      // resourceId is used as a message key, with varName as its only placeholder argument.
      return LOG_RES.newMessage(resourceId, new Object[] {varName}).getMessage();
    }

    String getResourceId() {
        return resourceId;
    }

    MediatorContextVariableType getContextVariableType() {
        return ctxVarType;
    }




}
