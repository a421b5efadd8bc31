/*
 * Defines the built-in mediator context variables as enum constants, each fixing an external name,
 * schema type, description resource id, writability and scope. The mediator context variable
 * adapter chooses its read and write logic by comparing against these constants, while toQName
 * keys the ContextVariable objects stored for the writable types. All constants shown use the
 * five- or six-argument constructor, and every one has SESSION scope.
 */
package com.zallador.pg.ctxvar;

import javax.xml.namespace.QName;

/**
 * Built-in context variables. Each constant holds an external name, a schema type, a resource id
 * for its description, a read-only flag and a scope, plus an optional source property.
 */
public enum MediatorContextVariableType 
{
  /**
   * Arguments are, in order, external name, schema type, resource id, read-only flag and scope.
   */
  IS_USER (                      "USER",                     "string", "0050.0265", true,  ScopeType.SESSION ),
  INBOUND_METHOD (               "INBOUND_HTTP_METHOD",      "string", "0050.0266", true,  ScopeType.SESSION ),
  /**
   * ROUTING_METHOD, MESSAGE_TYPE, BUILDER_TYPE, SOAP_HEADERS, PROTOCOL_HEADERS,
   * NATIVE_PROVIDER_ERROR and ROUTING_ENDPOINT are the seven constants created with a read-only
   * flag of false.
   */
  ROUTING_METHOD (               "ROUTING_METHOD",           "string", "0050.0267", false, ScopeType.SESSION ),
  MESSAGE_TYPE (                 "MESSAGE_TYPE",             "string", "0050.0268", false, ScopeType.SESSION ),
  BUILDER_TYPE (                 "BUILDER_TYPE",             "string", "0050.0273", false, ScopeType.SESSION ),
  INBOUND_PROTOCOL (             "INBOUND_PROTOCOL",         "string", "0050.0269", true,  ScopeType.SESSION ),
  /**
   * The sixth argument names the message context property the value comes from, so
   * isDerivedFromProperty is true here.
   */
  INBOUND_REQUEST_URI (          "INBOUND_REQUEST_URI",      "string", "0050.0274", true,  ScopeType.SESSION ,"TransportInURL"),
  CONSUMER_APP (                 "CONSUMER_APPLICATION",     "string", "0050.0254", true,  ScopeType.SESSION ,"pg.service.consumer.name"),
  /**
   * These six interval constants are typed "int" because the adapter returns numeric counts and
   * times from the current metrics interval.
   */
  INTERVAL_FAULT_COUNT (         "INTERVAL_FAULT_COUNT",     "int",    "0050.0255", true,  ScopeType.SESSION ),
  INTERVAL_SUCCESS_COUNT (       "INTERVAL_SUCCESS_COUNT",   "int",    "0050.0256", true,  ScopeType.SESSION ),
  INTERVAL_TOTAL_COUNT (         "INTERVAL_TOTAL_COUNT",     "int",    "0050.0257", true,  ScopeType.SESSION ),
  INTERVAL_AVG_SUCCESS_TIME (    "AVG_SUCCESS_TIME",         "int",    "0050.0270", true,  ScopeType.SESSION ),
  INTERVAL_FASTEST_SUCCESS_INVOKE ( "FASTEST_SUCCESS_INVOKE", "int",  "0050.0271", true,  ScopeType.SESSION ),
  INTERVAL_SLOWEST_SUCCESS_INVOKE ( "SLOWEST_SUCCESS_INVOKE", "int",  "0050.0272", true,  ScopeType.SESSION ),
  INBOUND_IP (                   "INBOUND_IP",               "string", "",          true,  ScopeType.SESSION ,"REMOTE_ADDR"),
  MEDIATOR_HOSTNAME (            "MEDIATOR_HOSTNAME",        "string", "0050.0258", true,  ScopeType.SESSION ),
  MEDIATOR_IP (                  "MEDIATOR_IP",              "string", "0050.0259", true,  ScopeType.SESSION ),
  TARGET_NAME (                  "TARGET_NAME",              "string", "0050.0260", true,  ScopeType.SESSION ),
  /**
   * Both "idata" types hold structured values rather than strings: a list of header blocks and a
   * map of transport headers.
   */
  SOAP_HEADERS (                 "SOAP_HEADERS",             "idata",  "0050.0261", false, ScopeType.SESSION ),
  PROTOCOL_HEADERS (             "PROTOCOL_HEADERS",         "idata",  "0050.0262", false, ScopeType.SESSION ),
  VIRTUAL_SERVICE_NAME (         "SERVICE_NAME",             "string", "0050.0263", true,  ScopeType.SESSION ),
  OPERATION_NAME (               "OPERATION",                "string", "0050.0274", true,  ScopeType.SESSION ),
  NATIVE_ENDPOINT (              "NATIVE_ENDPOINT",          "string", "0300.0073", true,  ScopeType.SESSION ),
  NATIVE_PROVIDER_ERROR (        "NATIVE_PROVIDER_ERROR",    "string", "0050.0275", false, ScopeType.SESSION ),
  ROUTING_ENDPOINT (             "ROUTING_ENDPOINT",         "string", "0050.0686", false, ScopeType.SESSION );

  /**
   * This field holds the external name and shadows nothing in Enum, so name() still returns the
   * constant identifier, such as "VIRTUAL_SERVICE_NAME".
   */
  private String name = null;
  private String schemaType = null;
  private String resourceId = null;
  private ScopeType scope = null;
  private boolean readOnly = false;
  /**
   * Stays false unless the six-argument constructor receives a non-null property name.
   */
  private boolean isDerivedFromProperty = false;
  private String propertyName = null;

  //------------------------------------------------------------------------------------
  // enumerated constant types for system variables
  //------------------------------------------------
  private MediatorContextVariableType(String name, String schemaType, String resourceId) {
    this.name = name;
    this.schemaType = schemaType;
    this.resourceId = resourceId;
    this.scope = ScopeType.SESSION;
    this.readOnly = true;
  }  
  private MediatorContextVariableType(String name, String schemaType, String resourceId, String propertyName) {
    this.name = name;
    this.schemaType = schemaType;
    this.resourceId = resourceId;
    this.scope = ScopeType.SESSION;
    this.readOnly = true;
  }
  /**
   * Used by constants without a source property, so isDerivedFromProperty and propertyName keep
   * their defaults.
   */
  private MediatorContextVariableType(String name, String schemaType, String resourceId, boolean isReadOnly, ScopeType scope) { 
    this.name = name;
    this.schemaType = schemaType;
    this.resourceId = resourceId;
    this.scope = scope;
    this.readOnly = isReadOnly;
  }  
  /**
   * A non-null propertyName marks the variable as derived from that message context property, e.g.
   * INBOUND_IP from "REMOTE_ADDR".
   */
  private MediatorContextVariableType(String name, String schemaType, String resourceId, boolean isReadOnly, ScopeType scope, String propertyName) { 
    this.name = name;
    this.schemaType = schemaType;
    this.resourceId = resourceId;
    this.scope = scope;
    this.readOnly = isReadOnly;
    // A null property name makes this constructor behave exactly like the five-argument form.
    if(propertyName != null) {
      this.isDerivedFromProperty = true;
      this.propertyName = propertyName;
    }
  }  
  
  public String getSchemaType() { return schemaType; }
  /**
   * Returns the external name, not the constant name, e.g. VIRTUAL_SERVICE_NAME returns
   * "SERVICE_NAME".
   */
  public String getName() { return name; }
  public ScopeType getScope() { return scope; }
  public boolean isReadOnly() { return readOnly; }
  public String getResourceId() { return resourceId; }

  /**
   * The QName has no namespace and uses the external name as its local part, e.g. "OPERATION". It
   * is the key used to look up stored ContextVariables.
   */
  public QName toQName() {
    // A new QName is built on each call, but QName equality compares namespace and local part, so
    // separate instances still match as map keys.
    return new QName(getName());
  }
  public boolean isDerivedFromProperty() { return isDerivedFromProperty; }
  /**
   * Null for constants without a source property, for example IS_USER.
   */
  public String getPropertyName() { return propertyName; }
}
