package com.zallador.pg.security.ws.saml;

import com.zallador.pg.security.ws.saml.impl.SAMLAssertionSigner;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

/**
 * Factory for the appropriate {@link IAssertionSigner} object.
 */
public class AssertionSignerFactory {
  /** Qualified name for SAML 1.1 assertion token */
  public static final QName SAML11_ASSSERT = new QName(
      "urn:oasis:names:tc:SAML:1.0:assertion", "Assertion");
  /** Qualified name for SAML 2.0 assertion token */
  public static final QName SAML20_ASSSERT = new QName(
      "urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");

  /** Singleton instance */
  private static final AssertionSignerFactory instance =
      new AssertionSignerFactory();

  /**
   * Private constructor for the singleton
   */
  private AssertionSignerFactory() {
  }

  /**
   * Gets singleton instance
   * 
   * @return {@link AssertionSignerFactory} instance
   */
  public static AssertionSignerFactory getInstance() {
    // One shared instance is enough because getSigner keeps no state and builds a new signer on
    // each call.
    return instance;
  }

  /**
   * Gets the appropriate {@link IAssertionSigner} object for the qualified name
   * of assertion element
   * 
   * @param assertEl
   *            - assertion element
   * @return {@link IAssertionSigner} object
   */
  public IAssertionSigner getSigner(OMElement assertEl) {
    IAssertionSigner signer = null;
    // A null element, or any element other than a SAML 1.x or 2.0 Assertion, yields null. The
    // match needs both the namespace and the local name.
    if (assertEl != null) {
      QName qn = assertEl.getQName();
      if (qn.equals(SAML11_ASSSERT) || qn.equals(SAML20_ASSSERT))
        signer = new SAMLAssertionSigner();
    }
    return signer;
  }
}
