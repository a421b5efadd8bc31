package com.zallador.pg.content;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.ParserTypes;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;

import java.io.StringReader;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.OMXMLParserWrapper;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.commons.lang.StringUtils;
import org.apache.rampart.util.Axis2Util;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Exposes the SOAP envelope of an Axis2 message as gateway content, and lets a string replace it.
 * The content type comes from the "ContentType" property for REST calls, or from the transport
 * headers for SOAP. getContent returns a fixed envelope if one was given to the constructor, and
 * otherwise the context's current envelope. Every setter ignores its input, so the message is
 * changed only through convertFromString. It works on a Synapse context and the Axis2 context
 * taken from it, which are two views of one message.
 */
public class WebServicesContent implements IContent {
	private Axis2MessageContext messageContext;
	private org.apache.axis2.context.MessageContext axisCtx;
	/**
	 * Set only by the two-argument constructor; when present it is returned even after
	 * convertFromString installs a new envelope on the context.
	 */
	private SOAPEnvelope cachedEnvelope = null;
	protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(WebServicesContent.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

	
	public WebServicesContent(Axis2MessageContext context) {
		this.messageContext = context;
		this.axisCtx = messageContext.getAxis2MessageContext();
	}
	
	public WebServicesContent(SOAPEnvelope envelope, Axis2MessageContext context) {
		this(context);
		cachedEnvelope = envelope;
	}
	
	@Override
	public String getContentType() {
		String contentType = null;
		if (isDoingRest()) {
			// REST has the content type set in the "ContentType" property
			contentType = (String)axisCtx.getProperty("ContentType");
		} else {
			// This is SOAP. Content type is read from the transport headers
			Map transportHeadersMap = (Map) axisCtx.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
			// With no transport headers the content type stays null.
			if (transportHeadersMap != null && !transportHeadersMap.isEmpty()) {
				contentType = HttpUtils.getHeaderValue(transportHeadersMap, "Content-type", null);
				if (!StringUtils.isEmpty(contentType)) {
					// Drops parameters, e.g. "text/xml; charset=UTF-8" becomes "text/xml".
					contentType = contentType.split(";")[0];
				}
			}
		}
		return contentType;
	}

	public ParserTypes getParserType() {
		return null;
	}
	
	@Override
	public Object getContent() {
		if (cachedEnvelope != null) {
			return cachedEnvelope;
		}
		return axisCtx.getEnvelope();
	}

	public void setContentType(String contentType) {
	}

	@Override
	public void setContent(Object input) {
	}

	public void setEncoding(String encoding) {
	}
	
	@Override
	public boolean isSOAP() {
		// Reported as SOAP even when the message travels as REST.
		return true;
	}


	public boolean isContentCached() {
		return RESTUtil.isContentCached(axisCtx);
	}
	
	public OMElement getFromCache() throws AxisFault {
		return RESTUtil.getFromCache(axisCtx);
	}
	
    public boolean isDoingRest() {
        return axisCtx.isDoingREST();
    }
    
    public SOAPEnvelope getNativeServiceError() {
		return (SOAPEnvelope)messageContext.getProperty("$NATIVE_PROVIDER_ERROR");
	}


	@Override
	public String getAsString() {
		return MessageContextUtils.getMessageBody(axisCtx);
	}

	/**
	 * Replaces the message body with the string. For REST, non-XML text goes into the REST cache,
	 * while XML becomes a new envelope or a fault element. For SOAP, the string is parsed as a
	 * complete envelope document.
	 */
	public void convertFromString(String inputString) {
		try {
			org.apache.axis2.context.MessageContext axis2MessageContext = messageContext.getAxis2MessageContext();

			String contentType = (String) axis2MessageContext.getProperty("ContentType");
			boolean isXML = false;
			if (contentType != null) {
				// A prefix test, so "text/xml; charset=UTF-8" counts as XML, while a null content
				// type counts as non-XML.
				isXML = contentType.startsWith("application/xml") || contentType.startsWith("text/xml");
			}
			if (axis2MessageContext.isDoingREST()) {
				// Non-XML REST content that is not cached matches neither branch, so the message
				// is left unchanged.
				if (RESTUtil.isContentCached(axis2MessageContext) && !isXML) {
					// non-XML content is kept in the cache
					RESTUtil.putToCache(axis2MessageContext, inputString);
				}
				else if (isXML) {

					//Set the content into the message
					if (!axis2MessageContext.isProcessingFault() && !axis2MessageContext.getEnvelope().hasFault()) {

						// Normal path: the string's root element goes into a fresh body under a
						// new header and envelope.
						OMXMLParserWrapper payloadBuilder = OMXMLBuilderFactory
								.createOMBuilder(new StringReader(inputString));

						// Keeps the SOAP version of the current message so the rebuilt envelope
						// matches it.
						SOAPFactory soapFactory = messageContext.isSOAP11()?OMAbstractFactory.getSOAP11Factory():OMAbstractFactory.getSOAP12Factory();
						SOAPBody body = soapFactory.createSOAPBody();
						body.addChild(payloadBuilder.getDocumentElement());
						SOAPHeader header = soapFactory.createSOAPHeader(messageContext.getEnvelope());
						SOAPEnvelope envelope = soapFactory.createSOAPEnvelope();
						envelope.addChild(header);
						envelope.addChild(body);
						messageContext.setEnvelope(envelope);

					} else {

						// Fault path: the string is read as a fault element, and its text is
						// copied into a plain "Exception" element.
						OMXMLParserWrapper payloadBuilder = OMXMLBuilderFactory
								.createOMBuilder(new StringReader(inputString));

						OMElement element = payloadBuilder.getDocumentElement();
						boolean soap11 = axis2MessageContext.isSOAP11();

						OMFactory fac = axis2MessageContext.getEnvelope().getOMFactory();
						OMElement faultPayload = fac.createOMElement(new QName("Exception"));
						OMElement faultDetail = null;
						OMElement faultReason = null;
						if (soap11) {
							faultDetail = element.getFirstChildWithName(SOAP11Constants.QNAME_FAULT_DETAIL);
						} else {
							faultDetail = element.getFirstChildWithName(SOAP12Constants.QNAME_FAULT_DETAIL);
						}
						if (soap11) {
							faultReason = element.getFirstChildWithName(SOAP11Constants.QNAME_FAULT_REASON);
						} else {
							faultReason = element.getFirstChildWithName(SOAP12Constants.QNAME_FAULT_REASON);
						}
						// The detail is preferred and is used as serialized XML; the reason text
						// is used only when there is no usable detail.
						if (faultDetail != null && com.webmethods.sc.StringUtils.isNotEmpty(faultDetail.toString())) {
							faultPayload.setText(faultDetail.toString());
						} else if (faultReason != null) {
							String faultReasonValue = null;
							// If getText throws, the text of the first child node is used when
							// that child is a text node.
							try {
								String text = faultReason.getText();
								if (CollectionUtils.neitherNullNorEmpty(text)) {
									faultReasonValue = text;
								}
							} catch (Exception ex) {
								OMNode firstOMChild = faultReason.getFirstOMChild();
								if (firstOMChild instanceof OMText) {
									faultReasonValue = ((OMText) firstOMChild).getText();
								}
							}
							if (CollectionUtils.neitherNullNorEmpty(faultReasonValue)) {
								faultPayload.setText(faultReasonValue);
							}
						}

						// Only the first body element is removed before the Exception element is
						// appended. If neither detail nor reason was found, the appended element
						// is empty.
						SOAPBody body = axis2MessageContext.getEnvelope().getBody();
						if (body.getFirstElement() != null) {
							body.getFirstElement().detach();	
						}
						// Setting the flag makes isProcessingFault return true for this message
						// from now on.
						axis2MessageContext.setProcessingFault(true);
						body.addChild(faultPayload);
					}
				}
			} else {

				DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
				// Namespace awareness keeps the SOAP namespace URIs on the DOM nodes, which the
				// envelope conversion reads.
				domFactory.setNamespaceAware(true);
				// SOAP messages carry no DTD; refuse them to avoid external entity resolution
				domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				domFactory.setExpandEntityReferences(false);
				DocumentBuilder documentBuilder = domFactory.newDocumentBuilder();
				Document xmlDoc = documentBuilder.parse(new InputSource(new StringReader(inputString)));

				// Create SOAPEnvelope and set to messageContext
				SOAPEnvelope newEnv = Axis2Util.getSOAPEnvelopeFromDOMDocument(xmlDoc, false);
				messageContext.setEnvelope(newEnv);
			}
		} catch (Exception e) {
			// The failure is rethrown, so the caller does not take the previous envelope for the
			// new content.
			LOG_RES.logger().errorStackTrace("Exception occured while setting content to SOAP envelope", e);
			// The method declares no checked exceptions, so parser and Axis faults are wrapped in
			// an unchecked exception.
			throw new RuntimeException("Exception occured while setting content to SOAP envelope", e);
		}
	}


	public boolean isProcessingFault() {
		// True when the context is flagged as a fault, or when the current envelope already holds
		// a SOAP fault.
		return axisCtx.isProcessingFault() || axisCtx.getEnvelope().hasFault();
	}

}
