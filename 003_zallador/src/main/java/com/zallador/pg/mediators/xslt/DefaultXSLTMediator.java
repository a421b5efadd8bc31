/*
 * Compiles an XSLT stylesheet once into cached Templates and applies it to the current message,
 * replacing the payload with the output. addFeature records the DOM and secure-processing flags,
 * so it must run before init. init merges those flags with the "extended" configuration, sets up
 * the shared TransformerFactory, compiles the stylesheet and wraps the templates in an XSLTManager
 * pool. performXSLT takes its source from getSourceElement, borrows a Transformer, passes
 * parameters and writes into either a byte array (DOM mode) or an overflow blob. It then hands the
 * output to processTransformerResults for Axis2 contexts or to axisFreeProcessTransformerResults
 * otherwise.
 */
package com.zallador.pg.mediators.xslt;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.content.ContentHandlerUtils;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.RequestResponseProcessingMediator;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.MessageContextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.impl.dom.DOOMAbstractFactory;
import org.apache.axiom.om.util.ElementHelper;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.axiom.util.blob.OverflowBlob;
import org.apache.axis2.AxisFault;
import org.apache.commons.io.IOUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.SynapseConfigUtils;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.MediatorProperty;
import org.apache.synapse.util.AXIOMUtils;
import org.apache.synapse.util.TextFileDataSource;
import org.w3c.dom.Element;

/**
 * Executes an XSLT transform on the current message, using the specified key.
 * The source of the transformation is the REST content or the SOAP envelope
 * of the current message.
 */
public class DefaultXSLTMediator extends RequestResponseProcessingMediator implements IContentHandler {

	/**
	 * PG Logger
	 */
	private static PGLogger logger = new PGLoggingResources(DefaultXSLTMediator.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT).logger();

	/**
	 * Feature name that addFeature keeps for itself instead of passing it to the factory; it
	 * selects DOM source plus byte-array result in performXSLT.
	 */
	public static final String USE_DOM_SOURCE_AND_RESULTS = "http://ws.apache.org/ns/synapse/transform/feature/dom";

	/**
	 * Same string as XMLConstants.FEATURE_SECURE_PROCESSING, which is the constant addFeature and
	 * init compare and set.
	 */
	public static final String SECURE_PROCESSING = "http://javax.xml.XMLConstants/feature/secure-processing";

	/**
	 * Cached reference to the transform (for performance)
	 */
	private Templates cachedTemplates = null;

	/**
	 * The TransformerFactory is stored so that additional features can be set on
	 * this mediator dynamically
	 */
	private final TransformerFactory transFact = TransformerFactory.newInstance();

	/**
	 * True selects a DOMSource with a ByteArrayOutputStream target; false selects a streamed AXIOM
	 * source with an overflow blob target.
	 */
	private boolean useDOMSourceAndResults = false;
	/**
	 * When true, init overwrites useDOMSourceAndResults from pg_xslt_enableDOM. For example,
	 * addFeature(dom, true) with no such property leaves the flag false after init.
	 */
	private boolean isDOMPropertyPresent = false;
	/**
	 * When true, init uses isSecureProcessingEnabled and ignores the
	 * pg_xslt_enableSecureProcessing property.
	 */
	private boolean isSecureProcessingParameterPresent = false;
	/**
	 * Defaults to true and only matters once addFeature has set
	 * isSecureProcessingParameterPresent.
	 */
	private boolean isSecureProcessingEnabled = true;

	/**
	 * Stores the transform instance part of the configuration
	 */
	private XSLTManager xsltMgr;
	/**
	 * The xslt key 
	 */
	private String xsltKey = "";

	/**
	 * Applies the DOM and secure processing settings and compiles the given
	 * stylesheet element into cached templates
	 */
	public void init(Object xsltElem, String xsltKey) {
		// Both stay null when there is no extended configuration, which makes the defaults below
		// apply.
		String enableDOMProperty = null;
		String enableSecurityProperty = null;

		IConfigurationManager configuration = (IConfigurationManager) BeanConfigUtil.getInstance()
				.getBean("configManager");
		Configuration extendedConfigurations = configuration.getConfiguration("extended");
		if (extendedConfigurations != null) {
			/* Read all application level properties */
			Map<String, Object> properties = extendedConfigurations.getProperties();
			enableDOMProperty = (String) properties.get("pg_xslt_enableDOM");
			enableSecurityProperty = (String) properties.get("pg_xslt_enableSecureProcessing");
		}

		// The DOM flag is only recomputed when addFeature saw the DOM feature; otherwise it keeps
		// the value set through setUseDOMSourceAndResults.
		if (isDOMPropertyPresent()) {
			boolean shldEnableDOM = false;
			if (enableDOMProperty != null) {
				// parseBoolean gives true only for "true" in any case, so a value such as "yes" or
				// "1" disables DOM mode.
				shldEnableDOM = Boolean.parseBoolean(enableDOMProperty);

			}
			setUseDOMSourceAndResults(shldEnableDOM);
		}

		// A factory that rejects the feature is only logged at debug level, and compilation still
		// goes ahead with the factory's previous setting.
		try {
			if (isSecureProcessingParameterPresent) {
				transFact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, isSecureProcessingEnabled);

			} else {
				// Secure processing is on unless the configuration property explicitly parses to
				// false.
				boolean secureProcessing = true;
				if (enableSecurityProperty != null) {
					secureProcessing = Boolean.parseBoolean(enableSecurityProperty);
				}
				transFact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, secureProcessing);
			}
		} catch (Exception e) {
			logger.debugString("Exception in enabling the Secure processing feature:" + e.getMessage());
		}

		// A null element skips compilation, so cachedTemplates keeps its previous value, which is
		// null on a first call.
		OMElement omElement = (OMElement) xsltElem;
		if (omElement != null) {

			try {
				// Templates are compiled once and shared by every pooled Transformer, so
				// per-message work does not re-parse the stylesheet.
				cachedTemplates = transFact.newTemplates(SynapseConfigUtils.getStreamSource(omElement));
				if (cachedTemplates == null) {
					logger.error("0002.0031", xsltKey);
				}
			} catch (Exception e) {
				// Compilation failures are logged, not thrown, so init completes and the pool
				// below is built even when cachedTemplates is null.
				logger.error("0002.0031", xsltKey, e);

			}
		}
		// A fresh manager and pool are created on each init, built from whatever templates the
		// compile step produced.
		xsltMgr = new XSLTManager(cachedTemplates);
		this.xsltKey = xsltKey;
	}

	@Override
	public boolean mediate(MessageContext messageContext) {
		return false;
	}

	@Override
	public void handle(MessageContext messageContext, IContent content) {
		
	}

	
	/**
	 * Performs the XSLT transformation and replaces the payload of the current
	 * message with the result
	 */
	public void performXSLT(MessageContext synCtx, boolean traceOrDebugOn, boolean traceOn, boolean isRest, List<MediatorProperty> properties) {
	

		// Stays empty and is only used in the log call when the DOM import fails.
		String corrId = "";

		// With no source the method returns and the payload is left unchanged.
		OMElement sourceElem = getSourceElement(synCtx);
		if (sourceElem == null) {
			return;
		}

		OverflowBlob tempTargetData = null;
		OutputStream osForTarget = null;

		if (traceOrDebugOn) {
			trace.trace("Transformation source : " + sourceElem.toString() );
		}
		if (logger.isDebugEnabled()) {
			logger.debugString("Transformation source: " + sourceElem.toString() );
		}
		Result transformTgt = null;
		ByteArrayOutputStream baos = null;
		// Used only in log messages and passed on for the result handlers' logging.
		String serviceName = MessageContextUtils.getServiceName(synCtx);
		Source transformSrc;
		if (isUseDOMSourceAndResults()) {
			// Switch that forces the mediator to use DOM serialization and hence
			// use org.w3c.dom.elements for the transform
			if (traceOrDebugOn) {
				traceOrDebug(traceOn, "Using a DOMSource for transformation");
			}

			// Builds the whole tree before importing it, so the DOM copy holds the complete
			// payload and not a partly read stream.
			sourceElem.build();
			OMElement omEl =
			    ElementHelper.importOMElement(sourceElem, DOOMAbstractFactory.getOMFactory());
			// An import that gives no element aborts the mediation with a PGException before any
			// transformer is borrowed.
			if (omEl == null) {
				logger.debug("0002.0027", corrId);
				throw new PGException(this.getClass(), "0002.0027");
			}
			// The owner Document is used so the stylesheet sees a whole document. The cast relies
			// on the DOOM factory producing elements that implement the W3C DOM interfaces.
			transformSrc = new DOMSource(((Element) omEl).getOwnerDocument());
			logger.traceString("Building StreamResult transform target with initial byte array size of " +
					1024 + " for service + " + serviceName);
			// The buffer starts at 1024 bytes and grows as needed. tempTargetData stays null on
			// this path, which is how both result handlers recognize DOM mode.
			baos = new ByteArrayOutputStream(1024);
			transformTgt = new StreamResult(baos);
		} else {
			if (traceOrDebugOn) {
				traceOrDebug(traceOn, "Using byte array serialization for transformation");
			}
			// This path uses the regular streaming API
			transformSrc = AXIOMUtils.asSource(sourceElem);
			// The blob comes from the message environment and is released in the finally block
			// below.
			tempTargetData = synCtx.getEnvironment().createOverflowBlob();
			osForTarget = tempTargetData.getOutputStream();
			transformTgt = new StreamResult(osForTarget);
		}

		Transformer transformer = null;
		try {
			// Returns a pooled instance, or a new one if borrowing fails.
			transformer = xsltMgr.getTransformer();
			// this ensures that the mediator properties are available for use
			// within the XSLT transform so that relevant stylesheets and xpaths
			// can be conditionally applied
			if (properties != null && (!properties.isEmpty())) {
				for (MediatorProperty prop : properties) {
					if (prop != null) {
						// A literal value is passed as is; otherwise the property's expression is
						// evaluated against this message, so the parameter can differ per message.
						if (prop.getValue() != null) {
							transformer.setParameter(prop.getName(), prop.getValue());
							if (logger.isTraceEnabled()) {
								logger.debugString("XSL Transformation Parameter " + prop.getName() + " = "
										+ prop.getValue());
							}
						} else {
							String value = prop.getExpression().stringValueOf(synCtx);
							transformer.setParameter(prop.getName(), value);
							if (logger.isTraceEnabled()) {
								logger.debugString("XSL Transformation Parameter " + prop.getName() + " = "
										+ value);
							}
						}
					}
				}
			}

			// Set on every call, so a reused pooled transformer never keeps another message's
			// value for this name; stylesheets can branch on it.
			if (isRest) {
				transformer.setParameter("pg_isRestInvoke", "true");
			} else {
				transformer.setParameter("pg_isRestInvoke", "false");
			}

			// The listener is replaced on each use. Warnings are only traced, while errors and
			// fatal errors are rethrown so transform stops with a TransformerException that the
			// catch below reports.
			transformer.setErrorListener(new ErrorListener() {

				@Override
				public void warning(TransformerException exception) throws TransformerException {
					if (traceOrDebugOn) {
						traceOrDebugWarn(traceOn, "Warning encountered during transformation : " +
								exception);
					}

				}

				@Override
				public void error(TransformerException exception) throws TransformerException {
					log.error("Error occured in XSLT transformation : " + exception);
					throw exception;

				}

				@Override
				public void fatalError(TransformerException exception) throws TransformerException {
					log.error("Fatal error occured in the XSLT transformation : " + exception);
					throw exception;

				}
			});
			transformer.transform(transformSrc, transformTgt);
			// Closing the blob's output stream before the handlers read it makes sure every
			// written byte is visible through getInputStream. In DOM mode the stream is null.
			if (osForTarget != null) {
				try {
					osForTarget.close();
				} catch (IOException e) {
					handleException("Error closing target", e, synCtx);

				}
			}

			if (traceOrDebugOn) {
				traceOrDebug(traceOn, "Transformation completed - processing result");
			}

			// Axis2 contexts get their envelope replaced, while other contexts have their request
			// or response content rewritten from a string.
			if (synCtx instanceof Axis2MessageContext) {
				processTransformerResults(synCtx, traceOrDebugOn, traceOn, tempTargetData, baos, serviceName,
						transformer);
			} else {
				axisFreeProcessTransformerResults(synCtx, traceOrDebugOn, traceOn, tempTargetData, baos,
						serviceName, transformer);
			}
		} catch (TransformerException e) {
			// The stylesheet key is included so the failing transform can be identified.
			logger.error("0103.0009", new Object[] { xsltKey }, e);
			handleException("Error performing XSLT transformation using : " + xsltKey, e, synCtx);
		} catch (XMLStreamException e) {
			logger.error("0103.0010", e);
			handleException("Error performing XSLT transformation!", e, synCtx);
		} catch (AxisFault e) {
			logger.error("0103.0011", e);
			handleException("Error performing XSLT transformation!", e, synCtx);
		}
		finally {
			// Runs after success or failure so the borrowed transformer goes back to the pool;
			// returnTransformer ignores null.
			xsltMgr.returnTransformer(transformer);

			if (tempTargetData != null) {
				// Frees the blob's storage once the result has been copied out of it.
				tempTargetData.release();
			}
		}
		
	
	}

	/**
	 * Decodes the transformer output into a string and stores it in the REST request or response
	 * content, choosing the same direction that getSourceElement read from.
	 */
	private void axisFreeProcessTransformerResults(MessageContext synCtx, boolean traceOrDebugOn,
			boolean traceOn,
			OverflowBlob tempTargetData,
			ByteArrayOutputStream baos,
			String serviceName, Transformer transformer) throws XMLStreamException {

		String result=null;
		// The stylesheet's declared output encoding is used to decode the bytes on both paths.
		String encoding = transformer.getOutputProperty(OutputKeys.ENCODING);
		// A null blob means DOM mode, so the output is in baos.
		if (tempTargetData == null) {
			logger.traceString(() ->
			    "Processing transformation results for service " + serviceName);

			try {
				result = baos.toString(encoding);
			} catch (UnsupportedEncodingException e) {
				// An unsupported encoding is reported as a mediation error.
				handleException("Error decoding the transformation result", e, synCtx);
			}
		} else {
			// in the event the transform ** preserves ** that payload structure - then
			// we need to handle any non XML/non-SOAP responses being returned
			// we want to preserve the encoding of the transform result / output
			String outputMethod = transformer.getOutputProperty(OutputKeys.METHOD);
			if (traceOrDebugOn) {
				traceOrDebug(traceOn, "output method: " + outputMethod + "; encoding: " + encoding);
			}

			try {
				// Text output is wrapped into an element by handleNonXMLResult, and that element's
				// string form becomes the new body.
				if ("text".equals(outputMethod)) {
					OMElement omEl = handleNonXMLResult(tempTargetData, Charset.forName(encoding), traceOrDebugOn,
							traceOn);
					result = omEl.toString();
				} else {

					result = IOUtils.toString(tempTargetData.getInputStream(), encoding);

				}
			} catch (IOException e) {
				handleException("Error reading temporary data", e, synCtx);
			}
		}
		
		
		// A null result means decoding or reading failed and handleException returned, so the
		// content is left untouched.
		if(result==null) {
			return;
		}
		
		
		if (traceOn && trace.isTraceEnabled()) {
			StringBuilder traceString = new StringBuilder();
			traceString.append("Transformation result : ").append(result);
			trace.trace(traceString.toString());
		}
		if (logger.isDebugEnabled()) {
			StringBuilder debugString = new StringBuilder();
			debugString.append("Transformation result : ").append(result);
			logger.debug(debugString.toString());
		}

		// ******************************************************************
		// Replace the original payload here with the new result
		// ******************************************************************
		IContent content;
		if(synCtx.isResponse()) {
			content=((RestMessageContext)synCtx).getResponseContent();
		}else {
			content=((RestMessageContext)synCtx).getRequestContent();
		}
		// The XML result is converted to the content's own format before being stored back through
		// convertFromString.
		String updatedBody=ContentHandlerUtils.convertXML(result, content);
		content.convertFromString(updatedBody);
		// ******************************************************************
	
	}

	/**
	 * Builds an OMElement from the transformer output and installs it either in the cached REST
	 * envelope or as a new SOAP envelope on the message.
	 */
	private void processTransformerResults(MessageContext synCtx, boolean traceOrDebugOn, boolean traceOn,
			OverflowBlob tempTargetData, ByteArrayOutputStream baos, String serviceName,
			Transformer transformer) throws AxisFault, XMLStreamException, FactoryConfigurationError {
		// okay - now that the transform has been processed - handle the result -
		// first check to see where it went
		OMElement result = null;
		org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) synCtx)
				.getAxis2MessageContext();

		if (tempTargetData == null) {
			logger.traceString(() ->
			    "Processing transformation results for service " + serviceName);

			// then result is in a byte array
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			// Cached REST messages read the output as an envelope; otherwise the output is parsed
			// as a plain XML document and its root element is taken.
			if (axisCtx.isDoingREST() && RESTUtil.isContentCached(axisCtx)) {
				result = RESTUtil.getEnvelopeFromStream(bais);
			} else {
				StAXOMBuilder builder = new StAXOMBuilder(bais);
				result = builder.getDocumentElement();
			}

		} else {
			// in the event the transform ** preserves ** that payload structure - then
			// we need to handle any non XML/non-SOAP responses being returned
			// we want to preserve the encoding of the transform result / output
			String outputMethod = transformer.getOutputProperty(OutputKeys.METHOD);
			String encoding = transformer.getOutputProperty(OutputKeys.ENCODING);
			if (traceOrDebugOn) {
				traceOrDebug(traceOn, "output method: " + outputMethod + "; encoding: " + encoding);
			}
			
			try {
				// Text output is wrapped. Cached REST output is read as an envelope, and anything
				// else is parsed as a SOAP envelope, so non-SOAP XML output ends in
				// handleException here.
				if ("text".equals(outputMethod)) {
					result = handleNonXMLResult(tempTargetData, Charset.forName(encoding),
							traceOrDebugOn, traceOn);
				} else if (axisCtx.isDoingREST() && RESTUtil.isContentCached(axisCtx)) {
					result = RESTUtil.getEnvelopeFromStream(tempTargetData.getInputStream());
				} else {
				    XMLStreamReader reader = null;
				    reader = StAXUtils.createXMLStreamReader(tempTargetData.getInputStream());
	                // could be malformed!
	                result = new StAXSOAPModelBuilder(reader).getSOAPEnvelope();
				}				
			} catch (XMLStreamException e) {
				handleException("Error building result element from XSLT transformation", e, synCtx);
			} catch (IOException e) {
				handleException("Error reading temporary data", e, synCtx);
			}
		}
		
		// if result is null then this implies an error was encountered during the
		// transform and the payload has NOT
		// been changed from the request/source
		if(result==null) {
			return;
		}
		
		if (traceOn && trace.isTraceEnabled()) {
			trace.trace("Transformation result : " + result.toString());
		}
		if (logger.isDebugEnabled()) {
			logger.debug(" Transformation result :" + result.toString());
		}

		// ******************************************************************
		// Replace the original payload here with the new result
		// ******************************************************************
		if (axisCtx.isDoingREST() && RESTUtil.isContentCached(axisCtx)) {
			// cached REST request - replace envelope and set back to cache
			if (!(result instanceof SOAPEnvelope)) {
				// a wrapped text result is placed into the body of a new envelope
				SOAPEnvelope textEnv = OMAbstractFactory.getSOAP12Factory().getDefaultEnvelope();
				// A non-envelope result, such as wrapped text, is placed in the body of a new
				// default SOAP 1.2 envelope.
				textEnv.getBody().addChild(result);
				result = textEnv;
			}
			axisCtx.setEnvelope((SOAPEnvelope) result);
			// Writes the updated context back to the REST cache, so later readers of the cache see
			// the transformed envelope.
			RESTUtil.putToCache(axisCtx);
		} else {
			// replacing the complete SOAP Envelope
			try {
				// Re-parses the result through a SOAP model builder so the message gets its own
				// envelope object built from the result's stream.
				SOAPEnvelope soapEnvElem = new StAXSOAPModelBuilder(result.getXMLStreamReader())
						.getSOAPEnvelope();
				synCtx.setEnvelope(soapEnvElem);
                SOAPEnvelope providerFault = (SOAPEnvelope) synCtx.getProperty(
                        "$NATIVE_PROVIDER_ERROR");
                // The provider error property is only replaced when already set, so a later
                // getSourceElement call transforms the updated fault and not the original one.
                if (providerFault != null) {
                    synCtx.setProperty("$NATIVE_PROVIDER_ERROR",
                        soapEnvElem);
                }

                if (soapEnvElem != null) {
                    // Forces a full parse now, while the result's stream can still be read.
                    soapEnvElem.build();
                }

                if (logger.isTraceEnabled() && soapEnvElem != null) {
                    logger.traceString(() ->
                        "Payload after Transformation " + soapEnvElem);
                }

            } catch (AxisFault ex) {
                logger.error("0103.0008",
                    new Object[] { serviceName }, ex);
                handleException("Unable to replace SOAP envelope with result", ex, synCtx);
            }
		}
		// ******************************************************************
	}

	private OMElement handleNonXMLResult(OverflowBlob tempData, Charset charset, boolean traceOrDebugOn,
			boolean traceOn) {
		if (traceOrDebugOn) {
			traceOrDebug(traceOn, "Processing non SOAP/XML (text) transformation result");
		}
		if (traceOn && trace.isTraceEnabled()) {
			trace.trace("Wrapping text transformation result");
		}
		// The text output is exposed as an element sourced from the blob with the given charset,
		// not copied into a string here.
		return TextFileDataSource.createOMSourcedElement(tempData, charset);
	}

	/**
	 * Chooses the element to transform: converted REST content for RestMessageContext, otherwise
	 * the cached REST envelope, a stored provider fault envelope, or the SOAP envelope.
	 */
	private OMElement getSourceElement(MessageContext synCtx) {

		OMElement sourceElement = null;
		
		//If REST, performing XSLT transform as POJO
		if (synCtx instanceof RestMessageContext) {

			RestMessageContext rmc = (RestMessageContext) synCtx;

			IContent content;
			// The response content is used once the message is a response, and the request content
			// before that; the result handler later writes back to the same side.
			if(rmc.isResponse()) {
				content=rmc.getResponseContent();
			}else {
				content=rmc.getRequestContent();
			}

			// REST contexts return here directly, and a null conversion makes performXSLT skip the
			// transform.
			return ContentHandlerUtils.convertToOMElement(content);

		}


		org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) synCtx)
				.getAxis2MessageContext();

		try {
			if (axisCtx.isDoingREST() && RESTUtil.isContentCached(axisCtx)) {
				// cached REST message - use envelope from message context
				sourceElement = RESTUtil.getFromCache(axisCtx);
			} else {
				// Check for a Native worker or some other provider
				// that must have the XSLT result in the payload
				SOAPEnvelope providerFault = (SOAPEnvelope) synCtx
						.getProperty("$NATIVE_PROVIDER_ERROR");

				// A provider fault envelope takes priority over the message envelope, so the
				// transform works on the error payload when one is present.
				if (providerFault == null) {
					sourceElement = synCtx.getEnvelope();
				} else {
					// the result of this XSLT transform needs to be
					// "preserved" on the error condition
					sourceElement = providerFault;
				}
			}

		} catch (AxisFault af) {
			logger.error("0103.0012", af);
			// If handleException returns, sourceElement is still null, and performXSLT skips the
			// transform.
			handleException("Error performing XSLT transformation!", af, synCtx);
		}

		return sourceElement;

	}


	/**
	 * Handles the DOM and secure processing features locally and passes any
	 * other feature on to the TransformerFactory
	 */
	public void addFeature(String featureName, boolean isFeatureEnable) {
		// The DOM and secure-processing flags are only recorded here and take effect on the next
		// init call.
		if (USE_DOM_SOURCE_AND_RESULTS.equals(featureName)) {
			isDOMPropertyPresent = true;
			useDOMSourceAndResults = isFeatureEnable;
		} else if (XMLConstants.FEATURE_SECURE_PROCESSING.equals(featureName)) {
			isSecureProcessingParameterPresent = true;
			isSecureProcessingEnabled = isFeatureEnable;
		} else {
			try {
				// Any other feature goes straight to the shared factory; a rejected feature is
				// logged and rethrown as a SynapseException.
				transFact.setFeature(featureName, isFeatureEnable);
			} catch (TransformerConfigurationException e) {

				String msg = "Error occured when setting features to the TransformerFactory";
				log.error(msg, e);
				throw new SynapseException(msg, e);
			}
		}
	}

	public boolean isUseDOMSourceAndResults() {
		return useDOMSourceAndResults;
	}

	public void setUseDOMSourceAndResults(boolean useDOMSourceAndResults) {
		this.useDOMSourceAndResults = useDOMSourceAndResults;
	}

	public boolean isDOMPropertyPresent() {
		return isDOMPropertyPresent;
	}

	/**
	 * Setting this to true makes the next init recompute the DOM flag from the pg_xslt_enableDOM
	 * property.
	 */
	public void setDOMPropertyPresent(boolean isDOMPropertyPresent) {
		this.isDOMPropertyPresent = isDOMPropertyPresent;
	}

}
