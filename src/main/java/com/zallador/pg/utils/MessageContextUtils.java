/*
 * Gives gateway code one way to read and write message state, whether a message arrives as an
 * Axis2-backed Synapse context or as the gateway's own REST or WebSocket context. ContextWrapper
 * holds one of the two: each constructor sets only its own field, and every accessor branches on
 * which one is set, using the static helpers here for the Synapse side. createContextWrapper
 * chooses the side: REST and WebSocket contexts are wrapped as they are, and any other context is
 * unwrapped to its underlying Axis2 context. The other static helpers resolve service, operation,
 * parameters, body text and external call type by testing for Axis2MessageContext first and
 * treating other contexts as REST.
 */
package com.zallador.pg.utils;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.ctxvar.Axis2MessageContextWrapper;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.ILoggingContext;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.websocket.WebSocketMessageContext;

import java.util.Collections;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * Utility methods for Axis2 MessageContext and Synapse MessageContext
 * 
 * 
 */
public final class MessageContextUtils extends BaseUtils
{  

    /**
     * Wrapper class for Axis2 MessageContext and Synapse MessageContext
     */
    public static final class ContextWrapper implements ILoggingContext
    {
        /**
         * Both fields stay null when a constructor is handed null; isNull reports that case.
         */
        private org.apache.axis2.context.MessageContext axisContext = null;
        private MessageContext synapseContext = null;

        public ContextWrapper(org.apache.axis2.context.MessageContext axisContext)
        {
            this.axisContext = axisContext;
        }

        public ContextWrapper(MessageContext synapseContext)
        {
            this.synapseContext = synapseContext;
        }

        /**
         * @return Returns <code>true</code> if this is an empty context else return <code>false</code>.
         */
        public boolean isNull()
        {
            // An empty wrapper results, for example, when createContextWrapper gets a context that
            // is neither REST, WebSocket nor Axis2MessageContext, because getAxis2Context then
            // returns null.
            if (axisContext == null && synapseContext == null)
                return true;
            return false;
        }

        @Override
        public Object getProperty(String key)
        {
            // The Axis2 context takes precedence; the Synapse side goes through the static
            // getProperty helper.
            if (axisContext != null)
                return axisContext.getProperty(key);
            return MessageContextUtils.getProperty(synapseContext, key);
        }

        public void setProperty(String key, Object value)
        {
            if (axisContext != null)
                axisContext.setProperty(key, value);
            else
                MessageContextUtils.setProperty(synapseContext, key, value);
        }

        public String getServiceName()
        {
            if (axisContext != null)
            {
                AxisService axisService = axisContext.getAxisService();
                return axisService != null ? axisService.getName() : null;
            }
            return MessageContextUtils.getServiceName(synapseContext);
        }

        /**
         * Works for either side: an Axis2 wrapper without an AxisService falls through to the
         * static helper with a null synapseContext, which returns null. A WebSocket context also
         * yields null there, since that helper only handles Axis2MessageContext and
         * RestMessageContext.
         */
        public String getServiceDisplayName()
        {
            AxisService as = getAxisService();
            if (as != null)
            {
                return VersioningUtils.getServiceName(as);
            }
            return MessageContextUtils.getServiceDisplayName(synapseContext);

        }

        /**
         * Only Axis2 and REST contexts know their transport; a WebSocket context gives null.
         */
        public String getIncomingTransportName()
        {
            if (axisContext != null)
                return axisContext.getIncomingTransportName();
            else if (synapseContext instanceof RestMessageContext)
                return ((RestMessageContext) synapseContext).getProtocol();
            return null;
        }

        public String getContentType()
        {
            // On the Axis2 side the content type is read from the "messageType" property.
            if (axisContext != null)
                return (String) getProperty("messageType");
            else if (synapseContext instanceof RestMessageContext)
                return ((RestMessageContext) synapseContext).getContentType();
            return null;
        }

        public SOAPEnvelope getEnvelope()
        {
            // Unlike the property accessors, this reads synapseContext directly when there is no
            // Axis2 context, so it needs a wrapper for which isNull is false.
            return axisContext != null ? axisContext.getEnvelope() : synapseContext.getEnvelope();
        }

        public boolean isSOAP11()
        {
            // Same requirement as getEnvelope: the wrapper must not be empty.
            return axisContext != null ? axisContext.isSOAP11() : synapseContext.isSOAP11();
        }

        public AxisService getAxisService()
        {
            // Synapse-side wrappers have no AxisService, so this is null for REST and WebSocket
            // contexts.
            return axisContext != null ? axisContext.getAxisService() : null;
        }

        public AxisOperation getAxisOperation()
        {
            return axisContext != null ? axisContext.getAxisOperation() : null;
        }
        
        public String getOperationName()
        {
            // Only the Synapse side has an operation name here; an Axis2 wrapper gives null even
            // when an AxisOperation is set.
            return synapseContext != null ? MessageContextUtils.getOperationName(synapseContext) : null;
        }

        public String getResourcePath()
        {
          // Only REST contexts carry a resource path; all others return null.
          if (synapseContext instanceof RestMessageContext)
          {
            return ((RestMessageContext) synapseContext).getResourcePath(); 
          }
          return null;
        }
        /**
         * 
         * @return <code>true</code> if it's wrapping an Axis2 MessageContext object.
         */
        public boolean isAxisContext()
        {
            return axisContext != null;
        }

        /**
         * @return The axis MessageContext wrapped inside.
         */
        public org.apache.axis2.context.MessageContext getAxisContext()
        {
            return axisContext;
        }

        /**
         * @return The Synapse MessageContext wrapped inside.
         */
        public MessageContext getSynapseContext()
        {
            return synapseContext;
        }
    }

    /**
     * Creates a {@link ContextWrapper} wrapping the synapse message context or axis message context.
     * 
     * @param synCtx The Synapse MessageContext wrapped inside.
     * @return ccontextWrapper
     */
    public static ContextWrapper createContextWrapper(MessageContext synCtx)
    {
        ContextWrapper contextWrapper = null;
        
        // REST and WebSocket contexts stay on the Synapse side so the wrapper's REST-specific
        // branches can reach them.
        if (synCtx instanceof RestMessageContext || synCtx instanceof WebSocketMessageContext)
        {
            contextWrapper = new ContextWrapper(synCtx);
        }
        else
        {
            // Null for any context that is not an Axis2MessageContext, which leaves the wrapper
            // empty.
            org.apache.axis2.context.MessageContext axisCtx = getAxis2Context(synCtx);
            contextWrapper = new ContextWrapper(axisCtx);
        }
        
        return contextWrapper;
    }
    
    /**
     * Returns the GatewayMessageContext instance for the ContextWrapper passed.
     * If the ContextWrapper is wrapping the Axis's MessageContext then a new instance of Axis2MessageContextWrapper class is returned.
     * @param msgCtxWrapper msgCtxWrapper
     * @return GatewayMessageContext
     */
    public static GatewayMessageContext getGatewayMessageContext(ContextWrapper msgCtxWrapper)
    {
        GatewayMessageContext gatewayMessageContext;
        //if the synapse message context is map to  real axis2
        if (msgCtxWrapper.isAxisContext())
        {
            // A new Axis2MessageContextWrapper is built on every call for the Axis2 side.
            gatewayMessageContext = new Axis2MessageContextWrapper(msgCtxWrapper.getAxisContext());
        }
        else
        {
            // The cast requires the Synapse context to implement GatewayMessageContext; otherwise
            // it throws ClassCastException.
            gatewayMessageContext = (GatewayMessageContext) msgCtxWrapper.getSynapseContext();
        }

        return gatewayMessageContext;
    }

    
    /*
     * Sets the failure reason.
     */
    public static void setFailureReason(MessageContext message, Exception failureReason)
    {
        // Only Axis2 and REST contexts record the reason; any other context type is ignored
        // without error.
        if (message instanceof Axis2MessageContext)
        {
            org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) message).getAxis2MessageContext();
            axisCtx.setFailureReason(failureReason);
        }
        else if (message instanceof RestMessageContext)
        {
            ((RestMessageContext) message).setFailureReason(failureReason);
        }
    }
    
    /**
     * 
     * @param synCtx
     * @return The service display name. Name + Version.
     */
    public static String getServiceDisplayName(MessageContext synCtx)
    {
        // Axis2 contexts take the name from VersioningUtils. REST contexts return only the
        // service's API name. Any other case, or a missing service, gives null.
        if (synCtx instanceof Axis2MessageContext)
        {
            org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
            AxisService axisService = axisCtx.getAxisService();
            return axisService == null ? null : VersioningUtils.getServiceName(axisService);
        }
        else if (synCtx instanceof RestMessageContext)
        {
            Service service = ((RestMessageContext) synCtx).getService();
            if (service != null)
            {
                return service.getApiName();
            }
           
        }

        return null;
    }
    
    /**
     * Every context that is not an Axis2MessageContext, including WebSocket contexts, counts as
     * REST; Axis2 contexts ask the underlying context.
     */
    public static boolean isDoingREST(MessageContext synCtx){
      if (synCtx instanceof Axis2MessageContext)
      {
        org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
        return axisCtx.isDoingREST();
      }
      return true;
    }

    
    /**
     * @param synCtx synCtx
     * @return Axis2Sservice for the given {@link MessageContext}
     */
    public static AxisService getAxisService(MessageContext synCtx)
    {
        return synCtx instanceof Axis2MessageContext ? (((Axis2MessageContext) synCtx).getAxis2MessageContext()).getAxisService() : null;
    }
    
    /**
     * Return the operation name from the message context
     * @param synCtx
     * @return operation name 
     */
    public static String getOperationName(MessageContext synCtx)
    {
        // Axis2 contexts and contexts whose "service.type" property is the REST enum constant both
        // give null. The remaining contexts must carry a ServiceFinderMatch under
        // "client.request.url-parts"; its resource path is passed through
        // VersioningUtils.removeLeadingSlash and returned.
        if (synCtx instanceof Axis2MessageContext)
        {
          return null;
        }
        else if (synCtx.getProperty("service.type") == ServiceType.REST)
        {
          return null;
        }
        else
        {
          ServiceFinderMatch url = (ServiceFinderMatch)synCtx.getProperty("client.request.url-parts");
          // Get the resource path from end user request.
          String resourcePath = url.getResourcePath(false);
         
          return VersioningUtils.removeLeadingSlash(resourcePath);
        }
    }
    
    /**
     * Return the PG service for the given API id
     */
    public static Service getService(String apiId) throws AxisFault
    {
        // The ServiceManager is looked up by bean name on every call; a lookup failure surfaces as
        // the declared AxisFault.
        ServiceManager serviceManager = (ServiceManager) BeanConfigUtil.getInstance().getBean("pgServiceManager");
        return serviceManager.get(apiId);
    }
    
    /**
     * Return the PG REST service for the given API id
     */
    public static Service getRestService(String apiId) throws AxisFault
    {
        // Same lookup as getService(String), but against the "restServiceManager" bean.
        ServiceManager serviceManager = (ServiceManager) BeanConfigUtil.getInstance().getBean("restServiceManager");
        return serviceManager.get(apiId);
    }
    
    /*
     * return Service from MessageContext
     */
    public static Service getService(MessageContext synCtx)
    {
        Service service = null;
        // For Axis2 contexts the "PGService" property on the message wins, and the AxisService
        // parameter of the same name is the fallback. Every other context must be a
        // RestMessageContext, or the cast throws.
        if (synCtx instanceof Axis2MessageContext)
        {
            service = (Service) synCtx.getProperty("PGService");           
            if (service == null)
            {               
                AxisService axisService = ((Axis2MessageContext) synCtx).getAxis2MessageContext().getAxisService();
                if ((axisService != null) && (axisService.getParameter("PGService") != null))
                {
                    service = (Service) (axisService.getParameter("PGService")).getValue();
                }
            }
        }
        else
        {
            service = ((RestMessageContext) synCtx).getService();
        }
        return service;
    }

    
    /**
     * Utility method that provides back the Axis2 Context based on the received Synapse MessageContext.
     * @param synCtx the Synapse MessageContext object
     * @return the Axis2 Context object
     */
    public static org.apache.axis2.context.MessageContext getAxis2Context(MessageContext synCtx)
    {
        org.apache.axis2.context.MessageContext realAxis2MC = null;
        // Stays null unless the context is an Axis2MessageContext, so callers must handle null.
        if (synCtx instanceof Axis2MessageContext)
        {
            Axis2MessageContext axis2MC = (Axis2MessageContext) synCtx;
            realAxis2MC = axis2MC.getAxis2MessageContext();
        }
        return realAxis2MC;

    }
   
    /**
     * The branches run in a fixed order. MTOM messages go first to Utils.getPayload, and non-REST
     * messages give the whole envelope. For REST, cached non-XML content comes from the
     * "jsonString" property, otherwise from the first body element, and "" when there is none.
     */
    public static String getMessageBody(org.apache.axis2.context.MessageContext mc)
    {
        String contentType = (String)mc.getProperty(org.apache.axis2.Constants.Configuration.CONTENT_TYPE);            
        boolean isXML = false;
        if (contentType != null)              
        {
          // Only the "application/xml" prefix counts as XML, so "text/xml" or a missing content
          // type leaves isXML false, which allows the cached "jsonString" branch.
          isXML = contentType.startsWith("application/xml");
        }
        if (mc.isDoingMTOM())
            return Utils.getPayload(mc, mc.getEnvelope());
        else if (!mc.isDoingREST())
            return mc.getEnvelope().toString();
        else
        {
            if (RESTUtil.isContentCached(mc) && !isXML)
            {
              return (String) mc.getProperty("jsonString");
            }
            
            SOAPEnvelope soapEnv = mc.getEnvelope();
            if (soapEnv != null)
            {
                SOAPBody body = soapEnv.getBody();
                if (body != null)
                {
                    OMElement bodyEl = body.getFirstElement();
                    if (bodyEl != null)
                        return bodyEl.toString();
                }
            }
            return "";
        }
    }
    
    public static SOAPOperation getSOAPOperation(Axis2MessageContext axis2MsgCtx)
    {
        // Requires an AxisOperation on the message and a "PGService" property; the operation's
        // local name is then looked up in that service's SOAP API definition.
        String operationName = axis2MsgCtx.getAxis2MessageContext().getAxisOperation().getName().getLocalPart();
        SOAPAPI soapAPI = (SOAPAPI)((Service) axis2MsgCtx.getProperty("PGService")).getGatewayAPI().getApiDefinition();
        SOAPOperation operation = soapAPI.getOperationByName(operationName);
        return operation;
    }
    
    public static List<? extends Parameter>  getParameters(MessageContext synMsgContext, String type)
    {
        // Axis2 contexts doing REST take their parameters from the SOAP operation's REST-enabled
        // path. Axis2 SOAP calls have none. Other contexts use BaseUtils.getParameters.
        if (synMsgContext instanceof Axis2MessageContext)
        {
            if(((Axis2MessageContext) synMsgContext).getAxis2MessageContext().isDoingREST())
            {
                SOAPOperation operation = getSOAPOperation((Axis2MessageContext)synMsgContext);
                return operation.getRestEnabledPath().getParameters(type);
            }
            else
            {
                return Collections.emptyList();
            }
        }
        else
        {
            return BaseUtils.getParameters(synMsgContext, type);
        }
    }
  
    /**
     * Falls back to "NATIVE_SERVICE_CALL" when the context has no property map or the
     * "externalCallType" property is unset.
     */
    public static String getExternalCallType (org.apache.axis2.context.MessageContext mc)
    {
      if (mc.getProperties() == null)
        return "NATIVE_SERVICE_CALL";
      String externalCallType = (String)mc.getProperty("externalCallType");
      if (externalCallType == null)
        return "NATIVE_SERVICE_CALL";
      return externalCallType;
    }
     
    /**
     * A context without a property map drops the value, so getExternalCallType later still reports
     * the default.
     */
    public static void setExternalCallType (org.apache.axis2.context.MessageContext mc, String externalCallType)
    {
      if (mc.getProperties() != null)
        mc.setProperty("externalCallType", externalCallType);
    }

}
