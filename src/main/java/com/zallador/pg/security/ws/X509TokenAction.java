package com.zallador.pg.security.ws;

import com.zallador.pg.exceptions.PGException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Properties;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.commons.lang.StringUtils;
import org.apache.rampart.util.Axis2Util;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.w3c.dom.Document;

/**
 * X.509 outgoing request action using a keystore file. It adds the certificate
 * of the key with the specified alias as a binary security token to the
 * request security header.
 */
public class X509TokenAction extends BaseMessageAction {
  /** Pipeline document name with X509 action parameters */
  public static final String DOC_NAME = "x509doc";
  /** Key alias key */
  public static final String KEY_ALIAS = "keyAlias";
  /** keystore password key */
  public static final String KEY_KS_PWD = "keystorePassword";
  /** keystore file key */
  public static final String KEY_KS_FILE = "keystoreFile";
  /** keystore type key */
  public static final String KEY_KS_TYPE = "keystoreType";
  /** Flag for using full certificate path */
  public static final String KEY_USE_CERT_PATH = "useCertificatePath";
  /** Keystore password Merlin property */
  public static final String PROP_KS_PWD =
      "org.apache.ws.security.crypto.merlin.keystore.password";
  /** Keystore type Merlin property */
  public static final String PROP_KS_TYPE =
      "org.apache.ws.security.crypto.merlin.keystore.type";
  /** Keystore file Merlin property */
  public static final String PROP_KS_FILE =
      "org.apache.ws.security.crypto.merlin.file";

  /** Key alias for the key to use */
  String user;
  /** keystore file */
  String ksFile;
  /** keystore password */
  String ksPwd;
  /** keystore type */
  KeystoreType ksType = KeystoreType.JKS;
  /** If true, scans up the full certificate path */
  boolean isUseCertPath;

  /** X.509 token to be inserted in the security header */
  WSSecSignature token;

  /** Supported keystore types */
  enum KeystoreType {
    JKS, JCEKS, PKCS12
  }

  /**
   * Processes the pipeline and adds the X.509 token to the request security
   * header.
   */
  public void process(IData pipeline) {
    // The order matters. processPipeline fills the alias, keystore fields and msgCtx, and
    // configAction creates the token that addTokenToHeader uses. Any failure is wrapped in a
    // PGException that carries the cause's message.
    try {
      processPipeline(pipeline);
      configAction();
      addTokenToHeader();
    } catch (Exception e) {
      throw new PGException(X509TokenAction.class, e, "0050.0605",
          new Object[] { e.getMessage() });
    }
  }

  /**
   * Adds a WS Security X.509 token to the request security header
   */
  protected void addTokenToHeader() throws Exception {
    // With no envelope, nothing is added and the message is left unchanged.
    SOAPEnvelope env = msgCtx.getEnvelope();
    if (env != null) {
      if (logger.isTraceEnabled()) {
        logger.trace("0050.0600", env.toString());
        logger.trace("0050.0602", toString());
      }
      // create security header
      Document doc = Axis2Util.getDocumentFromSOAPEnvelope(env, false);
      WSSecHeader secHdr = getSecurityHeader(doc);
      // add X.509 token
      token.prepare(doc, getCrypto(), secHdr);
      token.prependBSTElementToHeader(secHdr);
      // add generated WS Security token to current message
      if (doc != null) {
        // The rebuilt envelope replaces the message envelope only when the conversion returns one;
        // otherwise the original envelope stays.
        SOAPEnvelope newEnv =
            Axis2Util.getSOAPEnvelopeFromDOMDocument(doc, false);
        if (newEnv != null) {
          msgCtx.setEnvelope(newEnv);
          if (logger.isTraceEnabled()) {
            logger.trace("0050.0601", newEnv.toString());
          }
        }
      }
    }
  }

  /**
   * Configures the X.509 token of this action
   */
  protected void configAction() throws Exception {
    // set user info for the Crypto object to find the appropriate key
    // - no password is needed
    token = new WSSecSignature();
    token.setUserInfo(user, null);
    // This is only set when the flag is on; otherwise the token keeps WSSecSignature's default
    // certificate handling.
    if (isUseCertPath)
      token.setUseSingleCertificate(false);
    token.setKeyIdentifierType(1);
  }

  /**
   * @return Crypto object with loaded Merlin properties
   */
  protected Crypto getCrypto() throws Exception {
    // A new Merlin is built on every call, so the keystore is loaded again for each processed
    // message.
    return new Merlin(getCryptoProperties());
  }

  /**
   * @return Properties object with the Merlin properties loaded from the
   *         parameters
   */
  protected Properties getCryptoProperties() {
    Properties cryptoProps = new Properties();
    // A null file or password leaves its key out of the properties. The type is always set and
    // defaults to JKS.
    if (ksFile != null)
      cryptoProps.put(PROP_KS_FILE, ksFile);
    if (ksPwd != null)
      cryptoProps.put(PROP_KS_PWD, ksPwd);
    cryptoProps.put(PROP_KS_TYPE, ksType.name());
    return cryptoProps;
  }

  /**
   * Extracts the key alias and keystore parameters from the input document.
   */
  @Override
  protected void processPipeline(IData pipeline) throws Exception {
    // process pipeline to init msgCtx
    if (pipeline != null) {
      // With a null pipeline nothing is read, and the fields keep their current values.
      IDataCursor cur = pipeline.getCursor();
      // extract config document
      IData doc = (IData) IDataUtil.get(cur, DOC_NAME);
      cur.destroy();
      super.processPipeline(doc);
      // extract action parameters
      cur = doc.getCursor();
      try {
        // Parameters are read only when the superclass call set a message context.
        if (msgCtx != null) {
          user = IDataUtil.getString(cur, KEY_ALIAS);
          ksFile = IDataUtil.getString(cur, KEY_KS_FILE);
          ksPwd = IDataUtil.getString(cur, KEY_KS_PWD);
          String type = IDataUtil.getString(cur, KEY_KS_TYPE);
          // An absent or empty type keeps the current ksType. valueOf needs the exact constant
          // name, so "pkcs12" fails and falls back to JKS.
          if (StringUtils.isNotEmpty(type))
            try {
              ksType = KeystoreType.valueOf(type);
            } catch (IllegalArgumentException e) {
              // fall back to the default type
              ksType = KeystoreType.JKS;
            }
          isUseCertPath = IDataUtil.getBoolean(cur, KEY_USE_CERT_PATH);
        }
      } finally {
        cur.destroy();
      }
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString() */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("X509TokenAction");
    sb.append("{ksFile='").append(ksFile).append('\'');
    sb.append(", user='").append(user).append('\'');
    // The password is masked because toString is written to the trace log in addTokenToHeader.
    sb.append(", ksPwd='").append("[******]").append('\'');
    sb.append(", ksType=").append(ksType);
    sb.append(", isUseCertPath=").append(isUseCertPath);
    sb.append('}');
    return sb.toString();
  }

}
