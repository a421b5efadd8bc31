package com.zallador.pg.content;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

import java.io.ByteArrayInputStream;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.OMXMLParserWrapper;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class NativeContentPayloadIdentificationHandler {
	IPayloadIdentificationHandler parent;

	public NativeContentPayloadIdentificationHandler(IPayloadIdentificationHandler parent) {
		this.parent = parent;
	}

	public String getMatchingValue(IContent content, Object input, MessageContext messageContext, boolean isRequest) throws Exception {
		boolean isFault  = messageContext.getProperty("pg.error.execution") != null;
		boolean isFaultx = messageContext.getProperty("pg.error.execution") != null;

		if (messageContext instanceof Axis2MessageContext) {

			/*
			 * POX content not required to convert to OMElement Hence directly
			 * return require content.
			 */
			if (messageContext.isDoingPOX()) {
				if (isRequest)
					isFault  = false; // For REST-JSON request Force set message type as request when getMatchingValue is called.
				return parent.getMatchingValueFromInput(content, input, isFault, content.getContent());
			}
			// now the case where payload is non pox & you need to wrap it

			OMXMLParserWrapper payloadBuilder = OMXMLBuilderFactory.createOMBuilder(new ByteArrayInputStream(this.getPayload(isRequest).getBytes()));
			OMElement element = payloadBuilder.getDocumentElement();
			return parent.getMatchingValueFromInput(content, input, isFault, element);
		} else { // Message context is not an Axis2MessageContext
			return parent.getMatchingValueFromInput(content, input, isFault, getPayload(isRequest));	
		}
	}


	private String getPayload(boolean isRequest) {
		ServiceInvokeEvent currentInvokeEvent = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
		if (!isRequest)
			return currentInvokeEvent.getNativeResponsePayload();
		return currentInvokeEvent.getNativeRequestPayload();

	}

}
