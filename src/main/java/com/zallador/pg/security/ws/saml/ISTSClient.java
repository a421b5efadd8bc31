package com.zallador.pg.security.ws.saml;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.context.MessageContext;

/**
 * STS client interface which can request a SAML token using WS-Trust.
 */
public interface ISTSClient extends ILogger {
  /**
   * Sends a request for a SAML 1.1 or SAML 2.0 token to an external STS
   * provider based on the given {@link ISTSClientConfig}.
   * 
   * @param config
   *            - STS client configuration
   * @param ctx
   *            - message context
   * @throws Exception
   */
  public void sendRequest(ISTSClientConfig config, MessageContext ctx)
      throws Exception;

  /**
   * Retrieves the STS provider response - SAML assertion
   * 
   * @return SAML assertion element
   */
  public OMElement getAssertion();
}
