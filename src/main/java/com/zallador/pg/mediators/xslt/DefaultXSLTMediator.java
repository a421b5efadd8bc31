/*
 * Runs an XSLT stylesheet over the current message and puts the result back in the message. init
 * compiles the stylesheet once into Templates and hands them to an XSLTManager, so init must run
 * before performXSLT. performXSLT picks the element to transform, then borrows a Transformer and
 * applies parameters. It writes the output to an in-memory buffer and passes the buffer to one of
 * two result handlers. For Axis2 contexts, the handler rebuilds the SOAP envelope or the REST
 * content cache; for other contexts, it rewrites the REST request or response body. DOM and
 * secure-processing choices made through addFeature are kept in xsltFeatures and read later by
 * init and performXSLT.
 */
package com.zallador.pg.mediators.xslt;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.RequestResponseProcessingMediator;
import com.zallador.pg.mediators.utils.BaseContentHandlerUtils;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.ICommonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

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
 * Default XSLT mediator implementation, built on the
 * RequestResponseProcessing Mediator.
 */

@SuppressWarnings("deprecation")
public class DefaultXSLTMediator extends RequestResponseProcessingMediator
		implements IContentHandler {

	private static final ILoggingResources LOG_RES = ConfigProvider
			.getInstance().getLoggingProvider()
			.getLoggingResources(DefaultXSLTMediator.class,
					ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
	private static ILogger logger = LOG_RES.logger();
	/**
	 * Error message for failed XSLT transformations
	 */
	private static final String XSLT_ERROR_MSG = "Error performing XSLT transformation!";

	/**
	 * Transformation result text
	 */
	private static final String TRANS_RESULT_TXT = "Transformation result : ";

	/**
	 * Stays null when no stylesheet element is given or compilation fails; the manager is built
	 * from whatever value this holds at the end of init.
	 */
	private Templates cachedTemplates = null;
	/**
	 * A reference to the TransformationFactory
	 */
	private final TransformerFactory transFact = TransformerFactory
			.newInstance();
	/**
	 * This holds currently supported xslt features
	 */
	private XSLTFeatures xsltFeatures = new XSLTFeatures();

	/**
	 * Created by init and used by performXSLT, which borrows a transformer from it and always
	 * hands it back in its finally block.
	 */
	private XSLTManager xsltMgr;
	/**
	 * The XSLT key of the transformation template
	 */
	private String xsltKey = "";

	/**
	 * Configures the transformer factory features and compiles the given
	 * XSLT element into the cached templates
	 * 
	 * @param xsltElem
	 *            the XSLT stylesheet element
	 * @param xsltKey
	 *            the XSLT key
	 */

	public void init(Object xsltElem, String xsltKey) {

		String enableDOMProperty = null;
		String enableSecurityProperty = null;

		// Both extended configuration lookups return null when the property is not configured.
		enableDOMProperty = (String) BaseUtils.getConfigurationPropertyValue(
				"extended", "pg_xslt_enableDOM");

		enableSecurityProperty = (String) BaseUtils.getConfigurationPropertyValue("extended",
				"pg_xslt_enableSecureProcessing");

		// The configured DOM switch only overrides the feature when xsltFeatures reports the DOM
		// property as present. Boolean.parseBoolean treats anything but a case-insensitive "true"
		// as false, so "yes" disables DOM mode.
		if (xsltFeatures.isDomPropertyPresent()) {
			boolean shldEnableDOM = false;

			if (enableDOMProperty != null) {
				shldEnableDOM = Boolean.parseBoolean(enableDOMProperty);
			}

			xsltFeatures.setDomSourceAndResults(shldEnableDOM);
		}

		try {

			// Secure processing is forced on unless the extended property is set to something
			// other than "true". Only then does a value recorded by addFeature decide; if none was
			// recorded, the factory is left as it is.
			boolean secureProcessingExtendedProperty = true;

			if(enableSecurityProperty != null) {
				secureProcessingExtendedProperty = Boolean.parseBoolean(enableSecurityProperty);
			}

			if (secureProcessingExtendedProperty) {
				transFact.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);

			} else if (xsltFeatures.isSecureProcessingParameterPresent()) {
				transFact.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", xsltFeatures.isSecureProcessingEnabled());
			}

		} catch (Exception e) {
			// A factory that rejects the feature only produces a debug message; init still goes on
			// to compile the stylesheet.
			logger.debugString(() -> "Exception in enabling the Secure processing feature:" + e.getMessage());
		}

		OMElement omElement = (OMElement) xsltElem;

		if (omElement != null) {
			try {
				// The stylesheet is compiled once here and reused for every message. Compilation
				// errors are logged under the XSLT key rather than thrown, so init always finishes
				// and records the key.
				cachedTemplates = transFact
						.newTemplates(SynapseConfigUtils
								.getStreamSource(omElement));
				if (cachedTemplates == null)
					logger.error("0002.0031", xsltKey);
			} catch (Exception e) {
				logger.error("0002.0031", xsltKey, e);
			}
		}
		xsltMgr = new XSLTManager(cachedTemplates);
		this.xsltKey = xsltKey;
	}

	@Override
	public void handle(MessageContext messageContext, IContent content) {
	}

	/**
	 * Replaces the SOAP Envelope or SOAP Body of the current message, with the
	 * results of XSLT transformation
	 * 
	 * @param synCtx
	 *            the current message
	 * @param traceOrDebugOn
	 * @param traceOn
	 * @param isRest
	 * @param properties
	 *            - List of properties to be set on transformer i.e. XSL
	 *            Parameters
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void performXSLT(MessageContext synCtx, boolean traceOrDebugOn,
			boolean traceOn, boolean isRest, List<MediatorProperty> properties) {

		OMElement sourceElem;
		String corrId = "";
		// Without a source element the message passes through unchanged.
		sourceElem = getSourceElement(synCtx);
		if (sourceElem == null) {
			return;
		}
		OverflowBlob tempTargetData = null;
		if (traceOrDebugOn) {
			trace.trace("Transformation source : " + sourceElem.toString());
		}
		if (logger.isDebugEnabled()) {
			logger.debugString(() -> "Transformation source: "
					+ sourceElem.toString());
		}
		Result transformTgt = null;
		ByteArrayOutputStream baos = null;
	    Source transformSrc;
		String serviceName = BaseUtils.getServiceName(synCtx);
		if (xsltFeatures.isDomSourceAndResults()) {

			if (traceOrDebugOn) {
				traceOrDebug(traceOn, "Using a DOMSource for transformation");
			}
			// The source is fully built before it is imported into a DOM-capable tree. A null
			// import rejects the request with an empty correlation id.
			sourceElem.build();
			// convert source elem to dom before xsl transform
			OMElement omEl = ElementHelper.importOMElement(sourceElem,
					DOOMAbstractFactory.getOMFactory());
			if (omEl == null){
				logger.debug("0002.0027", new Object[] {corrId});
				throw new RuntimeException(IExceptionProvider
						.inst()
						.getException(
								IExceptionProvider.ExceptionType.REJECTED_REQUEST_EXCEPTION,
								this.getClass(),
								"0201.0015",
								corrId));
			}
			// The owner document is used as the source, so the stylesheet sees a document root
			// rather than a detached element.
			transformSrc = new DOMSource(((Element) omEl)
					.getOwnerDocument());
			logger.traceString(
					"Building StreamResult transform target with initial byte array size of 1024 for service + "
							+ serviceName);
			// Both source modes write into the same growable in-memory buffer, starting at 1024
			// bytes, which the result handlers read afterwards.
			baos = new ByteArrayOutputStream(1024);
			transformTgt = new StreamResult(baos);
		} else {
			if (traceOrDebugOn) {
				traceOrDebug(traceOn,
						"Using byte array serialization for transformation");
			}
			transformSrc = AXIOMUtils.asSource(sourceElem);
			baos = new ByteArrayOutputStream(1024);
			transformTgt = new StreamResult(baos);
		}

		Transformer transformer = null;
		try {
			transformer = xsltMgr.getTransformer();
			// A property's fixed value takes precedence; without one, its expression is evaluated
			// against the current message on every call. A null property is skipped.
			if (properties != null && !properties.isEmpty()) {
				for (MediatorProperty prop : properties) {
					if (prop != null) {
						if (prop.getValue() != null) {
							transformer.setParameter(prop.getName(),
									prop.getValue());
							logger.debugString(() -> "XSL Transformation Parameter "
											+ prop.getName() + " = " + prop.getValue());
						} else {
							String exprValue = prop.getExpression().stringValueOf(synCtx);
							transformer.setParameter(prop.getName(), exprValue);
							logger.debugString(() -> "XSL Transformation Parameter "
											+ prop.getName() + " = " + exprValue);
						}
					}
				}
			}

			// Set after the user-supplied properties, so it replaces any property with the same
			// name and always reaches the stylesheet as the string "true" or "false".
			if (isRest) {
				transformer.setParameter("pg_isRestInvoke", "true");

			} else {
				transformer.setParameter("pg_isRestInvoke", "false");
			}

			// Warnings are only traced, while errors and fatal errors are rethrown. A rethrown
			// error aborts the transformation and arrives at the TransformerException handler
			// below.
			transformer.setErrorListener(new ErrorListener() {

				public void warning(TransformerException e)
						throws TransformerException {

					if (traceOrDebugOn) {
						traceOrDebugWarn(traceOn,
								"Warning encountered during transformation : "
										+ e);
					}
				}

				public void error(TransformerException e)
						throws TransformerException {
					log.error("Error occured in XSLT transformation : " + e);
					throw e;
				}

				public void fatalError(TransformerException e)
						throws TransformerException {
					log.error("Fatal error occured in the XSLT transformation "
							+ ": " + e);
					throw e;
				}

			});
			transformer.transform(transformSrc, transformTgt);


			// Axis2 contexts get their SOAP envelope or REST cache replaced; any other context is
			// handled as a RestMessageContext body update.
			if (synCtx instanceof Axis2MessageContext) {
				processTransformerResults(synCtx, traceOrDebugOn, traceOn, tempTargetData, baos, serviceName, transformer);
			} else {
				axisFreeProcessTransformerResults(synCtx, traceOrDebugOn, traceOn, tempTargetData, baos, serviceName, transformer);
			}

		} catch (TransformerException e) {
			logger.error("0103.0009", new Object[] { xsltKey }, e);
			handleException(XSLT_ERROR_MSG + " using : " + xsltKey, e, synCtx);
		} catch (XMLStreamException e) {
			logger.error("0103.0010", e);
			handleException(XSLT_ERROR_MSG, e, synCtx);
		} catch (Exception e) {
			logger.error("0103.0011", e);
			handleException(XSLT_ERROR_MSG, e, synCtx);
		} finally {
			// Runs on success and on every failure, so the borrowed transformer is always returned
			// to the manager.
			xsltMgr.returnTransformer(transformer);
			if (tempTargetData != null) {
				tempTargetData.release();
			}
		}
	}

	/**
	 * The output is decoded with the stylesheet's declared output encoding. When a decode or read
	 * fails and handleException returns, result stays null and the body is left untouched.
	 */
	private void axisFreeProcessTransformerResults(MessageContext synCtx, boolean traceOrDebugOn, boolean traceOn, OverflowBlob tempTargetData, ByteArrayOutputStream baos, String serviceName, Transformer transformer) {
		String result = null;
		String encoding = transformer.getOutputProperty(
				OutputKeys.ENCODING);
		if (tempTargetData == null) {
			logger.traceString(() -> "Processing transformation results for service " + serviceName
				+ "");
			try {
				// An unsupported encoding is reported as a transformation error.
				result = baos.toString(encoding);
			} catch (UnsupportedEncodingException e) {
				handleException("Unsupported transformation output encoding : " + encoding, e, synCtx);
			}
		} else {
			// With spooled output, the "text" output method is wrapped as a text element; any
			// other method is read back as a string in the declared encoding.
			String outputMethod=transformer.getOutputProperty(OutputKeys.METHOD);
			if (traceOrDebugOn) {
				traceOrDebug(traceOn, "output method: " + outputMethod + "; encoding: " + encoding);
			}
			try {
					if ("text".equals(outputMethod)){
						OMElement omEl = handleNonXMLResult(tempTargetData, Charset
								.forName(encoding), traceOrDebugOn, traceOn);
						result = omEl.toString();
					} else {
						result = IOUtils.toString(tempTargetData.getInputStream(), encoding);
					}
			} catch (IOException e) {
				handleException("Error reading temporary data", e, synCtx);
			}
		}
		if (result == null) {
			return;
		}
		if (traceOn && trace.isTraceEnabled()) {
			StringBuilder traceString = new StringBuilder().append(TRANS_RESULT_TXT).append(result);
			trace.trace(traceString.toString());
		}
		if (logger.isDebugEnabled()) {
			StringBuilder debugString = new StringBuilder().append(TRANS_RESULT_TXT).append(result);
			logger.debugString(() -> debugString.toString());
		}

			IContent content;
			// The message direction picks the content to update, so a response stylesheet changes
			// the response body and a request stylesheet the request body.
			if (synCtx.isResponse()) {
				content = ((RestMessageContext) synCtx).getResponseContent();
			} else {
				content = ((RestMessageContext) synCtx).getRequestContent();
			}
			// Without a content object, the body is replaced directly with the XML string.
			if (content == null) {
				RestMessageContext rmc = (RestMessageContext) synCtx;
				if (synCtx.isResponse()) rmc.updateResponseBodyAsXml(result); else rmc.updateRequestBodyAsXml(result);
				return;
			}
			// The XML result is converted into the content's own format before loading, so the
			// content keeps its type.
			String updatedBody = BaseContentHandlerUtils.convertXML(result, content);
			content.convertFromString(updatedBody);
	}

		/**
		 * Parses the transformation output into an element and installs it in the Axis2 message.
		 * Cached REST content is read back as an envelope and stored in the cache again.
		 * Everything else becomes a new SOAP envelope on the message.
		 */
		private void processTransformerResults(MessageContext synCtx, boolean traceOrDebugOn, boolean traceOn, OverflowBlob tempTargetData, ByteArrayOutputStream baos, String serviceName, Transformer transformer) throws Exception {
			ICommonUtils utils = (ICommonUtils) ConfigProvider.getInstance().getBeanProvider().getBean("COMMON_UTILS");
			Object element = null;
			org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
			if (tempTargetData == null) {
				logger.traceString(() -> "Processing transformation results for service " + serviceName
						+ "");

				// Buffered output is parsed as an envelope for cached REST content, and otherwise
				// as a plain document element.
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				if (axisCtx.isDoingREST() && utils.isContentCached(axisCtx)) {
					element = utils.getEnvelopeFromStream(bais);
				} else {

					StAXOMBuilder builder = new StAXOMBuilder(bais);
					element = builder.getDocumentElement();
				}
			} else {
				String outputMethod=transformer.getOutputProperty(OutputKeys.METHOD);
				String encoding = transformer.getOutputProperty(
						OutputKeys.ENCODING);
				if (traceOrDebugOn) {
					traceOrDebug(traceOn, "output method: " + outputMethod + "; encoding: " + encoding);
				}
				try {
					// Text output is wrapped rather than parsed, since it is not XML.
					if ("text".equals(outputMethod)){
						element = handleNonXMLResult(tempTargetData, Charset
								.forName(encoding), traceOrDebugOn, traceOn);
					} else if (axisCtx.isDoingREST() && utils.isContentCached(axisCtx)) {
						element = utils.getEnvelopeFromStream(tempTargetData.getInputStream());
					} else {
						XMLStreamReader reader = null;
						reader = StAXUtils.createXMLStreamReader(
								tempTargetData.getInputStream());
						element = new StAXSOAPModelBuilder(reader)
								.getSOAPEnvelope();
					}
				} catch (XMLStreamException e) {
					handleException(
							"Error building result element from XSLT transformation"
									, e, synCtx);
				} catch (IOException e) {
					handleException("Error reading temporary data", e, synCtx);
				}
			}
			// A null element means parsing failed and handleException returned, so the message
			// keeps its old envelope.
			if (element == null) {
				return;
			}
			if (traceOn && trace.isTraceEnabled()) {
				trace.trace(TRANS_RESULT_TXT  + ((OMElement) element).toString());
			}
			if (logger.isDebugEnabled()) {
				String resultFinal = ((OMElement) element).toString();
				logger.debugString(() -> TRANS_RESULT_TXT + resultFinal);
			}

			// In the cached REST case the element comes from getEnvelopeFromStream, so it is
			// stored as an envelope and the cache is refreshed.
			if (axisCtx.isDoingREST() && utils.isContentCached(axisCtx)) {
				axisCtx.setEnvelope((SOAPEnvelope) element);
				utils.putToCache(axisCtx);
			} else {

				try {
					// The result element is read again through a SOAP builder to produce a real
					// envelope. If a provider fault was recorded, it is replaced too, because
					// getSourceElement prefers that property; a later transformation therefore
					// sees this output.
					SOAPEnvelope soapEnvElem = new StAXSOAPModelBuilder(((OMElement) element).getXMLStreamReader()).getSOAPEnvelope();
					synCtx.setEnvelope(soapEnvElem);
					SOAPEnvelope providerFault = (SOAPEnvelope) synCtx.getProperty("$NATIVE_PROVIDER_ERROR");
					if (providerFault != null) {
						synCtx.setProperty("$NATIVE_PROVIDER_ERROR", soapEnvElem);
					}
					if (soapEnvElem != null) {
						// Building the envelope fully loads it, so it no longer depends on the
						// reader of the element it was made from.
						soapEnvElem.build();
					}
					if (logger.isTraceEnabled() && soapEnvElem != null) {
						logger.traceString(() -> "Payload after Transformation " + soapEnvElem);
					}
				} catch (AxisFault ex) {
					logger.error("0103.0008", new Object[] { serviceName }, ex);
					handleException("Unable to replace SOAP envelope with result", ex,
							synCtx);
				}
			}
		}

		/**
		 * Wraps text output as a sourced element whose content comes from tempData, decoded with
		 * the given charset.
		 */
		private OMElement handleNonXMLResult(OverflowBlob tempData, Charset charset,
											 boolean traceOrDebugOn, boolean traceOn) {

		if (traceOrDebugOn) {
			traceOrDebug(traceOn, "Processing non SOAP/XML (text) transformation result");
		}

		if (traceOn && trace.isTraceEnabled()) {
			trace.trace("Wrapping text transformation result");
		}

			return TextFileDataSource.createOMSourcedElement(tempData, charset);

	}

	/**
	 * Get the element that should be transformed
	 *
	 * @param synCtx
	 *            current message
	 * @return the element that should be transformed, or null if none is
	 *         available
	 */
	private OMElement getSourceElement(MessageContext synCtx) {
		ICommonUtils utils = (ICommonUtils) ConfigProvider.getInstance().getBeanProvider().getBean("COMMON_UTILS");
		Object element = null;

		// REST contexts take the body of the current direction. When there is no content object,
		// the stored body is parsed as an element; otherwise the content is converted to one.
		if (synCtx instanceof RestMessageContext) {
			RestMessageContext rmc = (RestMessageContext) synCtx;
			IContent content;
			if (rmc.isResponse()) {
				content = ((RestMessageContext) synCtx).getResponseContent();
			} else {
				content = ((RestMessageContext) synCtx).getRequestContent();
			}
			if (content == null) {
				// the built REST context keeps the body as bytes, not as content
				return rmc.isResponse() ? rmc.getResponseBodyAsOMElement() : rmc.getRequestBodyAsOMElement();
			}
			return BaseContentHandlerUtils.convertToOMElement(content);
		}
		org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
		try {

		// For Axis2 contexts, cached REST content is read from the cache. Otherwise a recorded
		// provider fault is transformed in place of the normal envelope.
		if (axisCtx.isDoingREST() && utils.isContentCached(axisCtx)) {
			element = utils.getFromCache(axisCtx);
		} else {

				SOAPEnvelope providerFault = (SOAPEnvelope) synCtx.getProperty("$NATIVE_PROVIDER_ERROR");
				if (providerFault == null) {
					element = synCtx.getEnvelope();
				} else {
					element = providerFault;
				}
			}
		} catch (Exception e) {
			// After a failure the method returns whatever element was set before it, usually null,
			// which makes performXSLT skip the transformation.
			logger.error("0103.0012", e);
			handleException(XSLT_ERROR_MSG, e, synCtx);
		}
		return (OMElement)element;
	}

	/**
	 * Adds the features to TransformFactory
	 * 
	 * @param featureName
	 *            name of the feature
	 * @param isFeatureEnable
	 *            is the feature enabled or not
	 */
	public void addFeature(String featureName, boolean isFeatureEnable) {
		// DOM and secure processing settings are kept in the XSLT features
		if ("http://ws.apache.org/ns/synapse/transform/feature/dom".equals(featureName)) {
			// The DOM flag set here can still be overridden in init when the DOM property is
			// reported present. The secure-processing flag only matters if the extended property
			// turns off the forced setting.
			xsltFeatures.setDomSourceAndResults(isFeatureEnable);
		} else {
			if ("http://javax.xml.XMLConstants/feature/secure-processing".equals(featureName)) {
				xsltFeatures.setSecureProcessingEnabled(isFeatureEnable);
			} else {
				try {
					// Other features go straight to the factory. A rejected name stops
					// configuration with a SynapseException whose message lists the supported
					// features.
					transFact.setFeature(featureName, isFeatureEnable);
				} catch (TransformerConfigurationException e) {
					String msg = LOG_RES.getLocalizedMessage("0001.0172",
							new Object[] { XSLTFeatures
									.getAllSupportedFeatures() });
					logger.errorStackTrace(msg, e);
					throw new SynapseException(msg, e);
				}
			}
		}
	}

	@Override
	public boolean mediate(MessageContext messageContext) {
		return false;
	}

	
}
