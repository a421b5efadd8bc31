package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.addressing.AddressingConstants;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * This mediator removes addressing headers and arranges the synCtx so they won't be added again by the runtime
 * 
 * Rules used for removal are as follows:
 * <ul>
 *  <li>If the property isAddressingHeadersAddedByESB is set in the message context, remove all "submission"
 *  and all "final" addressing header blocks from the SOAP header.</li>
 *  <li>Then set the property disableAddressingForOutMessages so addressing is not processed for outgoing messages.</li>
 * </ul>
 * 
 */
@SupportedServiceTypes({
	ServiceType.SOAP,
	ServiceType.REST_IN_SOAP_STACK,
	ServiceType.REST,
	ServiceType.ODATA
})
public class RemoveAddressingHeadersMediator extends AbstractMediator
{
	public static final WmJournalLogger logger = new PGLoggingResources (PGLoggingResources.LoggingFacility.MEDIATORS).logger();
	/** Message string for WS-Addressing/Submission namespace */
	public static final String WSA_SUBMISSION = "Submission";
	/** Message string for WS-Addressing/Final namespace */
	public static final String WSA_FINAL 	= "Final";

	/* unique id generator */
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	@Override
	public boolean mediate(MessageContext synCtx) 
	{
		// Always true; header removal never stops the flow.
		boolean result = true;
		SOAPEnvelope env = synCtx.getEnvelope();
        if (env != null)
        {
        	// The correlation id is only looked up when trace is enabled; otherwise log entries
        	// carry an empty id.
        	String corrId = "";
        	if (logger.isTraceEnabled())
        	{
        		corrId = pgUgen.getCorrelationIDFromMsgCntx(synCtx);
        	}

        	SOAPHeader soapHeader = env.getHeader();
			if (soapHeader != null) 
			{
				// Only the presence of the property matters, so even Boolean.FALSE triggers
				// removal.
				Boolean isAddressingAddedByEsb = (Boolean) MessageContextUtils.getProperty(synCtx, "isAddressingHeadersAddedByESB");
				if(isAddressingAddedByEsb != null) 
				{
					removeSubmissionHeaders(soapHeader, corrId);
					removeFinalHeaders(soapHeader, corrId);

					// Marks outbound messages so addressing is not applied again and the removed
					// headers are not re-added.
					MessageContextUtils.setProperty(synCtx,
							"disableAddressingForOutMessages",
							Boolean.TRUE);
				}
			}
        }

		return result;
	}

	private void removeSubmissionHeaders(SOAPHeader header, String corrId) 
	{
		int count = 0;
		// The matching blocks are collected first and then detached, so removal does not disturb
		// the iteration. The cast expects an ArrayList.
		ArrayList<OMElement> list = (ArrayList<OMElement>) header.getHeaderBlocksWithNSURI(AddressingConstants.Submission.WSA_NAMESPACE);
		if((list!=null) && !list.isEmpty()) 
		{
			for(OMElement headerBlock : list) 
			{
				headerBlock.detach();
				count ++;
			}
			if (logger.isTraceEnabled())
			{
				logger.trace("0070.0061", new Object[]{corrId, count, WSA_SUBMISSION});
			}
		}
		else
		{
			logger.trace("0070.0062", new Object[]{corrId, WSA_SUBMISSION});
		}
	}

	// Same rule as for the submission headers, applied to the final WS-Addressing namespace.
	private void removeFinalHeaders(SOAPHeader header, String corrId) 
	{
		int count = 0;
		ArrayList<OMElement> list = (ArrayList<OMElement>) header.getHeaderBlocksWithNSURI(AddressingConstants.Final.WSA_NAMESPACE);
		if((list!=null) && !list.isEmpty()) 
		{
			for(OMElement headerBlock : list) 
			{
				headerBlock.detach();
				count ++;
			}
			logger.trace("0070.0061", new Object[]{corrId, count, WSA_FINAL});
		}
		else
		{
			logger.trace("0070.0062", new Object[]{corrId, WSA_FINAL});
		}
	}

}
