/*
 * Handles errors whose template is a JSON string. Placeholders are substituted and the result is
 * stored in the REST cache on the Axis2 context, while the envelope from the properties map is
 * returned unchanged.
 */
package com.zallador.pg.mediators.errorprocessing;

import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.mediators.utils.RESTUtil;

import java.util.Map;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.synapse.MessageContext;

public class JSONErrorMessageHandler implements ErrorMessageHandler {

	
		@Override
		public SOAPEnvelope handleError(ErrorMessage error, MessageContext synapseCtx, Map<String, Object> properties) throws Exception {
			
			// The caller must supply this under the envelope key; it is passed back as is.
			SOAPEnvelope soapFaultEnvelope = (SOAPEnvelope)properties.get(ErrorProcessingUtils.ERR_HDLR_PROP_ENVELOPE);
			
			// The error is a plain JSON error message
			String jsonErrorMessage = (String) error.get();
			
			String substitutedString = ErrorProcessingUtils.substituteErrorValues(
					jsonErrorMessage, 
					synapseCtx);
			
			RESTUtil.putToCache(ConsumerUtil.getAxis2Context(synapseCtx), substitutedString);
			
			return soapFaultEnvelope;
		}

	
}
