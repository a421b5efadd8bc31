package com.zallador.pg.axis2;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.axis2.contenttype.CustomContentTypesManager;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.ctxvar.ContextVariableException;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.axis2.SoapFaultMediator;
import com.zallador.pg.pgmen.axis2.StatsFaultMediator;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.core.util.StringUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisBinding;
import org.apache.axis2.description.AxisBindingOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HTTPTransportUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.ProxyServiceMessageReceiver;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * This class is an implementation of MessageReceiver class (which is used for both
 * INOUT and INONLY URIs) that will use to execute the Custom Mediators found in the
 * PGService object.<br><br>
 *
 * It handles the execution of the configured in-sequence and endpoint of the service.
 */
public class PGProxyMessageReceiver extends ProxyServiceMessageReceiver
{
   protected PGService pgService;

   private static final PGLoggingResources LOG_RES = new PGLoggingResources(PGProxyMessageReceiver.class,
         PGLoggingResources.LoggingFacility.MED_INSEQMSG);
   private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
   private static WmJournalLogger logger = LOG_RES.logger();
   private static final PGLoggingResources LOG_RES_RT = new PGLoggingResources(PGProxyMessageReceiver.class,
         PGLoggingResources.LoggingFacility.CORE_RUNTIME);
   private static WmJournalLogger runtimeLogger = LOG_RES_RT.logger();

   /** Fault handler for all Mediators is supplied as the configured fault handling sequence.
    *  Confirm that there is a fault handling sequence in config, if not put in place basic fault handling. */
   public PGMediatorFaultHandler faultHandler;

   /**
    * PGProxyMessageReceiver constructor expects a single PGService
    * instance supplied by the Policy Gateway Core and used to execute
    * Mediators configured in the PGService object
    */
   public PGProxyMessageReceiver(PGService pgService)
   {
      super();
      this.pgService = pgService;
      // Called after pgService is set, because the fault sequence is read from it.
      setupFaultHandler();
   }

  /**
   * Receives SOAP message from either an INOUT or an INONLY transport and
   * routes it through configured Synapse Mediators. Exceptions raised during
   * mediation are passed to the fault handler on the fault stack, if any.
   */
  public void receive(MessageContext mc) throws AxisFault
  {
     boolean safeDeployment = PolicyGateway.getPGConfiguration().isSafeDeployment();
     if (!safeDeployment)
     {
        logger.info("0010.0868");
     }

     String msgBody = null;
     // Set if a runtime exception occurs, so that the invocation timer gets stopped
     boolean isRTException = false;
     // Started before any work so that the elapsed time covers logging, validation, building and
     // mediation.
     DateRange _rtInterval = new DateRange(false);
     _rtInterval.start();
     /* Used to identify this Policy Gateway message correlation
      * made up of the correlation prefix + Thread ID. */
     Long threadID = Thread.currentThread().getId();
     // The correlation ID is derived from the current thread ID and stored with a "MED" prefix for
     // mediators and log lines.
     String corrID = pgUgen.getPGCorrelationID(threadID.toString());
     mc.setProperty("MedCorrelationID", "MED" + corrID);
     String serviceDisplayName=VersioningUtils.getServiceNameWithVersion(pgService);

     if (logger.isDebugEnabled())
     {
        String remoteAddr = (String) mc.getProperty("REMOTE_ADDR");

        try
        {
           if(mc.isDoingREST())
           {
              msgBody = (String)mc.getProperty("jsonString");
           }
           else
           {
              msgBody = mc.getEnvelope() != null ? mc.getEnvelope().toString() : "null";
           }
        }
        catch(Exception ex)
        {
           msgBody=ex.getLocalizedMessage();
        }

        logger.debug("0110.0001", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),
              serviceDisplayName, msgBody, remoteAddr});
     }

     if (mc.isDoingREST())
     {
        // Method and content type are validated only for REST requests. A rejection throws here,
        // before mediation and outside the fault handler.
        validateHttpMethodAndContentType(mc);
     }

     //PGAxis2MessageContext wraps the Axis2 message context as a Synapse MessageContext
     //so that the Synapse Mediators can be run against it.
     org.apache.synapse.MessageContext synCtx = new PGAxis2MessageContext(mc, PolicyGateway.getPGConfiguration(),
            PolicyGateway.getPGSynapseEnvironment());
     // Mediators read the service and its name from these properties.
     synCtx.setProperty("PGService", pgService);
     synCtx.setProperty("proxy.name", pgService.getName());

     PGMessageSerializationHandler serialHandler = new PGMessageSerializationHandler();
     // save sender payload before it might be trimmed
     serialHandler.saveInitialSenderContext(mc);
     synCtx.setProperty("messageSerializationHandlerKey", serialHandler);


     if (logger.isTraceEnabled())
     {
        String remoteAddr = (String) mc.getProperty("REMOTE_ADDR");
        logger.trace("0110.0004",
              new Object[] {pgUgen.getCorrelationIDFromMsgCntx(mc),serviceDisplayName, remoteAddr,
                    (mc.getTo() != null ? mc.getTo().getAddress() : "null"),
                    (mc.getSoapAction() != null ? mc.getSoapAction() : "null"),
                    (mc.getWSAAction() != null ? mc.getWSAAction() : "null") });

        String[] cids = mc.getAttachmentMap().getAllContentIDs();
        List<String> cidList = new ArrayList<String>();
        if (cids != null && cids.length > 0)
        {
           for(String cid : cids )
           {
              if (logger.isTraceEnabled())
              {
                 logger.trace("0110.0005", new Object[] {pgUgen.getCorrelationIDFromMsgCntx(mc),serviceDisplayName, cid });
              }

              cidList.add(cid);
           }
        }
        if (logger.isTraceEnabled())
        {
           logger.trace("0110.0006", new Object[] {pgUgen.getCorrelationIDFromMsgCntx(mc),serviceDisplayName, cidList.toString() });
        }
     }

     //pre-build the message, so that mediators expecting a built XML message
     //do not get an unconsumed XML stream instead.
     try
     {
        ((Axis2MessageContext)synCtx).getAxis2MessageContext().getEnvelope().build();
     }
     catch(Exception axEx)
     {
        isRTException = true;
        if (logger.isDebugEnabled())
        {
           logger.trace("0110.0037", new Object[] {pgUgen.getCorrelationIDFromMsgCntx(mc),
                 serviceDisplayName,
                 axEx.getLocalizedMessage(), Arrays.toString(axEx.getStackTrace())});
        }
        throw axEx;
     }
     finally
     {
        // The build failure is rethrown to the caller without reaching the fault handler, which is
        // pushed only at 215. The timer is stopped here because the later finally block is never
        // reached on this path, and neither is the callback cleanup at 291.
        if (isRTException)
        {
           _rtInterval.stop();
        }
     }

     //add the service logger to the message
     Log serviceLog = LogFactory.getLog("SERVICE_LOGGER." + serviceDisplayName);
     ((Axis2MessageContext)synCtx).setServiceLog(serviceLog);

     // Apply the tracing state configured for the service
     synCtx.setTracingState(pgService.getTraceState());

     // Execute the Sequence Mediators
     try
     {
        // Pushed first in the try, so any later exception here finds this handler on the stack.
        synCtx.pushFaultHandler(faultHandler);

        boolean inSequenceResult=true;
        // Capture the current values of the transient context variables (inbound method, IP, protocol
        // and SOAP headers) by reading and storing them again
        captureTransientContextVariables(mc);

        if (pgService.getTargetInLineInSequence() != null)
        {
           if (runtimeLogger.isTraceEnabled())
           {
              runtimeLogger.trace("0110.0007", new Object[] {pgUgen.getCorrelationIDFromMsgCntx(mc),serviceDisplayName});
           }
           // A false return means the in-sequence stopped the message.
           inSequenceResult = pgService.getTargetInLineInSequence().mediate(synCtx);
        }

        if (inSequenceResult && pgService.getTargetInLineEndpoint() != null )
        {
           logger.trace("0110.0010", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),serviceDisplayName});
           //note: calling send below will finish the invocation and has to end of the code here just like an endpoint
           pgService.getTargetInLineEndpoint().send(synCtx);
        }

        // Stopped before the in-sequence result is checked, so the PGException thrown at 248 finds
        // the timer already stopped and the finally block's isRunning check does not stop it
        // twice.
        _rtInterval.stop();
        if (runtimeLogger.isDebugEnabled())
        {
           String proxyName = VersioningUtils.getServiceNameWithVersion(mc.getAxisService());
           runtimeLogger.debug("0110.0674", new Object[] {pgUgen.getCorrelationIDFromMsgCntx(mc),
                 proxyName, _rtInterval.getElapsedTime()});
        }

        // A false in-sequence result skips the endpoint at 231. It is turned into an exception so
        // that it takes the same catch path, event marking and fault handler as a mediation error.
        if (!inSequenceResult)
        {
           throw new PGException(PGProxyMessageReceiver.class, "0050.0028");
        }
     }
     catch (Exception e)
     {
        ServiceInvokeEvent myEvent = PGService.getCurrentServiceInvokeEvent();
        // Read before anything else in the catch block. When the stack is empty the exception is
        // only logged, and receive returns normally without a fault reply.
        boolean faultHandler2Run = !synCtx.getFaultStack().isEmpty();
        boolean sieFound = (myEvent !=null);
        isRTException = true;
        if(logger.isTraceEnabled())
        {
           logger.trace("0110.0011", new Object[] {pgUgen.getCorrelationIDFromMsgCntx(mc),
                 serviceDisplayName,
                 sieFound, faultHandler2Run, e.getMessage() }, e);
        }
        else
        {
           logger.debug("0110.0011", new Object[] {pgUgen.getCorrelationIDFromMsgCntx(mc),
                 serviceDisplayName,
                 sieFound , faultHandler2Run, e.getMessage() });
        }

        // if ServiceInvokeEvent was found in the ThreadLocal variable, mark that event as having been a Fault condition
        if (sieFound)
        {
           // Marks the thread's current invoke event as faulted with a generic code before the
           // fault handler runs.
           myEvent.setProcessingFault(true);
           myEvent.setFaultReason(e);
           myEvent.setFaultCode("0000");  // 0000=generic fault condition
        }

        // save the initial receiver context
        if (serialHandler != null) serialHandler.saveInitialReceiverContext(mc);

        // if a Fault Handler was provided on the stack, run it (otherwise the exception is dropped)
        if (faultHandler2Run)
           synCtx.getFaultStack().pop().handleFault(synCtx, e);
     }
     finally
     {
        if (isRTException && _rtInterval.isRunning())
        {
           _rtInterval.stop();
        }
        // Runs after success and after a handled or dropped fault alike, so a registered callback
        // is released once the request ends.
        removeCallBackFromStore(mc);
     }
  }

   /**
    * If a Callback instance was registered in CallbackStore service
    * and is not required in future, remove it.
    *
    * @param messageCtx    Message Context to be used to retrieve the
    *                      correlation id and get the callback from the store
    */
   void removeCallBackFromStore(MessageContext messageCtx) {
      Object callback = null;
      String messageID = null;
      Object messageIdProp = messageCtx.getProperty("OutboundMessageID");
      // A non-String property is treated the same as a missing ID.
      if (messageIdProp instanceof String) {
         messageID = (String)messageIdProp;
      }
      // Without an outbound message ID no callback can be looked up, so only the properties are
      // logged.
      if(StringUtils.isEmpty(messageID))
      {
         String props = ((messageCtx.getProperties() == null)? "" : messageCtx.getProperties().toString());
         if(logger.isDebugEnabled()){
            logger.debug("0050.0281", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(messageCtx),
                  VersioningUtils.getServiceNameWithVersion(pgService), messageID, props});
         }
      }
      else {
         AxisConfiguration axisConfig = null;
         if (messageCtx.getAxisService() != null)
            axisConfig = messageCtx.getAxisService().getAxisConfiguration();
         Object receiver =
               PGAnonymousServiceFactory.getCallbackReceiver(PolicyGateway.getPGConfiguration(), axisConfig);
         // Removal is only possible on a PGSynapseCallbackReceiver. Any other receiver type is
         // only logged.
         if (receiver instanceof PGSynapseCallbackReceiver) {
            callback = ((PGSynapseCallbackReceiver)receiver).removeCallback(messageID);
            // A null result means no callback was stored under this ID. This is logged at debug
            // level only.
            if (callback == null) {
               String props = ((messageCtx.getProperties() == null)? "" : messageCtx.getProperties().toString());
               runtimeLogger.debug("0050.0279", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(messageCtx),
                     VersioningUtils.getServiceNameWithVersion(pgService), messageID, receiver, props});
            }
         }
         else{
            String props = ((messageCtx.getProperties() == null)? "" : messageCtx.getProperties().toString());
            runtimeLogger.debug("0050.0280", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(messageCtx),
                  messageID, props});
         }
      }
   }
   
   /**
	 	* Call this method prior to Sequence Mediator execution to capture values of any evaluation-scope (transient) context variables
	 	*/
	private void captureTransientContextVariables(MessageContext msgCtx) throws ContextVariableException
	{
		QName[] varNameQs = new QName[] {
				MediatorContextVariableType.INBOUND_METHOD.toQName(),
				MediatorContextVariableType.INBOUND_IP.toQName(),
				MediatorContextVariableType.INBOUND_PROTOCOL.toQName(),
				MediatorContextVariableType.SOAP_HEADERS.toQName()};
		Serializable serValue = null;

		// Each variable is read and written back in this fixed order. An exception stops the loop,
		// leaving the later variables uncaptured.
		for (QName varNameQ : varNameQs)
		{
			serValue = ContextVariableManager.inst().getContextVariableValue(varNameQ,msgCtx);
			ContextVariableManager.inst().setContextVariableValue(varNameQ, serValue, msgCtx);
		}
	}


	/**
     * Define a fault handler for all Mediators;
     * supplied as the configured fault handling sequence
     */
    protected void setupFaultHandler()
    {
      if(pgService.getTargetInLineFaultSequence() != null)
      {
         SequenceMediator faultSeq = new SequenceMediator();
         // Order matters. The property mediator runs first, then statistics, then the configured
         // fault sequence.
         faultSeq.addChild(SoapFaultMediator.setupPropertyMediator());
         faultSeq.addChild(new StatsFaultMediator());
         faultSeq.addChild(pgService.getTargetInLineFaultSequence());
         faultHandler = new PGMediatorFaultHandler(faultSeq);
      }

      // No fault sequence configured: fall back to basic fault handling
      if (faultHandler == null)
      {
         logger.trace("0110.0014", VersioningUtils.getServiceNameWithVersion(pgService));
         // Fallback order: statistics first, then the SOAP fault mediator.
         SequenceMediator med = new SequenceMediator();
         med.addChild(new StatsFaultMediator());
         med.addChild(new SoapFaultMediator());
         faultHandler = new PGMediatorFaultHandler(med);
      }
    }

    protected void validateHttpMethodAndContentType(MessageContext mc) throws AxisFault
     {
        // Must run first. It may overwrite the "ContentType" property that the POST/PUT media type
        // check at 457 reads.
        replaceCustomContentTypeHeader(mc);

        String medCoID = null;
        String svcName = null;

        if(logger.isDebugEnabled())
        {
           medCoID=pgUgen.getCorrelationIDFromMsgCntx(mc);
           svcName=VersioningUtils.getServiceNameWithVersion(pgService);
           logger.debug("0110.0002", new Object[]{medCoID,svcName});
        }

        /**
         * Works only for REST services.
         * See if the current operation allows the HTTP method used in the request or not.
         */
        AxisService axisService = mc.getAxisService();

        // Don't do this for SOAP services
        Object isSOAPService = axisService.getParameterValue("pg.soapservice");
        if(isSOAPService != null)
        {
           return;
        }
        // Don't do this for REST 2.0 services
        Object rest20ParamValue = axisService.getParameterValue("pg:isREST20");
        if(rest20ParamValue!=null)
        {
           // The parameter must hold a Boolean. Only true skips validation.
           boolean isREST20  = (Boolean)rest20ParamValue;
           if(isREST20==true)
           {
              return;
           }
        }


        Object o = mc.getProperty("AxisBindingOperation");

        // Without a binding operation on the context, neither the method nor the content type is
        // checked.
        if( o!= null && o instanceof AxisBindingOperation)
        {
           AxisBindingOperation operation = (AxisBindingOperation) o;
           List<String> opMethods = getOperationMethods(operation);
           String allowedMethods = new StrBuilder().appendWithSeparators(opMethods, ",").toString();
           String reqMethod = (String)mc.getProperty("HTTP_METHOD_OBJECT");
           if(logger.isDebugEnabled())
           {
              logger.debug("0110.0003", new Object[]{medCoID,svcName, operation.getName()});
              logger.debug("0110.0008", new Object[]{medCoID,svcName,allowedMethods});
              logger.debug( "0110.0009",new Object[]{medCoID,svcName,reqMethod});
           }

           // If the request method does not match the supported list of methods log a SC. Set an error status code & an Allow header in the message context.
           if(reqMethod==null || !opMethods.contains(reqMethod))
           {
              // 405 Method Not Allowed. The Allow header carries the joined list, e.g. "GET,POST".
              mc.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 405);
              // The header map is created and stored when absent, so the Allow header reaches the
              // response transport headers.
              Map httpHdrs = (Map) mc.getProperty("TRANSPORT_HEADERS");
              if (httpHdrs == null)
              {
                 httpHdrs = new HashMap();
                 mc.setProperty("TRANSPORT_HEADERS",httpHdrs);
              }
              httpHdrs.put("Allow", allowedMethods);
              // 0050.0245 = '{0}' method is not allowed for operation '{1}'. Allowed methods are {2}.
              throw new PGException(this.getClass(), "0050.0245", new Object[] {reqMethod, operation.getName(), allowedMethods});
           }

           // Method matched ie., operation supports the HTTP method used in the request
           // For POST and PUT do content type matching
           if(reqMethod.equalsIgnoreCase("POST") || reqMethod.equalsIgnoreCase("PUT"))
           {
              String contentType = (String)mc.getProperty("ContentType");
              boolean isAcceptedContent = isRestRequest(contentType);
              //If it doesnt match set the correct status code and log a SC.
              if(!isAcceptedContent)
              {
                 // 415 Unsupported Media Type.
                 mc.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 415);
                 // "0050.0246" = Unsupported media type "{0}" in the request
                 throw new PGException(this.getClass(), "0050.0246", new Object[] {contentType});
              }
           }
        }
     }

    private boolean isRestRequest(String contentType)
    {
     	// Accepted if either the built-in REST check or the custom content type manager recognises
     	// it. Without a "contentTypeHandler" bean only the built-in check applies.
     	boolean isValidFromExisitng = HTTPTransportUtils.isRESTRequest(contentType);

    	boolean isValidFromCustom = false;
    	CustomContentTypesManager customContentTypeManger=(CustomContentTypesManager)ConfigUtil.getInstance().getBean("contentTypeHandler");
    	if(customContentTypeManger != null)
    	{
    		isValidFromCustom = customContentTypeManger.isCustomContentType(contentType);
    	}

    	return isValidFromExisitng || isValidFromCustom;
    }

    // Returns a List of allowed HTTP method for this operation. The List may be empty if no   HTTP methods are associated with this operation.
    private List<String> getOperationMethods(AxisBindingOperation op)
    {
       List<String> methods = null;
       AxisBinding binding = op.getAxisBinding();
       Map locations = (Map) binding.getProperty("HTTPLocationTable");
       int slashIdx;
       if (locations != null && locations.size() > 0)
       {
          methods = new ArrayList<String>(locations.size());
          for (Object o : locations.keySet())
          {
             String key = (String) o;
             // Location keys start with the method before the first slash, e.g. "GET/orders/{id}"
             // gives "GET". Keys with no slash, or with a slash at index 0, add nothing. Several
             // locations with the same method add it more than once.
             slashIdx = key.indexOf("/");
             if (slashIdx > 0)
             {
                String method = key.substring(0, slashIdx);
                methods.add(method);
             }
          }
       }

       // An empty list rather than null when the binding has no location table, so callers can use
       // contains without a null check.
       return (methods == null)? Collections.<String>emptyList() : methods;
    }

    private void replaceCustomContentTypeHeader(MessageContext messageContext) throws AxisFault
    {
    	Map transportHeadersMap=(Map)messageContext.getProperty("TRANSPORT_HEADERS");

    	if(transportHeadersMap==null || transportHeadersMap.isEmpty())
    	{
    		return;
    	}

    	String customContentTypeHeader = HttpUtils.getHeaderValue(transportHeadersMap,"custom-content-type",null);

    	if(customContentTypeHeader!=null)
    	{
    		// Sets the messageType and ContentType properties to the custom value. With a null
    		// encoding, CHARACTER_SET_ENCODING is left as it was.
    		setContentEncodingHeader(customContentTypeHeader, null, messageContext);
    		HttpUtils.removeHeader(transportHeadersMap,"custom-content-type");
    		// The custom value replaces the Content-Type header, so later processing sees it as
    		// the request's content type.
    		transportHeadersMap.put("Content-Type", customContentTypeHeader);
    	}
    }

    private void setContentEncodingHeader(String header, String charEncoding, MessageContext messageContext)
    {
    	//set the message type in the message context
    	messageContext.setProperty("messageType", header);
    	//save the content-type as a message context property

    	messageContext.setProperty("ContentType", header);

    	if (charEncoding != null)
    	{
    		messageContext.setProperty("CHARACTER_SET_ENCODING",charEncoding);
    	}
    }
}
