/*
 * Removes WS-Security header blocks from the SOAP header once they have been marked as processed.
 * The mediator looks up header blocks in the WSS 1.0 secext namespace on the Axis2 context and
 * detaches each one named "Security" with the processed flag set, leaving unprocessed blocks in
 * place. It always returns true, so mediation carries on whether or not anything was removed.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * This Mediator removes already processed WS-Security header blocks from the SOAP Header.
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK})
public class SecurityHeaderMediator extends AbstractMediator
{
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            PGLoggingResources.LoggingFacility.MEDIATORS);
    private static WmJournalLogger logger = LOG_RES.logger();
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    @SuppressWarnings("unchecked")
    @Override
    public boolean mediate(MessageContext synCtx)
    {
        boolean result = true;

        // Relies on ConsumerUtil to yield the Axis2 context; a missing envelope or header means
        // nothing is removed.
        org.apache.axis2.context.MessageContext axis2Ctx = ConsumerUtil.getAxis2Context(synCtx);
        SOAPEnvelope soapEnvelope = axis2Ctx.getEnvelope();
        if (soapEnvelope != null)
        {
            SOAPHeader soapHeader = soapEnvelope.getHeader();
            if (soapHeader != null)
            {
                ArrayList list = soapHeader.getHeaderBlocksWithNSURI(
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
                if (list != null && list.size() > 0)
                {
                    for (Object o : list)
                    {
                        SOAPHeaderBlock secHeader = (SOAPHeaderBlock)o;
                        // Only processed blocks are detached; a Security block not yet handled
                        // stays in the message for later processing.
                        if (secHeader.getLocalName().equals("Security") && secHeader.isProcessed())
                        {
                            if (logger.isTraceEnabled())
                                logger.trace("0070.0126",new Object[]
                                        {pgUgen.getCorrelationIDFromMsgCntx(axis2Ctx), secHeader.getQName()});
                            secHeader.detach();
                        }
                    }
                }
                else
                    logger.trace("0070.0127",pgUgen.getCorrelationIDFromMsgCntx(axis2Ctx));
            }
        }
        return result;
    }
}
