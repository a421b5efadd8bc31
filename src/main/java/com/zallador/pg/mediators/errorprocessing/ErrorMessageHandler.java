package com.zallador.pg.mediators.errorprocessing;

import java.util.Map;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.synapse.MessageContext;

/**
 * The interface each error message handler should implement.
 * 
 * 
 */
public interface ErrorMessageHandler {
	/**
	 * Returns the SOAP envelope built from the error message; any failure propagates as an
	 * Exception.
	 */
	public SOAPEnvelope handleError(ErrorMessage errorMessage,
			MessageContext context, Map<String, Object> variables) throws Exception;
}
