/*
 * Parameter fixed to the payloadElement identifier type that also carries a map of payload
 * identifiers.
 */
package com.zallador.pg.mediators.enforce.parameters;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.mediators.PayloadIdentifier;
import com.zallador.pg.mediators.enforce.IdentifyType;

import java.util.HashMap;
import java.util.Map;

public class PayloadIdentificationParameter extends DefaultParameter
{
  /**
   * The getter returns this map itself, so callers fill it directly after construction.
   */
  private Map<String, PayloadIdentifier> payloadIdentifiers = new HashMap();
  
  public PayloadIdentificationParameter(IdentifyType identifyType)
  {
    super(IdentifierType.payloadElement, identifyType);
  }
  
  public Map<String, PayloadIdentifier> getPayloadIdentifiers() {
	    return this.payloadIdentifiers;
	  }
  
  public String toString()
  {
    return super.toString();
  }
}
