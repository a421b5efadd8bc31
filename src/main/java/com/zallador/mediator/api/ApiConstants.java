/*
 * Shared string constants that the facade classes inherit by implementing this interface.
 */
package com.zallador.mediator.api;

/**
 * Constants used by the API.
 */
public interface ApiConstants {
    /**
     * Custom variable QNames combine this namespace with the prefix below.
     */
    public static final String CUSTOM_MEDIATOR_NS = "http://mediator.zallador.com/custom";
    public static final String CUSTOM_MEDIATOR_PREFIX = "mx";
    public static final String MEDIATOR_MESSAGE_CONTEXT = "MessageContext";
    public static final String IDATA_SCHEMA_TYPE = "idata";
}
