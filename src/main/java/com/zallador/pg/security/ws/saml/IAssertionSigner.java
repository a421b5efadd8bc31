package com.zallador.pg.security.ws.saml;

import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.message.WSSecHeader;
import org.w3c.dom.Document;

/**
 * SAML assertion signer interface
 */
public interface IAssertionSigner extends ILogger {
  /**
   * Sets the certificate key alias to attach to the signature
   * 
   * @param keyAlias
   *            - certificate alias for this signer
   */
  public void setKeyAlias(String keyAlias);

  /**
   * Sets the private key password for the key to use for signing
   * 
   * @param keyPassword
   *            - key password for this signer
   */
  public void setKeyPassword(String keyPassword);

  /**
   * Sets the WS Security token header
   * 
   * @param secHeader
   *            - WS-Security header element
   */
  public void setSecurityHeader(WSSecHeader secHeader);

  /**
   * Sets the {@link Crypto} object
   * 
   * @param crypto
   *            - Crypto object with loaded Merlin properties
   */
  public void setCrypto(Crypto crypto);

  /**
   * SAML assertion signing
   * 
   * @param assertEl
   *            - SAML assertion to sign
   * @param doc
   *            - message document containing assertion element
   * @return signed SOAP message document
   */
  public Document sign(OMElement assertEl, Document doc);

  /**
   * Sets WS Security parts to sign
   * 
   * @param parts
   *            - parts list
   */
  public void setParts(List<WSEncryptionPart> parts);
}
