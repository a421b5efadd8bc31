/*
 * Turns a REST request held in one Axis2 message context into a SOAP request in another, and
 * prepares the SOAP reply to go back in a REST content type. convertToSOAP picks a content type
 * convertor through the shared ContentTypesManager, builds the body, sets the SOAP version,
 * applies operation headers and mappers, and stores the response and SOAP content types in
 * instance fields. convertToREST then picks the response handler and may switch to a multipart
 * type. getSOAPDocumentElement parses the reply with a builder chosen from those fields, so it
 * depends on state the other two leave behind.
 */
package com.zallador.pg.rest2soap;

import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.api.model.soap.SOAPToRestConfigurations;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.rest2soap.contentTypes.AnonymousContentTypeConvertor;
import com.zallador.pg.rest2soap.contentTypes.ContentTypesManager;
import com.zallador.pg.rest2soap.contentTypes.MultipartFormDataConvertor;
import com.zallador.pg.rest2soap.contentTypes.SOAPHeadersProcessor;
import com.zallador.pg.rest2soap.contentTypes.XFormURLEncodedConvertor;
import com.zallador.pg.rest2soap.mapper.AbstractMapper;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.builder.BuilderUtil;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.TransportUtils;
import org.apache.synapse.core.axis2.SOAPUtils;

/**
 * This utility class will take the responsibility of converting RESTful
 * Consumer's HTTP request to SOAP request and vice-versa
 */

public class RESTToSOAPConvertor {

	/**
	 * The PG logger and administration logging resources bundle.
	 */
	protected final static PGLoggingResources LOG_RES = new PGLoggingResources(RESTToSOAPConvertor.class,
			ILoggerProvider.LoggingFacility.ROUTING);

	/**
	 * The PG logger for message handlers.
	 */
	protected static final PGLogger logger = LOG_RES.logger();

	/**
	 * One manager bean, looked up once when the class loads and shared by all instances and the
	 * static helpers; it maps content types to convertors.
	 */
	private static ContentTypesManager mgr = (ContentTypesManager) BeanConfigUtil.getInstance()
			.getBean("contentTypesManager");

	/**
	 * Compared case-insensitively with the "pg:rest2soapversion" property; any other value, null
	 * included, selects SOAP 1.2.
	 */
	public static final String SOAP11 = "soap";
	public static final String SOAP12 = "soap12";

	/**
	 * The consumer's REST request context is only read; the outgoing context is the one rewritten
	 * into a SOAP request.
	 */
	private MessageContext originalInMsgCtx;
	private MessageContext axisOutMsgCtx;

	/**
	 * Set by convertToREST and used by getSOAPDocumentElement to reshape the parsed reply; it
	 * stays null if the manager has no convertor for the type.
	 */
	private RESTToSOAPContentTypeConvertor returnResponseHandler;

	/**
	 * Taken from the Accept header (application/json when absent) and replaced by the reply's own
	 * type when that type is multipart.
	 */
	private String responseContentType;

	/**
	 * Either text/xml or application/soap+xml, set by convertToSOAP from the SOAP version; it is
	 * the default type handed to the reply builder.
	 */
	private String soapContentType;

	private String optimization;

	/**
	 * Set only when the reply arrives as multipart, which makes getSOAPDocumentElement use a
	 * selector-based builder.
	 */
	private boolean isAttachementsPresent = false;

	public RESTToSOAPConvertor(MessageContext inflowMsgCtx, MessageContext outflowMsgCtx) {
		this.originalInMsgCtx = inflowMsgCtx;
		this.axisOutMsgCtx = outflowMsgCtx;
	}

	/**
	 * This method will convert the Consumer's RESTtful HTTP request,body and HTTP
	 * headers to SOAP equivalent.
	 *
	 */
	public void convertToSOAP() throws AxisFault {
		axisOutMsgCtx.setDoingREST(false);
		logger.traceString("RESTToSOAPConvertor.convert: Transforming consumer's REST request to a SOAP request.");

		axisOutMsgCtx.setAxisService(originalInMsgCtx.getAxisService());
		AxisOperation axisOperation = originalInMsgCtx.getAxisOperation();

		// The operation's WSDL data is attached as an Axis parameter. When it is missing, the SOAP
		// action is left unset and no payload conversion is done.
		Parameter parameter = axisOperation.getParameter("pg:wsdlData");
		OperationWSDLData soapOperation = null;
		if (parameter != null) {
			soapOperation = (OperationWSDLData) parameter.getValue();
		}

		String soapversion = (String) originalInMsgCtx.getProperty("pg:rest2soapversion");

		String soapActionString = null;
		if (soapOperation != null) {
			soapActionString = soapOperation.getSoapAction();
			// A null action is sent as an empty action and the disableSoapAction option is set, so
			// the request carries no action value.
			if (soapActionString == null) {
				logger.debugString("SOAP action for the Operation is null");
				axisOutMsgCtx.setSoapAction("");
				axisOutMsgCtx.getOptions().setProperty("disableSoapAction", true);
			} else {
				axisOutMsgCtx.setSoapAction(soapActionString);
			}
		}

		String contentType = (String) originalInMsgCtx.getProperty("ContentType");

		// Normalises the consumer's type to a canonical convertor type. GET and DELETE usually
		// have no body, so an unmatched type there falls back to form-urlencoded and query
		// parameters can still be turned into XML.
		String modifiedContentType = getModifiedContentType(contentType);
		if (modifiedContentType == null) {
			String method = (String) originalInMsgCtx.getProperty("HTTP_METHOD");
			if ("GET".equals(method)) {
				modifiedContentType = "application/x-www-form-urlencoded";
			} else if ("DELETE".equals(method)) {
				modifiedContentType = "application/x-www-form-urlencoded";
			}
		}

		RESTToSOAPContentTypeConvertor contentTypeConvertor = mgr.getContentTypeConvertor(modifiedContentType);
		if (contentTypeConvertor == null) {
			// Any type without a registered convertor is handled by the anonymous convertor, so
			// contentTypeConvertor is never null from here on.
			contentTypeConvertor = new AnonymousContentTypeConvertor();
		}

		@SuppressWarnings("unchecked")
		List<AbstractMapper> mappers = (List<AbstractMapper>) axisOperation.getParameterValue("pg.soaptorest.mappers");

		SOAPOperation operation = (SOAPOperation) axisOperation.getParameterValue("soapOperation");

		// convert the request payload to xml
		if (contentTypeConvertor != null && soapOperation != null) {
			// Request data such as URL, query and path parameters and attachments is combined with
			// the operation model and mappers for the convertor to use.
			Map<String, Object> propertyMap = createProperties();
			propertyMap.put("soapOperation", operation);
			propertyMap.put("pg.soaptorest.mappers", mappers);
			contentTypeConvertor.convertToXML(axisOutMsgCtx, soapOperation, propertyMap);
		}

		// response content type is taken from the Accept header
		Map inHeaders = HttpUtils.getRequestHeaders(originalInMsgCtx);
		this.responseContentType = HttpUtils.getHeaderValue(inHeaders, "Accept", null);

		if (responseContentType == null) {
			responseContentType = "application/json";
		}

		try {
			// Check for the converted and target soap version. If both matches no need of
			// conversion.
			if (RESTToSOAPConvertor.SOAP11.equalsIgnoreCase(soapversion)) {
				if (axisOutMsgCtx.isSOAP11() == false) {
					SOAPUtils.convertSOAP12toSOAP11(axisOutMsgCtx);
				}
				soapContentType = "text/xml";
			} else {
				if (axisOutMsgCtx.isSOAP11() == true) {
					SOAPUtils.convertSOAP11toSOAP12(axisOutMsgCtx);
				}
				soapContentType = "application/soap+xml";
			}
		} catch (AxisFault e) {
			throw e;
		}

		List<String> allProcessedElements = new ArrayList<String>();

		// Form-urlencoded requests skip header processing. For the others, the operation's default
		// headers are added first, and after the mappers run, any header whose local name no
		// mapper returned is removed.
		if (!(contentTypeConvertor instanceof XFormURLEncodedConvertor)) {
			SOAPHeadersProcessor processor = new SOAPHeadersProcessor(axisOutMsgCtx.getEnvelope(),
					axisOutMsgCtx.isSOAP11());
			// add default headers of the operation
			processor.addHeaders(operation);
			
			// A mapper that throws is only logged and the remaining mappers still run, so its
			// element is never recorded and its header gets removed.
			mappers.forEach(mapper -> {
				try {			
					OMElement processedElements = mapper.map(axisOutMsgCtx.getEnvelope(), originalInMsgCtx);
					if (processedElements != null) {
						allProcessedElements.add(processedElements.getLocalName());
					}
				} catch (Exception e) {
					logger.error("Exception occured while processing SOAPEnvelope:" + e.getMessage());
				}
			});
			processor.removeUnprocessedHeaders(allProcessedElements);
		}
		
		// A SOAP call is always sent as POST, whatever HTTP method the consumer used.
		axisOutMsgCtx.setProperty("HTTP_METHOD", "POST");

		// Multipart requests carry attachments, so the outgoing type is application/xop+xml
		// instead of the plain SOAP type.
		if (contentTypeConvertor instanceof MultipartFormDataConvertor) {
			setContentTypeToContext(axisOutMsgCtx, "application/xop+xml");
		} else {
			setContentTypeToContext(axisOutMsgCtx, soapContentType);
		}
		SOAPToRestConfigurations configurations = soapOperation != null ? soapOperation.getConfigurations() : null;
		// Default values are stored on the outgoing context so that DefaultValuesMapper can read
		// them. Filling starts at the first body element, the operation's request wrapper.
		if (configurations != null && configurations.isUseDefaultElements()) {
			axisOutMsgCtx.setProperty(DefaultValuesMapper.DEFAULT_VALUES, soapOperation.getDefaulValuesMap());
			new DefaultValuesMapper().setDefaultValues(axisOutMsgCtx.getEnvelope().getBody().getFirstElement(), axisOutMsgCtx, soapOperation.getRequestParts());
			
		}
		
		String convertorName = contentTypeConvertor.getClass().getName();
		logger.traceString(
				"RESTToSOAPConvertor.convert: Details of the converted SOAP Request-> SOAP action:" + soapActionString
						+ "SOAP envelope:" + axisOutMsgCtx.getEnvelope() + ". \nContent type sent by consumer:"
						+ contentType + "\nContent type convertor:" + convertorName);
	}

	/**
	 * Sets the response content type on the outgoing context.
	 */
	public void handleFault() {
		// Uses the type resolved by convertToSOAP; if that has not run, the field is still null.
		setContentTypeToContext(axisOutMsgCtx, responseContentType);
	}

	public void convertToREST(MessageContext toClient) {
		toClient.setDoingREST(true);
		// A multipart reply keeps its own content type, overriding the Accept-derived one, and
		// marks that attachments are present.
		String contentTypeFromNS = (String) toClient.getProperty("ContentType");		
		if (contentTypeFromNS != null) {
			if (contentTypeFromNS.contains("multipart")) {
				this.responseContentType = contentTypeFromNS;
				isAttachementsPresent = true;
			}
		}
		setContentTypeToContext(toClient, responseContentType);
		String modifiedContentType = getModifiedContentType(responseContentType);
		// If the response type matches no convertor, the JSON convertor handles the reply, though
		// the context keeps the original content type.
		if (modifiedContentType == null) {
			modifiedContentType = "application/json";
		}
		setReturnResponseHandler(mgr.getContentTypeConvertor(getModifiedContentType(modifiedContentType)));
	}

	public static void setContentTypeToContext(MessageContext msgCtx, String contentType) {
		// Both properties get the same value: one records the content type and the other selects
		// the message formatter.
		msgCtx.setProperty("ContentType", contentType);
		msgCtx.setProperty("messageType", contentType);
	}

	public OMElement getSOAPDocumentElement(InputStream inStream, MessageContext toClient, String overwriteContentType)
			throws AxisFault {
		OMElement responseDocumentElement = null;

		Builder builder = null;
		try {
			// Uses the caller's override when given, otherwise the SOAP type from convertToSOAP.
			// With attachments the multipart response type is used instead, with a builder picked
			// by a selector instead of the configuration's registered builder.
			String contentTypeForBuilder = overwriteContentType == null ? soapContentType : overwriteContentType;
			if (isAttachementsPresent) {
				String contentType = TransportUtils.getContentType(responseContentType, toClient);
				builder = BuilderUtil.getBuilderFromSelector(contentType, toClient);
				contentTypeForBuilder = responseContentType;
			} else {
				AxisConfiguration configuration = toClient.getConfigurationContext().getAxisConfiguration();
				builder = configuration.getMessageBuilder(contentTypeForBuilder, false);
			}

			responseDocumentElement = builder.processDocument(inStream, contentTypeForBuilder, toClient);
			// Whitespace-only text nodes are stripped only when the extended setting holds the
			// string "true"; any other value or no setting keeps them.
			Object object = Utils.getConfigurationPropertyValue("extended",
					"pg.soapToRest.removeWhitespaces");
			if (object != null) {
				if (Boolean.parseBoolean((String) object)) {
					removeEmptyLinesFromOMElement(responseDocumentElement);
				}
			}

			// The handler gets the parsed element before it is returned, so any changes it makes
			// are visible to the caller.
			if (getReturnResponseHandler() != null) {
				getReturnResponseHandler().handleResponse(toClient, responseDocumentElement);
			}

		} catch (AxisFault e) {
			throw e;
		}
		return responseDocumentElement;
	}

	/**
	 * Walks the tree depth first, using the child iterator's remove so nodes can be dropped while
	 * iterating. Only whitespace-only text is removed: " x " stays and "\n  " goes. A null element
	 * is ignored.
	 */
	public void removeEmptyLinesFromOMElement(OMElement omElement) {
		if (omElement == null) {
			return;
		}

		// Iterate through child nodes
		Iterator children = omElement.getChildren();
		while (children.hasNext()) {
			OMNode child = (OMNode) children.next();
			if (child instanceof OMText) {
				// Remove empty or whitespace-only text nodes
				String text = ((OMText) child).getText();
				if (text == null || text.trim().isEmpty()) {
					children.remove();
				}
			} else if (child instanceof OMElement) {
				// Recursively remove empty lines from child elements
				removeEmptyLinesFromOMElement((OMElement) child);
			}
		}
	}

	public void setReturnResponseHandler(RESTToSOAPContentTypeConvertor returnResponseHandler) {
		this.returnResponseHandler = returnResponseHandler;
	}

	public RESTToSOAPContentTypeConvertor getReturnResponseHandler() {
		return returnResponseHandler;
	}

	public void setSoapContentType(String contentType) {
		this.soapContentType = contentType;
	}

	public String getOptimization() {
		return optimization;
	}

	public void setOptimization(String optimization) {
		this.optimization = optimization;
	}

	/**
	 * Returns the canonical type of the first convertor that accepts contentType, in the order the
	 * handler map yields its values. Failing that it returns the manager's base type, and
	 * otherwise null; it also returns null when the manager has no handler map.
	 */
	public static String getModifiedContentType(String contentType) {
		String returnContentType = null;
		Map<String, RESTToSOAPContentTypeConvertor> contentTypesHandlers = mgr.getContentTypesHandlers();
		if (contentTypesHandlers == null) {
			return returnContentType;
		}
		Collection<RESTToSOAPContentTypeConvertor> allConvertors = contentTypesHandlers.values();
		for (RESTToSOAPContentTypeConvertor convertor : allConvertors) {
			if (convertor.isApplicableContentType(contentType)) {
				returnContentType = convertor.getContentType();
				break;
			}
		}
		if (returnContentType == null) {
			String baseType = mgr.getBaseType(contentType);
			if (baseType != null) {
				returnContentType = baseType;
			}
		}
		return returnContentType;
	}

	/**
	 * parentIterator must have just returned currentElement, since removal goes through it. A leaf
	 * is removed unless its local name is in allProcessedElements, and a parent is removed once
	 * all of its children are gone. For example, <a><b/><c/></a> with ["b"] loses c and keeps a,
	 * but with [] loses a as well.
	 */
	public static void removeUnmappedElements(OMElement currentElement, Iterator<?> parentIterator,
			List<String> allProcessedElements) {
		Iterator<?> childElementsIterator = currentElement.getChildElements();
		if (childElementsIterator.hasNext()) {
			while (childElementsIterator.hasNext()) {
				OMElement childElement = (OMElement) childElementsIterator.next();
				removeUnmappedElements(childElement, childElementsIterator, allProcessedElements);
			}
			if (!currentElement.getChildElements().hasNext()) {
				parentIterator.remove();
			}
		} else {
			if (allProcessedElements.contains(currentElement.getLocalName()) == false) {
				parentIterator.remove();
			}
		}
	}

	/**
	 * convertToSOAP adds soapOperation and the mappers to this map. The URL comes from the
	 * request's To address, so getTo() must be set.
	 */
	private Map<String, Object> createProperties() {
		Map<String, Object> returnMap = new HashMap<String, Object>();
		returnMap.put("resttoSoap:url", originalInMsgCtx.getTo().getAddress());
		returnMap.put("pg:rest2soapversion", originalInMsgCtx.getProperty("pg:rest2soapversion"));
		returnMap.put("pg.optimization", optimization);
		returnMap.put("pg.multipart.attachment", originalInMsgCtx.getProperty("pg.multipart.attachment"));
		returnMap.put("pg.request.query.parameters", originalInMsgCtx.getProperty("pg.request.query.parameters"));
		returnMap.put("pg.requests.pathParams", originalInMsgCtx.getProperty("pg.requests.pathParams"));
		return returnMap;
	}
}
