/*
 * Shared string constants: the custom mediator namespace and its prefix, a message-context key and
 * a schema type name.
 */
package com.zallador.pg.mediators;

public interface ApiConstants {
    public static final String CUSTOM_MEDIATOR_NS = "http://mediator.zallador.com/custom";
    public static final String CUSTOM_MEDIATOR_PREFIX = "mx";
    public static final String MEDIATOR_MESSAGE_CONTEXT = "MessageContext";
    public static final String IDATA_SCHEMA_TYPE = "idata";
}
