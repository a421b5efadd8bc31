/*
 * Lists the predefined context variables, each fixing the variable's external name, schema type,
 * resource id, read-only flag and scope. ContextVariable's enum-based constructor copies these
 * settings, and toQName gives the matching no-namespace name. Literals built with a sixth argument
 * also record a property name and set isDerivedFromProperty; the rest leave both at their
 * defaults. Every literal listed uses SESSION scope.
 */
package com.zallador.pg.ctxvar;

import javax.xml.namespace.QName;

/**
 * This enumeration's literals represent the predefined context variables
 * together with their schema type, resource id, access mode and scope.
 *
 */
public enum MediatorContextVariableType {

    /**
     * The first argument is the external name and may differ from the constant:
     * VIRTUAL_SERVICE_NAME is SERVICE_NAME and OPERATION_NAME is OPERATION. The schema types used
     * are "string", "int" and "idata". Only INBOUND_REQUEST_URI, CONSUMER_APP and INBOUND_IP pass
     * a property name. Read-only is false just for ROUTING_METHOD, MESSAGE_TYPE, BUILDER_TYPE,
     * SOAP_HEADERS, PROTOCOL_HEADERS, NATIVE_PROVIDER_ERROR and ROUTING_ENDPOINT.
     */
    IS_USER("USER", "string", "0300.0062", true, ScopeType.SESSION), INBOUND_METHOD("INBOUND_HTTP_METHOD", "string", "0300.0063", true, ScopeType.SESSION), ROUTING_METHOD("ROUTING_METHOD", "string", "0300.0064",
            false, ScopeType.SESSION), MESSAGE_TYPE("MESSAGE_TYPE", "string", "0300.0065", false, ScopeType.SESSION), BUILDER_TYPE("BUILDER_TYPE", "string", "0300.0070", false, ScopeType.SESSION), INBOUND_PROTOCOL(
                    "INBOUND_PROTOCOL", "string", "0300.0066", true, ScopeType.SESSION), INBOUND_REQUEST_URI("INBOUND_REQUEST_URI", "string", "0300.0071", true, ScopeType.SESSION, "TransportInURL"), CONSUMER_APP(
                            "CONSUMER_APPLICATION", "string", "0300.0051", true, ScopeType.SESSION, "pg.service.consumer.name"), INTERVAL_FAULT_COUNT("INTERVAL_FAULT_COUNT", "int", "0300.0052", true,
                                    ScopeType.SESSION), INTERVAL_SUCCESS_COUNT("INTERVAL_SUCCESS_COUNT", "int", "0300.0053", true, ScopeType.SESSION), INTERVAL_TOTAL_COUNT("INTERVAL_TOTAL_COUNT", "int", "0300.0054", true,
                                            ScopeType.SESSION), INTERVAL_AVG_SUCCESS_TIME("AVG_SUCCESS_TIME", "int", "0300.0067", true, ScopeType.SESSION), INTERVAL_FASTEST_SUCCESS_INVOKE("FASTEST_SUCCESS_INVOKE",
                                                    "int", "0300.0068", true, ScopeType.SESSION), INTERVAL_SLOWEST_SUCCESS_INVOKE("SLOWEST_SUCCESS_INVOKE", "int", "0300.0069", true, ScopeType.SESSION), INBOUND_IP(
                                                            "INBOUND_IP", "string", "", true, ScopeType.SESSION, "REMOTE_ADDR"), MEDIATOR_HOSTNAME("MEDIATOR_HOSTNAME", "string", "0300.0055", true, ScopeType.SESSION), MEDIATOR_IP(
                                                                    "MEDIATOR_IP", "string", "0300.0056", true, ScopeType.SESSION), TARGET_NAME("TARGET_NAME", "string", "0300.0057", true, ScopeType.SESSION), SOAP_HEADERS("SOAP_HEADERS",
                                                                            "idata", "0300.0058", false, ScopeType.SESSION), PROTOCOL_HEADERS("PROTOCOL_HEADERS", "idata", "0300.0059", false, ScopeType.SESSION), VIRTUAL_SERVICE_NAME("SERVICE_NAME", "string", "0300.0060", true,
                                                                                    ScopeType.SESSION), OPERATION_NAME("OPERATION", "string", "0300.0071", true, ScopeType.SESSION), NATIVE_ENDPOINT("NATIVE_ENDPOINT", "string", "0300.0073", true,
                                                                                            ScopeType.SESSION), NATIVE_PROVIDER_ERROR("NATIVE_PROVIDER_ERROR", "string", "0300.0072", false, ScopeType.SESSION), ROUTING_ENDPOINT("ROUTING_ENDPOINT", "string",
                                                                                                    "0300.0073", false, ScopeType.SESSION);

    /**
     * External variable name, used as the local part by toQName and by ContextVariable.
     */
    private String name = null;

    private String schemaType = null;

    private String resourceId = null;

    private ScopeType scope = null;;

    private boolean readOnly = false;

    /**
     * True only when the six-argument constructor received a non-null property name.
     */
    private boolean isDerivedFromProperty = false;

    private String propertyName = null;

    /**
     * Used by literals without a property name, leaving isDerivedFromProperty false and
     * propertyName null.
     */
    private MediatorContextVariableType(final String name, final String schemaType, final String resourceId, final boolean isReadOnly, final ScopeType scope) {

        this.name = name;
        this.schemaType = schemaType;
        this.resourceId = resourceId;
        this.scope = scope;
        this.readOnly = isReadOnly;

    }

    private MediatorContextVariableType(final String name, final String schemaType, final String resourceId, final boolean isReadOnly, final ScopeType scope, final String propertyName) {

        this.name = name;
        this.schemaType = schemaType;
        this.resourceId = resourceId;
        this.scope = scope;
        this.readOnly = isReadOnly;

        // A null property name passed here behaves the same as the five-argument constructor.
        if (propertyName != null) {
            this.isDerivedFromProperty = true;
            this.propertyName = propertyName;
        }
    }

    public String getSchemaType() {
        return this.schemaType;
    }

    public String getName() {
        return this.name;
    }

    public ScopeType getScope() {
        return this.scope;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public String getResourceId() {
        return this.resourceId;
    }

    /**
     * Builds a new QName on each call, with no namespace and the external name as local part; for
     * example, INBOUND_METHOD gives INBOUND_HTTP_METHOD.
     */
    public QName toQName() {
        return new QName(this.getName());
    }

    public boolean isDerivedFromProperty() {
        return this.isDerivedFromProperty;
    }

    /**
     * Null unless isDerivedFromProperty is true; for example, CONSUMER_APP returns
     * pg.service.consumer.name.
     */
    public String getPropertyName() {
        return this.propertyName;
    }

}
