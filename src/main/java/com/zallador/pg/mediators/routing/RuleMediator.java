package com.zallador.pg.mediators.routing;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Map;
import java.util.Set;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;
import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;

/**
 * This class represents the sequence, which by default assumes to contain a row
 * of <code>And</code> mediators, connected through the logical “or”.
 * 
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK,
  ServiceType.REST, ServiceType.ODATA})
public class RuleMediator extends AbstractListMediator {

  AXIOMXPath xpath;

  /** The xpath expression string */
  private String xpathStr;

  private Map<String, String> nsMap;

  /** The rule for cached REST requests, holding the descendant form of the xpath; built once */
  private RuleMediator descendantRule;

  /**
   * Resources used from within the class
   */
  static final PGLoggingResources LOG_RES = new PGLoggingResources(RuleMediator.class,
		  PGLoggingResources.LoggingFacility.MEDIATORS);

  /**
   * Logger
   */
  static WmJournalLogger logger = LOG_RES.logger();

  /** Generates correlation IDs*/
  private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

  @Override
  public boolean mediate(MessageContext synCtx) {
    boolean result = false;
    if (xpath != null) {
      boolean isValid = evaluateXpath(synCtx);
      if (isValid) {
        result = super.mediate(synCtx);
      }
    } else {
      result = super.mediate(synCtx);
    }
    return result;
  }

  /**
   * Set a xpath represented by a xpath string.
   * 
   * @param xpathStr
   *            - represents the xpath to be evaluated;
   * @param nsMap
   *            - represents namespace definitions;
   */
  public void setXPath(String xpathStr, Map<String, String> nsMap) {
    try {
      // XXX: check if xpath can be cached. And if it's possible
      // to share it between all workers
      xpath = new AXIOMXPath(xpathStr);
      this.xpathStr = xpathStr;
      this.nsMap = nsMap;
      descendantRule = null;

      nsMap.keySet();
      Set<Map.Entry<String, String>> entrySet = nsMap.entrySet();

      if (entrySet.isEmpty()) {
        NamespaceContext emptyNamespaceContext = new EmptyNamespaceContext();
        xpath.setNamespaceContext(emptyNamespaceContext);
      } else {
        for (Map.Entry<String, String> prefix : nsMap.entrySet()) {
          xpath.addNamespace(prefix.getKey(), prefix.getValue());
        }
      }
    } catch (JaxenException e) {
      String errMsg = e.toString();
      logger.error("0070.0029", new Object[] {xpathStr, errMsg}, e);
      throw new DeploymentException(this.getClass(), e, "0070.0029", xpathStr, errMsg);
    }
  }

  /**
   * Evaluates the xpath expression on the request xml
   * 
   * @param synCtx
   *            - contains information about the request message;
   * @return false when evaluation result is not valid;
   */
  protected boolean evaluateXpath(MessageContext synCtx) {
    boolean result = false;
    if (synCtx instanceof RestMessageContext) {
      //REST transports
      result = evaluateXPathAxisFree(synCtx);
    } else if (synCtx instanceof Axis2MessageContext) {
      //SOAP stack
      result = evaluateXPathAxis(synCtx);
    }
    return result;
  }
  
  /**
   * Evaluates the xpath expression on Axis2 XML
   * 
   * @param synCtx Synapse message context
   * @return result
   */
  private boolean evaluateXPathAxis(MessageContext synCtx) {
    boolean result = false;
    Axis2MessageContext axisCntx = (Axis2MessageContext) synCtx;
    org.apache.axis2.context.MessageContext axisCtx = axisCntx.getAxis2MessageContext();
    try {
      if (axisCtx.isDoingREST()) { // REST in SOAP stack
        OMElement xmlContent = null;
        RuleMediator rule = this;
        if (RESTUtil.isContentCached(axisCtx)) {
          rule = recreateXpath();
          xmlContent = RESTUtil.getFromCache(axisCtx);
        } else {
          xmlContent = axisCtx.getEnvelope().getBody().getFirstElement();
          xmlContent = (xmlContent == null) ? null : xmlContent.cloneOMElement();
        }
        // A request without a body, such as a GET, does not match, as on the REST transports
        result = (xmlContent != null) && rule.evalRestXPath(xmlContent);
      } else { // SOAP
        result = evalSoapXPath(axisCtx.getEnvelope());
      }
      logger.debug("0070.0060", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx), result});
    } catch (AxisFault af) {
      String errMsg = af.toString();
      logger.error("0070.0139", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx), errMsg, xpath.toString()}, af);
    } catch (JaxenException e) {
      String errMsg = e.toString();
      logger.error("0070.0139", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx), errMsg, xpath.toString()}, e);
    }
    return result;
  }
  
  /**
   * Evaluates the xpath expression on the request xml
   * 
   * @param synCtx
   *            - contains information about the request message;
   * @return false when evaluation result is not valid;
   */
  private boolean evaluateXPathAxisFree(MessageContext synCtx) {
    boolean result = false;
    OMElement xmlContent = null;
    
    RestMessageContext rmc = (RestMessageContext) synCtx;
    xmlContent = rmc.getRequestBodyAsOMElement();
    if (xmlContent == null) {
      return false;
    }
    try {
      result = evalRestXPath(xmlContent);
    } catch (JaxenException e) {
      String errMsg = e.toString();
      logger.error("0070.0139", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx), errMsg, xpath.toString()}, e);
    }
    return result;
  }

  /**
   * Recreate xpath according to pass through pipeline, should start with '//'
   *
   * @return a rule holding the recreated xpath, built on the first call; the configured xpath of
   *         this rule stays as it is
   */
  private synchronized RuleMediator recreateXpath() {
    if (!xpathStr.startsWith("//") && descendantRule == null) {
      StringBuffer newXPathStr = new StringBuffer(256);
      newXPathStr.append("/");
      if (!xpathStr.startsWith("/")) {
        newXPathStr.append("/");
      }
      newXPathStr.append(xpathStr);
      descendantRule = new RuleMediator();
      descendantRule.setXPath(newXPathStr.toString(), nsMap);
    }
    return (descendantRule == null) ? this : descendantRule;
  }

  /**
   * @param envelope
   * @throws JaxenException
   */
  private synchronized boolean evalSoapXPath(SOAPEnvelope envelope) throws JaxenException {
    logger.debug("0070.0059",
        new Object[]{xpath.toString(), envelope.toString()});

    setElementInNamespaceContext(envelope);
    return xpath.booleanValueOf(envelope);
  }

  /**
   * @param rootEl
   * @return
   * @throws JaxenException
   */
  private synchronized boolean evalRestXPath(OMElement rootEl) throws JaxenException {
    logger.debug("0070.0059",
        new Object[]{xpath.toString(), rootEl.toString()});

    setElementInNamespaceContext(rootEl);
    return xpath.booleanValueOf(rootEl);
  }

  /**
   * As EmptyNamespaceContext is just a subclass of the NamespaceContext we
   * actually don't know that at any moment this object would be of the
   * EmptyNamespaceContext type. Otherwise you get class cast exception.
   * 
   * @param element
   *            Element
   */
  private void setElementInNamespaceContext(OMElement element) {
    NamespaceContext namespaceContext = xpath.getNamespaceContext();

    if (namespaceContext != null
        && namespaceContext instanceof EmptyNamespaceContext) {
      ((EmptyNamespaceContext) namespaceContext).setElement(element);
    }
  }
}
