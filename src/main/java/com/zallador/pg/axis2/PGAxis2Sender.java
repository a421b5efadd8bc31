/*
 * Routes Synapse messages out of the gateway: sendOn forwards a request to an endpoint through
 * PGAxis2FlexibleMEPClient, and sendBack returns a response to the caller through the Axis2
 * engine. Both treat REST message contexts apart: sendOn returns without sending them, while
 * sendBack hands them to PGAxisFreeSender for formatting. When sendOn fails, the downtime detector
 * loaded once at class initialisation can turn the cause into a DowntimeException; otherwise the
 * failure is wrapped in a PGException. For REST calls, sendBack first uses convertSOAPFaultToPOX
 * to rewrite a SOAP fault as a plain XML Exception element.
 */
package com.zallador.pg.axis2;

import com.zallador.pg.axisfree.PGAxisFreeSender;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.config.downtime.DowntimeDetector;
import com.zallador.pg.exceptions.DowntimeException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.core.util.StringUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.AddressingHelper;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisEngine;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2Sender;
import org.apache.synapse.endpoints.EndpointDefinition;

/**
 * 
 * An override for utilizing the PG version of {@link PGAxis2FlexibleMEPClient}
 * 
 */
public class PGAxis2Sender extends Axis2Sender {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGAxis2Sender.class,
			PGLoggingResources.LoggingFacility.MED_INSEQMSG);
	protected static final WmJournalLogger logger = LOG_RES.logger();

	private final static PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	/**
	 * Stays null when the "downtimeDetector" config bean is absent or of another type; sendOn then
	 * logs a warning and wraps every failure as PGException.
	 */
	static DowntimeDetector downDet;

	static {
		Object obj = ConfigUtil.getInstance().getBean("downtimeDetector");
		if ((obj != null) && (obj instanceof DowntimeDetector))
			downDet = (DowntimeDetector) obj;
	}
	
	/**
	 * Send the message to the specified address
	 * 
	 * @param endpoint Endpoint definition
	 * @param synapseInMessageContext Original MC
	 */
	public static void sendOn(EndpointDefinition endpoint, MessageContext synapseInMessageContext) {
		try {
			// REST contexts are not sent by this method at all.
			if (synapseInMessageContext instanceof RestMessageContext) {
				return;
			}
			
			/*
			 * Log before sending.
			 */
			if (logger.isDebugEnabled()) {
				// The logging branches cast the context to PGAxis2MessageContext. This branch logs
				// only the correlation ID, the endpoint address and the service name; the trace
				// branch below also logs the envelope.
				org.apache.axis2.context.MessageContext axis2MsgCtx_ = ((PGAxis2MessageContext)synapseInMessageContext).getAxis2MessageContext();
                logger.debug("0110.0026",
                             new Object[]{pgUgen.getCorrelationIDFromMsgCntx(axis2MsgCtx_), endpoint.getAddress(), getServiceName(synapseInMessageContext)});
			} else if (logger.isTraceEnabled()) {
				org.apache.axis2.context.MessageContext axis2MsgCtx_ = ((PGAxis2MessageContext)synapseInMessageContext).getAxis2MessageContext();
				SOAPEnvelope env = null;
				// If RESTUtil cached the content, the envelope is rebuilt from that cache instead
				// of being read from the context; a null envelope is logged as "EMPTY!".
				boolean isCachedContent_ = RESTUtil.isContentCached(axis2MsgCtx_);
				
				if (isCachedContent_) {
				    env = RESTUtil.getAsEnvFromCache(axis2MsgCtx_);
				} else {
					env = synapseInMessageContext.getEnvelope();
				}
				String strSoapBody = (env != null ? env.toString() : "EMPTY!");
                logger.trace("0110.0027",
                             new Object[]{pgUgen.getCorrelationIDFromMsgCntx(axis2MsgCtx_), endpoint.getAddress(), getServiceName(synapseInMessageContext), strSoapBody});
			}
			
			PGAxis2FlexibleMEPClient.send(endpoint, synapseInMessageContext);
							
		} catch (Exception ex) {
			org.apache.axis2.context.MessageContext axis2MsgCtx_ = ((PGAxis2MessageContext)synapseInMessageContext).getAxis2MessageContext();
			// The stack trace is attached to the log entry only when trace is enabled.
			if (logger.isTraceEnabled()) {
				logger.error("0110.0028", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(axis2MsgCtx_), getServiceName(synapseInMessageContext), ex.getMessage()}, ex);
			} else {
				logger.error("0110.0028", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(axis2MsgCtx_),  getServiceName(synapseInMessageContext), ex.getMessage()});
			}
			
			// The exception from the send may wrap the real failure, so its direct cause is given
			// to the detector; the exception itself is used when it has no cause.
			Throwable cause = ex.getCause();
			if (cause == null) {
				cause = ex;
			}
			if (downDet != null) {
				DowntimeException downEx = downDet.getDowntimeException(cause);
				if (downEx != null) {
				    // Attaches the service name so the downtime error identifies the service that
				    // was called.
				    downEx.setVsName(getServiceName(synapseInMessageContext));
				    throw downEx;
				} else {
					throw new PGException(PGAxis2Sender.class, ex, "0050.0027",
							ex.getLocalizedMessage());
				}
			} else {
			    logger.warn("0010.0071");
				throw new PGException(PGAxis2Sender.class, ex, "0050.0027",
						ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * Takes the versioned service name from the Axis2 service bound to the context, or "Unknown
	 * service" when none is bound. Used both in log entries and in downtime errors.
	 */
	protected static String getServiceName(MessageContext synCtx) {
		org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
		AxisService axisService = axisCtx.getAxisService();
		return (axisService != null ? VersioningUtils.getServiceNameWithVersion(axisService) : "Unknown service");
	}
	
    /**
     * Works in this order: REST shortcut, SC_ACCEPTED exit, REST fault rewrite, marking the
     * context as a response, WS-Addressing redirection, adding a rampart header, then
     * AxisEngine.send.
     */
    public static void sendBack(MessageContext smc) {
        // REST responses are formatted by the axis-free sender
        if (smc instanceof RestMessageContext) {
            RestMessageContext rmc = (RestMessageContext) smc;
            PGAxisFreeSender.formatResponse(rmc);
            return;
        }

        org.apache.axis2.context.MessageContext messageContext = ((Axis2MessageContext) smc).getAxis2MessageContext();

        // if the message was already accepted over a non-HTTP transport, just quit
        if (messageContext.isPropertyTrue("SC_ACCEPTED") &&
            (messageContext.getTransportOut() != null && !messageContext.getTransportOut().getName().startsWith("http"))) {
            return;
        }

        // A REST client gets a plain XML error instead of a SOAP fault envelope.
        if (messageContext.isDoingREST() && messageContext.isFault()) {
            convertSOAPFaultToPOX(messageContext);
        }

        try {
            messageContext.setProperty("synapse.isresponse", Boolean.TRUE);

            // When the WS-Addressing ReplyTo names a real address, the response goes there instead
            // of back on the inbound channel. Clearing ReplyTo and both actions, ignoring
            // SC_ACCEPTED and re-enabling addressing make it a fresh outbound message.
            if (AddressingHelper.isReplyRedirected(messageContext) &&
                !messageContext.getReplyTo().hasNoneAddress()) {

                messageContext.setTo(messageContext.getReplyTo());
                messageContext.setReplyTo(null);

                messageContext.setWSAAction("");
                messageContext.setSoapAction("");
                messageContext.setProperty("IGNORE_SC_ACCEPTED", "true");
                messageContext.setProperty("disableAddressingForOutMessages", Boolean.FALSE);
            }

            // Does the same for faults with a FaultTo address. Because this check runs after the
            // ReplyTo check, a fault carrying both addresses ends up at FaultTo.
            if (messageContext.getEnvelope().hasFault() &&
                AddressingHelper.isFaultRedirected(messageContext) &&
                !messageContext.getFaultTo().hasNoneAddress()) {

                messageContext.setTo(messageContext.getFaultTo());
                messageContext.setFaultTo(null);

                messageContext.setWSAAction("");
                messageContext.setSoapAction("");
                messageContext.setProperty("IGNORE_SC_ACCEPTED", "true");
                messageContext.setProperty("disableAddressingForOutMessages", Boolean.FALSE);
            }

            // Create a SOAP header for rampart if it cannot be found
            if (messageContext.isEngaged("rampart") &&
                messageContext.getEnvelope().getHeader() == null) {
                SOAPFactory fac;

                if (messageContext.isSOAP11()) {
                    fac = OMAbstractFactory.getSOAP11Factory();
                } else {
                    fac = OMAbstractFactory.getSOAP12Factory();
                }

                fac.createSOAPHeader(messageContext.getEnvelope());
            }

            AxisEngine.send(messageContext);
        } catch (AxisFault e) {

            // A fault already marked as processed through the "$IS.SERVICE.FAULT.PROCESSED"
            // property is logged and raised as PGException; any other send error becomes a
            // SynapseException.
            String faultProcessed =
                (String) messageContext.getProperty("$IS.SERVICE.FAULT.PROCESSED");
            if (faultProcessed != null && faultProcessed.equals("true")) {
                logger.error("0050.0027",
                             e.getLocalizedMessage());
                throw new PGException(PGAxis2Sender.class, e, "0050.0027",
                                      e);
            } else {
                throw new SynapseException("Unexpected error sending message back", e);
            }

        }
    }


    /**
     * Does nothing when the body has no fault. The new Exception element gets one of three texts:
     * the serialized detail when the detail has a child element or text, else a non-empty reason
     * text, else no text at all.
     */
    public static void convertSOAPFaultToPOX(org.apache.axis2.context.MessageContext msgCtx) {
        SOAPBody body = msgCtx.getEnvelope().getBody();
        SOAPFault fault = body.getFault();
        if (fault != null) {
            OMFactory fac = msgCtx.getEnvelope().getOMFactory();

            // take the fault message as the payload
            OMElement faultPayload = fac.createOMElement(new QName("Exception"));
            if(fault.getDetail() != null && (fault.getDetail().getFirstElement() != null
                    || StringUtils.isNotEmpty(fault.getDetail().getText()))){
                String faultDetail = fault.getDetail().toString();
                faultPayload.setText(faultDetail);
            }else if(fault.getReason() != null && !fault.getReason().getText().equals("")){
                String faultReasonValue = fault.getReason().getText();
                faultPayload.setText(faultReasonValue);
            }
            if (body.getFirstElement() != null) {
                // Detaches the body's first element, normally the fault, so that the new payload
                // is the only content left in the body.
                body.getFirstElement().detach();
            }
            // set the processing fault property
            msgCtx.setProcessingFault(true);
            // Add the custom fault payload to the body
            body.addChild(faultPayload);
        }
    }
	
}
