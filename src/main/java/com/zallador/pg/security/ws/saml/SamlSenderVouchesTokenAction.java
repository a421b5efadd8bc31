package com.zallador.pg.security.ws.saml;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.ws.BaseMessageAction;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Vector;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.commons.lang.StringUtils;
import org.apache.rampart.util.Axis2Util;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecTimestamp;
import org.w3c.dom.Document;

/**
 * Action which inserts a SAML token from an external WS-Trust STS client
 */
public class SamlSenderVouchesTokenAction extends BaseMessageAction {
  /** Pipeline document name with SAML action parameters */
  public static final String DOC_NAME = "samlDoc";
  /** Client configuration key */
  public static final String CLIENT_CONF_KEY = "ConfigName";
  /** Flag for adding a time stamp element */
  public static final String ADD_TS_KEY = "addTimeStamp";
  /** Time to live key */
  public static final String TTL_KEY = "timeToLive";

  /** Logging resources */
  private static final PGLoggingResources LOG_RES =
      new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME);
  /** Logger */
  public static final WmJournalLogger logger = LOG_RES.logger();

  /** Client configuration name */
  private String clientConfigName;
  /** Add time stamp to request flag */
  private boolean isAddTimeStamp;
  /** Time in seconds before the message expires */
  private int ttl = 300;

  /**
   * Adds a SAML token to the request security header
   * 
   * @param pipeline
   *            - input document
   */
  public void process(IData pipeline) {
    // processPipeline must run first, because it sets the configuration name, the flags and
    // msgCtx. If no assertion is obtained, addTokenToRequest does nothing and the request goes out
    // unsigned and without a token. The wrapping exception has no message arguments, so the detail
    // is only in the cause.
    try {
      processPipeline(pipeline);
      // call STS client to get assertion and add it to the request context
      OMElement assertionEl = sendRequest();
      // add SAML assertion to the request security header and sign it
      addTokenToRequest(assertionEl);
    } catch (Exception e) {
      throw new PGException(SamlSenderVouchesTokenAction.class, e,
          "0050.0383", new Object[0]);
    }
  }

  /**
   * Adds the generated SAML assertion to the request security header and signs
   * the request
   * 
   * @param assertionEl
   *            - assertion element
   */
  private void addTokenToRequest(OMElement assertionEl) throws Exception {
    if (assertionEl != null) {
      // get appropriate assertion signer for this type of token
      IAssertionSigner signer =
          AssertionSignerFactory.getInstance().getSigner(assertionEl);
      signer.setCrypto(getSignatureCrypto());
      signer.setKeyAlias(getSigningAlias());
      signer.setKeyPassword(getKeyAliasPassword());
      // sign the assertion and add it to the security header
      SOAPEnvelope env = msgCtx.getEnvelope();
      Document document =
          Axis2Util.getDocumentFromSOAPEnvelope(env, true);
      WSSecHeader secHeader = getSecurityHeader(document);
      signer.setSecurityHeader(secHeader);
      // The timestamp has to be built into the header before signing so that its part can be
      // referenced. Without a timestamp, setParts is never called and the signer uses its own
      // parts.
      if (isAddTimeStamp) {
        configTimeStamp(document, secHeader);
        // also sign security timestamp
        Vector parts = getDefaultPartsToSign(document);
        parts.add(getTimeStampPart());
        signer.setParts(parts);
      }
      // A null result leaves the current envelope in place.
      Document newDoc = signer.sign(assertionEl, document);
      // set current SOAP request
      if (newDoc != null) {
        SOAPEnvelope newEnv =
            Axis2Util.getSOAPEnvelopeFromDOMDocument(newDoc, true);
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
   * Adds a time stamp to a soap header
   * 
   * @param document
   *            - the soap envelope
   * @param secHeader
   *            - the security header
   */
  private void configTimeStamp(Document document, WSSecHeader secHeader) {
    WSSecTimestamp ts = new WSSecTimestamp();
    // The TTL is in seconds; the default 300 means the timestamp expires five minutes after
    // creation.
    ts.setTimeToLive(ttl);
    ts.build(document, secHeader);
  }

  /**
   * Sends a request for a SAML token based on a STS client configuration
   * specified by the client configuration name
   * 
   * @return SAML assertion element
   * @throws Exception
   */
  private OMElement sendRequest() throws Exception {
    OMElement assertElem = null;
    // An empty configuration name returns null without contacting any STS.
    if (StringUtils.isNotEmpty(clientConfigName)) {
      ISTSClientConfigManager clientCfgMgr = getClientConfigManager();
      // A missing manager or client bean also returns null, and in that case nothing is logged.
      if (clientCfgMgr != null) {
        ISTSClientConfig config = clientCfgMgr.getConfig(clientConfigName);
        if (config != null) {
          ISTSClient client = getClient();
          if (client != null) {
            // use STS client to get SAML token
            client.sendRequest(config, msgCtx);
            assertElem = client.getAssertion();
            if (assertElem != null) {
              if (logger.isTraceEnabled())
                logger.trace("0050.0387", assertElem.toString());
            } else
              // no assertion obtained
              logger.error("0050.0388");
          }
        } else
          // client configuration is missing
          logger.error("0050.0386", new Object[] { clientConfigName });
      }
    }
    return assertElem;
  }

  /**
   * @return {@link ISTSClient} object
   */
  protected ISTSClient getClient() {
    // Beans are looked up by interface name on every call. The method is protected so subclasses
    // can supply another client.
    return (ISTSClient) ConfigUtil.getInstance()
        .getBean(ISTSClient.class.getName());
  }

  /**
   * @return {@link ISTSClientConfigManager} object
   */
  protected ISTSClientConfigManager getClientConfigManager() {
    // This is looked up by interface name on every call, like getClient, and can be overridden to
    // supply another manager.
    return (ISTSClientConfigManager) ConfigUtil.getInstance()
        .getBean(ISTSClientConfigManager.class.getName());
  }

  /**
   * Extracts the STS client configuration name and time to live values from the
   * input document
   * 
   * @param pipeline
   *            - input document
   * @throws Exception
   */
  @Override
  protected void processPipeline(IData pipeline) throws Exception {
    // The pipeline must not be null here; unlike X509TokenAction, there is no null check.
    IDataCursor cursor = pipeline.getCursor();
    // extract SAML document
    IData doc = (IData) IDataUtil.get(cursor, DOC_NAME);
    cursor.destroy();
    // Without samlDoc the fields keep their previous values, so on a first call clientConfigName
    // stays null and no token is requested.
    if (doc != null) {
      super.processPipeline(doc);

      cursor = doc.getCursor();
      // extract SAML parameters
      clientConfigName = IDataUtil.getString(cursor, CLIENT_CONF_KEY);
      isAddTimeStamp = IDataUtil.getBoolean(cursor, ADD_TS_KEY);
      // validate configured time to live
      int timeToLive = IDataUtil.getInt(cursor, TTL_KEY, ttl);
      cursor.destroy();
      if (isValidTTL(timeToLive))
        ttl = timeToLive;
      else {
        logger.warn("0050.0400", timeToLive);
        ttl = 300;
      }

      // A missing configuration name is reported only when trace logging is enabled.
      if (logger.isTraceEnabled()) {
        if (StringUtils.isNotEmpty(clientConfigName))
          logger.trace("0050.0385", clientConfigName);
        else
          logger.error("0050.0384", CLIENT_CONF_KEY);

        if (isAddTimeStamp)
          logger.trace("0050.0398", ttl);
        else
          logger.trace("0050.0399");
      }
    }
  }

}
