package com.zallador.pg.util;

import com.zallador.pg.axis2.PGAxis2MessageContext;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.ServiceFinderMatch;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * The class abstracts the differences between Synapse and Axis2 message contexts.
 */
public final class MessageContextUtils {

    /**
     * The class abstracts the differences between Synapse and Axis2 message contexts.
     */
    public static final class ContextWrapper {

        /**
         * At most one of the two contexts is set, and every accessor checks axisContext first.
         */
        private org.apache.axis2.context.MessageContext axisContext = null;
        private MessageContext synapseContext = null;

        /**
         * Constructor.
         * 
         * @param axisContext Axis2 context.
         */
        public ContextWrapper(org.apache.axis2.context.MessageContext axisContext) {
            this.axisContext = axisContext;
        }

        /**
         * Constructor.
         * 
         * @param synapseContext Synapse context.
         */
        public ContextWrapper(MessageContext synapseContext) {

            // A PGAxis2MessageContext is unwrapped to its Axis2 context. Any other Synapse context
            // is kept as is and handled by the static helpers below, including other
            // Axis2MessageContext types.
            if (synapseContext instanceof PGAxis2MessageContext) {
                this.axisContext = ((PGAxis2MessageContext) synapseContext).getAxis2MessageContext();
            } else {
                this.synapseContext = synapseContext;
            }
        }

        /**
         * Indicates whether context has been initialized with either Axis2 or Synapse context.
         * 
         * @return True if both contexts are null.
         */
        public boolean isNull() {
            // True when the wrapper was built from a null context.
            return (axisContext == null && synapseContext == null);
        }

        /**
         * getProperty - get the property from the message context
         * 
         * @param key the key to search in the message context
         * @return the Object Value from the property map of the message context
         */
        public Object getProperty(String key) {
            if (this.axisContext != null) {
                return this.axisContext.getProperty(key);
            } else {
                // An Axis2MessageContext kept here is still read from its underlying Axis2 context
                // by the static helper.
                return MessageContextUtils.getProperty(this.synapseContext, key);
            }
        }

        /**
         * setProperty - set the property in the message context
         * 
         * @param key the key to set in the message context
         * @param value the value to set in the message context
         */
        public void setProperty(String key, Object value) {
            if (axisContext != null) {
                axisContext.setProperty(key, value);
            } else {
                MessageContextUtils.setProperty(synapseContext, key, value);
            }
        }

        /**
         * called to get the service name associated with the message context
         * 
         * @return the service name associated with the message context
         */
        public String getServiceName() {
            if (axisContext != null) {
                AxisService axisService = axisContext.getAxisService();
                return (axisService != null) ? axisService.getName() : null;
            }
            // A Synapse-backed context must be an Axis2MessageContext, or a RestMessageContext
            // with a service set. Other types make the static helper throw.
            return MessageContextUtils.getServiceName(synapseContext);
        }

        /**
         * Returns service display name or null if it is not available.
         * 
         * @return Service display name or null if it is not available.
         */
        public String getServiceDisplayName() {

            // An Axis2-backed wrapper without a service falls through with synapseContext null and
            // gets null.
            AxisService as = getAxisService();
            if (as != null) {
                return VersioningUtils.getServiceName(as);
            }
            return MessageContextUtils.getServiceDisplayName(synapseContext);
        }

        /**
         * getIncomingTransportName - get the transport name of the incoming message
         * 
         * @return the transport name of the incoming message
         */
        public String getIncomingTransportName() {
            if (axisContext != null) {
                return axisContext.getIncomingTransportName();
            } else if (synapseContext instanceof RestMessageContext) {
                return ((RestMessageContext) synapseContext).getProtocol();
            } else {
                return null;
            }
        }

        /**
         * called to get the content type of the message
         * 
         * @return gets the content-type of the message
         */
        public String getContentType() {
            // The "messageType" property serves as the content type and must hold a String.
            return (String) getProperty("messageType");
        }

        /**
         * get the SOAP envelope associated with the service / request
         * 
         * @return the SOAP envelope associated with the service / request
         */
        public SOAPEnvelope getEnvelope() {
            // The wrapper must not be isNull(), or this and isSOAP11 throw NullPointerException.
            return (axisContext != null) ? axisContext.getEnvelope() : synapseContext.getEnvelope();
        }

        /**
         * return true if soap 11 envelope
         * 
         * @return true if using soap 11 envelope
         */
        public boolean isSOAP11() {
            return (axisContext != null) ? axisContext.isSOAP11() : synapseContext.isSOAP11();
        }

        /**
         * get the axis2 service for this request
         * 
         * @return the axis2 service for this request
         */
        public AxisService getAxisService() {
            // Always null for a Synapse-backed wrapper, even one whose context is an
            // Axis2MessageContext.
            return (axisContext != null) ? axisContext.getAxisService() : null;
        }

        /**
         * get the axis operation associated with this request
         * 
         * @return the axis operation associated with this request
         */
        public AxisOperation getAxisOperation() {
            return (axisContext != null) ? axisContext.getAxisOperation() : null;
        }

        /**
         * get the operation name associated with this request
         * 
         * @return the operation name for a Synapse context, null otherwise
         */
        public String getOperationName() {
            // Always null for an Axis2-backed wrapper.
            String operationName = (synapseContext != null) ? MessageContextUtils.getOperationName(synapseContext) : null;
            return operationName;
        }
    }

    /**
     * 
     * createContextWrapper: creates wrapper for either axis or synapse contexts
     * 
     * @param synCtx - MessageContext
     * @return ContextWrapper
     */
    public static ContextWrapper createContextWrapper(MessageContext synCtx) {
        ContextWrapper contextWrapper = null;
        // REST contexts are wrapped as Synapse contexts. Every other type is wrapped through the
        // Axis2 context from ConsumerUtil, so its wrapper's getOperationName always returns null.
        if (synCtx instanceof RestMessageContext) {
            contextWrapper = new ContextWrapper(synCtx);
        } else {
            org.apache.axis2.context.MessageContext axisCtx = ConsumerUtil.getAxis2Context(synCtx);
            contextWrapper = new ContextWrapper(axisCtx);
        }
        return contextWrapper;
    }

    /**
     * Retrieves property from either Axis2 or Synapse context.
     * 
     * @param message Axis2 or Synapse context.
     * @param key Property key.
     * @return Property value.
     */
    public static Object getProperty(MessageContext message, String key) {

        // Axis2MessageContext properties live on the underlying Axis2 context, not in the Synapse
        // property map. setProperty takes the same route, so values written there are read back
        // here.
        if (message instanceof Axis2MessageContext) {
            org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) message).getAxis2MessageContext();
            return axisCtx.getProperty(key);
        } else {
            return message.getProperty(key);
        }
    }

    /**
     * Sets property in Axis2 or Synapse context.
     * 
     * @param message Axis2 or Synapse context.
     * @param key Property key.
     * @param value Property value.
     */
    public static void setProperty(MessageContext message, String key, Object value) {

        if (message instanceof Axis2MessageContext) {
            org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) message).getAxis2MessageContext();
            axisCtx.setProperty(key, value);
        } else {
            message.setProperty(key, value);
        }
    }

    /**
     * Set exception in message context.
     * 
     * @param message - Message context.
     * @param failureReason - Exception.
     */
    public static void setFailureReason(MessageContext message, Exception failureReason) {

        // Context types other than Axis2 and REST are ignored silently.
        if (message instanceof Axis2MessageContext) {
            org.apache.axis2.context.MessageContext axisCtx =
                    ((Axis2MessageContext) message).getAxis2MessageContext();
            axisCtx.setFailureReason(failureReason);
        } else if (message instanceof RestMessageContext) {
            ((RestMessageContext) message).setFailureReason(failureReason);
        }
    }

    /**
     * called to get the service name associated with the message context
     * 
     * @param synCtx - MessageContext
     * @return the service name associated with the message context
     */
    public static String getServiceName(MessageContext synCtx) {
        String name = null;
        if (synCtx instanceof Axis2MessageContext) {
            org.apache.axis2.context.MessageContext axisCtx =
                    ((Axis2MessageContext) synCtx).getAxis2MessageContext();
            AxisService axisService = axisCtx.getAxisService();
            if (axisService != null) {
                name = axisService.getName();
            }
        } else {
            // Any non-Axis2 context is cast to RestMessageContext and must carry a service. Other
            // types throw ClassCastException.
            Service service = ((RestMessageContext) synCtx).getService();
            name = service.getName();
        }
        return name;
    }

    /**
     * called to get the service display name associated with the message context.
     * 
     * @param synCtx Message context.
     * @return The service display name in message context.
     */
    public static String getServiceDisplayName(MessageContext synCtx) {

        if (synCtx instanceof Axis2MessageContext) {
            org.apache.axis2.context.MessageContext axisCtx =
                    ((Axis2MessageContext) synCtx).getAxis2MessageContext();
            AxisService axisService = axisCtx.getAxisService();
            return axisService == null ? null : VersioningUtils.getServiceName(axisService);
        } else if (synCtx instanceof RestMessageContext) {

            Service service = ((RestMessageContext) synCtx).getService();
            return service.getDisplayName();
        } else {
            // Unknown context types give null rather than throwing.
            return null;
        }
    }

    /**
     * 
     * isDoingREST: boolean flag whether the current request is a REST request or SOAP
     * 
     * @param synCtx - MessageContext
     * @return the REST boolean flag whether the current request is a REST request or SOAP
     */
    public static boolean isDoingREST(MessageContext synCtx) {
        if (synCtx instanceof Axis2MessageContext) {
            org.apache.axis2.context.MessageContext axisCtx =
                    ((Axis2MessageContext) synCtx).getAxis2MessageContext();
            return axisCtx.isDoingREST();
        } else {
            // Every non-Axis2 context counts as REST.
            return true;
        }
    }

    /**
     * 
     * getAxisService: Returns Axis2 service if available.
     * 
     * @param synCtx - Message context.
     * @return - Axis2 service.
     */
    public static AxisService getAxisService(MessageContext synCtx) {
        return (synCtx instanceof Axis2MessageContext) ? ((Axis2MessageContext) synCtx).getAxis2MessageContext()
                .getAxisService() : null;
    }


    /**
     * Operation name.
     * 
     * @param synCtx - Message context.
     * @return Operation.
     */
    public static String getOperationName(MessageContext synCtx) {
        if (synCtx instanceof Axis2MessageContext) {
            return null;
        } else {
            // Non-Axis2 contexts must carry the "client.request.url-parts" property, or this
            // throws NullPointerException.
            ServiceFinderMatch url =
                    (ServiceFinderMatch) synCtx.getProperty("client.request.url-parts");

            String resourcePath = url.getResourcePath();

            String opName = VersioningUtils.removeLeadingSlash(resourcePath);

            return opName;
        }
    }

    /**
     * Operation name with HTTP method as prefix.
     * 
     * @param synCtx Message context.
     * @return Operation name with method.
     */
    public static String getOperationNameIncludingHttpMethod(MessageContext synCtx) {

        if (synCtx instanceof Axis2MessageContext) {
            return null;
        } else {
            String method = (String) synCtx.getProperty("HTTP_METHOD_OBJECT");
            String opName = getOperationName(synCtx);

            // Example: method "GET" and operation "orders" give "GET_orders". A missing method
            // gives "null_orders".
            return method + "_" + opName;
        }
    }
}
