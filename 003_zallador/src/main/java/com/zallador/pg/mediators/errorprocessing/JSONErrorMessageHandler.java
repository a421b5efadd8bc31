/*
 * Fills a JSON error template with values from the message context and stores the resulting text
 * in the REST cache of the Axis2 context. The fault envelope passed in through the properties map
 * is returned unchanged.
 */
package com.zallador.pg.mediators.errorprocessing;

import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.utils.MessageContextUtils;

import java.util.Map;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.synapse.MessageContext;

public class JSONErrorMessageHandler implements ErrorMessageHandler {

	@Override
	public SOAPEnvelope handleError(ErrorMessage error, MessageContext synapseCtx, Map<String, Object> properties) throws Exception {
		SOAPEnvelope soapFaultEnvelope = (SOAPEnvelope) properties.get(ErrorProcessingUtils.ERR_HDLR_PROP_ENVELOPE);
		
		String jsonErrorMessage = (String) error.get();
		String substitutedString = ErrorProcessingUtils.substituteErrorValues(jsonErrorMessage,synapseCtx);

		RESTUtil.putToCache(MessageContextUtils.getAxis2Context(synapseCtx), substitutedString);
		
		return soapFaultEnvelope;
	}

}
