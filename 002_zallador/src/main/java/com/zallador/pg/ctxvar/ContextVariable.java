/*
 * Holds one context variable's name, schema type, scope, read-only flag, value and resource id.
 * Three package-private constructors fill it: from a predefined MediatorContextVariableType
 * literal, as a custom variable whose schema type must be "string" or "int", or as a copy of
 * another variable under a new name. A null enum type is what marks a variable as custom. The
 * value is the only field that changes after construction, through the package-private setValue,
 * and the class loader and bundle name come from the shared static logging resources.
 */
package com.zallador.pg.ctxvar;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * Class as a value object is used to store the properties of context variable
 * 
 * Initialized with the following information:
 * 
 * - name of context variable - scope of context variable - schema type of
 * context variable - readonly or read write - value.
 * 
 *
 */
public class ContextVariable {

    /**
     * Null for custom variables; isCustomVariable relies on this, and the copy constructor carries
     * it over from its source.
     */
    private MediatorContextVariableType ctxVarType = null;

    private QName varName = null;

    private String schemaType = null;

    private boolean readOnly = false;

    private ScopeType scope = null;

    private Serializable value = null;

    private String resourceId = null;

    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(ContextVariable.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Set in every constructor from the shared static logging resources.
     */
    protected final ClassLoader CLASS_LOADER;

    ContextVariable(final MediatorContextVariableType ctxVarType, final Serializable value) {

        this.CLASS_LOADER = ContextVariable.LOG_RES.loader();
        this.ctxVarType = ctxVarType;
        // The name has no namespace and takes the literal's external name, not the constant name:
        // IS_USER gives local part USER.
        this.varName = new QName("", ctxVarType.getName());
        this.schemaType = ctxVarType.getSchemaType();
        this.scope = ctxVarType.getScope();
        this.readOnly = ctxVarType.isReadOnly();
        this.value = value;
        this.resourceId = ctxVarType.getResourceId();
    }

    /**
     * Creates a custom context variable; only "string" and "int" schema types are accepted.
     */
    ContextVariable(final QName varName, final String schemaType, final boolean isReadOnly, final ScopeType scope, final Serializable value) {

        this.CLASS_LOADER = ContextVariable.LOG_RES.loader();
        this.varName = varName;
        this.schemaType = schemaType;
        this.scope = scope;
        this.readOnly = isReadOnly;
        this.value = value;
        // Every variable built by this constructor gets this fixed resource id rather than one
        // taken from the enum.
        this.resourceId = "0300.0049";

        // Fields are assigned first, then the schema type is checked. Any other type is logged and
        // the exception from IExceptionProvider is thrown, so the constructor does not complete.
        // Predefined "idata" variables such as SOAP_HEADERS skip this check because they come
        // through the enum constructor.
        if (!"string".equals(schemaType) && !"int".equals(schemaType)) {
            ContextVariable.LOG_RES.logger().error("0300.0050", new Object[] { schemaType, varName });
            throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION, this.getClass(), "0300.0050", schemaType, varName);
        }
    }

    ContextVariable(final QName varName, final ContextVariable ctxVar) {

        this.CLASS_LOADER = ContextVariable.LOG_RES.loader();
        this.varName = varName;
        this.schemaType = ctxVar.getSchemaType();
        this.scope = ctxVar.getScope();
        this.readOnly = ctxVar.isReadOnly();
        this.value = ctxVar.getValue();
        this.resourceId = ctxVar.getResourceId();
        // Copying the enum type keeps a copied predefined variable non-custom, and a copied custom
        // variable custom.
        this.ctxVarType = ctxVar.getContextVariableType();
    }

    MediatorContextVariableType getVarType() {
        return this.ctxVarType;
    }

    public QName getVarName() {
        return this.varName;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public ScopeType getScope() {
        return this.scope;
    }

    public String getSchemaType() {
        return this.schemaType;
    }

    public Serializable getValue() {
        return this.value;
    }

    void setValue(final Serializable newValue) {
        this.value = newValue;
    }

    public boolean isCustomVariable() {
        return this.ctxVarType == null;
    }

    String getResourceId() {
        return this.resourceId;
    }

    MediatorContextVariableType getContextVariableType() {
        return this.ctxVarType;
    }

    protected String getBundleName() {
        return ContextVariable.LOG_RES.bundleName();
    }

}
