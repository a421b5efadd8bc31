/*
 * Turns a REST request into a SOAP call and prepares the SOAP reply for conversion back to the
 * client's format. convertToSOAP runs first on the outgoing Axis2 context: it finds the
 * operation's PGSoapOperation, picks a content-type convertor through the ContentTypesManager
 * bean, builds the SOAP body, sets the SOAP version and method, and records the response type the
 * client asked for. convertToREST and then getSOAPDocumentElement handle the reply using the
 * responseContentType and soapContentType fields set earlier, so one instance serves one exchange
 * and the calls depend on that order. handleFault reuses the same recorded response type.
 */
package com.zallador.pg.rest2soap;

import com.zallador.pg.axis2.contenttype.DefaultContentTypeHandler;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.rest2soap.contentTypes.AnonymousContentTypeConvertor;
import com.zallador.pg.rest2soap.contentTypes.ContentTypesManager;
import com.zallador.pg.rest2soap.contentTypes.MultipartFormDataConvertor;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.builder.BuilderUtil;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.TransportUtils;
import org.apache.synapse.core.axis2.SOAPUtils;

public class RESTToSOAPConvertor {

	protected static final PGLoggingResources LOG_RES = 
			new PGLoggingResources(RESTToSOAPConvertor.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	protected static final WmJournalLogger logger = LOG_RES.logger();
	
	private ContentTypesManager mgr;
	
	public static final String SOAP11 = "soap11";
	public static final String SOAP12 = "soap12";
	
	/**
	 * The client's incoming context supplies the service, operation, headers and URL; the outgoing
	 * context is changed in place into the SOAP request.
	 */
	private MessageContext originalInMsgCtx;
	private MessageContext axisOutMsgCtx;
	private RESTToSOAPContentTypeConvertor returnResponseHandler;
	/**
	 * Taken from the Accept header in convertToSOAP; convertToREST replaces it with the reply's
	 * type when that type is multipart.
	 */
	private String responseContentType;
	/**
	 * text/xml or application/soap+xml, depending on the SOAP version chosen; it selects the
	 * message builder for the reply.
	 */
	private String soapContentType;
	private String optimization;
	
	/**
	 * Set when the reply is multipart, which makes getSOAPDocumentElement pick its builder from
	 * the response type instead.
	 */
	private boolean isAttachementsPresent = false;

	/**
	 * Fetches the ContentTypesManager bean once; every later convertor lookup goes through it.
	 */
	public RESTToSOAPConvertor(MessageContext in, MessageContext out){
		originalInMsgCtx = in;
		axisOutMsgCtx = out;
		mgr = (ContentTypesManager)ConfigUtil.getInstance().getBean("contentTypesManager");
	}

	public void convertToSOAP() throws AxisFault{
		axisOutMsgCtx.setDoingREST(false);
		logger.trace ("0010.0854");
		
		String soapActionString = null;
		AxisService axisService = originalInMsgCtx.getAxisService();
		// Operations are kept per service in a map keyed by operation local name. A missing
		// parameter or entry leaves soapOperation null, which is logged and skips the body
		// conversion but not the rest of the setup.
		Parameter parameter = axisService.getParameter("pg:soapOperation");
		PGSoapOperation soapOperation = null;
		
		if(parameter != null){
			Map<String, PGSoapOperation> map = (Map)parameter.getValue();
			String localPart = originalInMsgCtx.getAxisOperation().getName().getLocalPart();
			soapOperation = map.get(localPart); 
		}

		String soapversion = (String)originalInMsgCtx.getProperty("pg:rest2soapversion");
		
		if(soapOperation == null){
			logger.error ("0010.0855");
		}else if(soapOperation.getSoapAction() != null){
			axisOutMsgCtx.setSoapAction(soapOperation.getSoapAction());
		}

		String contentType = (String)originalInMsgCtx.getProperty("ContentType"); //$NON-NLS-1$
		String modifiedContentType = getModifiedContentType(contentType);

		// When no convertor claimed the type, a GET whose target address has a query string is
		// treated as form data: ".../orders?id=5" gives application/x-www-form-urlencoded. This
		// path needs a non-null To address.
		if (modifiedContentType == null) {
			String method = (String)originalInMsgCtx.getProperty("HTTP_METHOD");
			if("GET".equals(method)) {  
				String address = originalInMsgCtx.getTo().getAddress();
				if(address.contains("?")) {
					modifiedContentType = "application/x-www-form-urlencoded";
				}
			}
			
		}
		
		RESTToSOAPContentTypeConvertor contentTypeConvertor = mgr.getContentTypeConvertor(modifiedContentType);

		// This fallback means a convertor is always present, so the null test below only matters
		// for soapOperation.
		if (contentTypeConvertor == null) {
			contentTypeConvertor = new AnonymousContentTypeConvertor();
		}

		if(contentTypeConvertor != null && soapOperation != null) {
			Map propertyMap = getPropertyMapForConversion();
			contentTypeConvertor.convertToXML(axisOutMsgCtx, soapOperation, propertyMap);
		}

		Map inHeaders = (Map)originalInMsgCtx.getProperty(MessageContext.TRANSPORT_HEADERS);
		responseContentType = HttpUtils.getHeaderValue(inHeaders, "Accept", null);
		// With no Accept header the reply defaults to JSON, unless a virtual service name is set
		// and the DefaultContentTypeHandler bean has a default type for that service.
		if (responseContentType == null) {
			responseContentType = "application/json";
			String virtualServiceName = (String)originalInMsgCtx.getProperty("VirtualService_Name");
			if (virtualServiceName != null) {
				DefaultContentTypeHandler cntHdlr = (DefaultContentTypeHandler)ConfigUtil.getInstance().getBean("defaultContentTypeHandler");
				String defautContentType = cntHdlr.getDefaultResponseContentTypeForService(virtualServiceName);
				if (defautContentType != null) {
					responseContentType = defautContentType;
				}
			}
		}
		
		try {
			// Any version other than soap11, including null, yields SOAP 1.2; the envelope is
			// converted only when its current version differs from the target.
			if(SOAP11.equalsIgnoreCase(soapversion)){
				if(!axisOutMsgCtx.isSOAP11()){
					SOAPUtils.convertSOAP12toSOAP11(axisOutMsgCtx);
				}
				soapContentType = "text/xml";
			}else{
				if(axisOutMsgCtx.isSOAP11()){
					SOAPUtils.convertSOAP11toSOAP12(axisOutMsgCtx);
				}
				soapContentType = "application/soap+xml";
			}
		} catch (AxisFault e) {
			throw e;
		}
		// The SOAP call always goes out as POST, whatever method the client used.
		axisOutMsgCtx.setProperty("HTTP_METHOD", "POST"); //$NON-NLS-1$
		// Multipart input is sent as application/xop+xml; all other input uses the SOAP content
		// type picked above.
		if(contentTypeConvertor instanceof MultipartFormDataConvertor){
			setContentTypeToContext(axisOutMsgCtx, "application/xop+xml");
		}else{
			setContentTypeToContext(axisOutMsgCtx, soapContentType);
		}
		
		
		String convertorName = null;
		if(contentTypeConvertor != null){
			convertorName = contentTypeConvertor.getClass().getName();
		}
		logger.trace("0010.0856", new Object[] { soapActionString, axisOutMsgCtx.getEnvelope(), contentType, convertorName } );
	}

	/**
	 * Depends on responseContentType from convertToSOAP; if that has not run, null is written to
	 * both properties.
	 */
	public void handleFault() {
		setContentTypeToContext(axisOutMsgCtx, responseContentType);
	}

	/**
	 * A multipart type already on the reply overrides the client's Accept type and turns on
	 * attachment handling. The resulting type is set on the context, and its convertor becomes the
	 * response handler, which is null when no convertor matches.
	 */
	public void convertToREST(MessageContext toClient){
		toClient.setDoingREST(true);
		String contentTypeFromNS = (String)toClient.getProperty("ContentType");
		if(contentTypeFromNS != null && contentTypeFromNS.contains("multipart")){
			responseContentType = contentTypeFromNS;
			isAttachementsPresent = true;
		}
		setContentTypeToContext(toClient, responseContentType);
		String modifiedContentType = getModifiedContentType(responseContentType);
		setReturnResponseHandler( mgr.getContentTypeConvertor(modifiedContentType));
	}

	/**
	 * Reads the content types that convertToSOAP and convertToREST set. Without attachments, the
	 * builder registered for the SOAP content type parses the stream; with attachments, a builder
	 * is selected from the multipart response type. The parsed element goes to the response
	 * handler, if there is one, before it is returned.
	 */
	public OMElement getSOAPDocumentElement(InputStream inStream, MessageContext toClient) throws AxisFault {
		OMElement responseDocumentElement = null;
		try {
			Builder builder = null;
			String contentTypeForBuilder = soapContentType;
			if(isAttachementsPresent){
				String contentType = TransportUtils.getContentType(responseContentType, toClient);
				builder = BuilderUtil.getBuilderFromSelector(contentType, toClient);
				contentTypeForBuilder = responseContentType;
			}else{
	            AxisConfiguration configuration = toClient.getConfigurationContext().getAxisConfiguration();
	            builder = configuration.getMessageBuilder(soapContentType, false);
			}

			responseDocumentElement = builder.processDocument(inStream, contentTypeForBuilder, toClient);
			if(getReturnResponseHandler() != null){
				getReturnResponseHandler().handleResponse(toClient, responseDocumentElement);
			}
			return responseDocumentElement;
		} catch (AxisFault e) {
			throw e;
		}
	}

	public void setReturnResponseHandler(RESTToSOAPContentTypeConvertor returnResponseHandler) {
		this.returnResponseHandler = returnResponseHandler;
	}

	public RESTToSOAPContentTypeConvertor getReturnResponseHandler() {
		return returnResponseHandler;
	}

	public void setSoapContentType(String contentType){
		this.soapContentType = contentType;
	}

	public String getOptimization() {
		return optimization;
	}

	public void setOptimization(String optimization) {
		this.optimization = optimization;
	}

	/**
	 * Maps a raw content type to a convertor's canonical type. A convertor that reports the type
	 * as applicable wins and stops the loop. A custom-type match is recorded but the loop goes on,
	 * so a later custom match or applicable convertor replaces it. The result is null when no
	 * convertor claims the type.
	 */
	private String getModifiedContentType(String contentType) {
		String returnContentType = null;
		Map<String,RESTToSOAPContentTypeConvertor> contentTypesHandlers = mgr.getContentTypesHandlers();
		if (contentTypesHandlers != null) {
			Collection<RESTToSOAPContentTypeConvertor> allConvertors = contentTypesHandlers.values();

			for (RESTToSOAPContentTypeConvertor convertor: allConvertors) {
				if(convertor.isApplicableContentType(contentType)){
					returnContentType = convertor.getContentType();
					break;
				} else {
					// Check for custom types
					boolean isCustom = mgr.isCustomContentTypeSOAPConvertor(convertor, contentType);
					if(isCustom){
						returnContentType = convertor.getContentType();
					}
				}
			}
		}
		
		return returnContentType;
	}
	/**
	 * Gathers the request URL, the optimization setting and the multipart body properties for the
	 * content-type convertor; absent properties go in as null values.
	 */
	private Map getPropertyMapForConversion(){
		Map<String, Object> returnMap = new HashMap<String,Object>();
		returnMap.put("resttoSoap:url", originalInMsgCtx.getTo().getAddress());
		returnMap.put("pg.optimization", optimization);
		returnMap.put("pg.multipart.attachment", originalInMsgCtx.getProperty("pg.multipart.attachment"));
		returnMap.put("pg.multipart.json.body", originalInMsgCtx.getProperty("pg.multipart.json.body"));
		returnMap.put("pg.multipart.xml.body", originalInMsgCtx.getProperty("pg.multipart.xml.body"));
		return returnMap;
	}
	/**
	 * Writes the same value under both "ContentType" and "messageType" so the two always agree.
	 */
	private static void setContentTypeToContext(MessageContext msgCtx, String contentType) {
		msgCtx.setProperty("ContentType", contentType);
		msgCtx.setProperty("messageType", contentType);
	}

	/**
	 * Prunes the element tree in place through iterators. A leaf whose local name is not in
	 * allProcessedElements is removed through its parent's iterator, and an element that had
	 * children is removed once all of them are gone. Example: <a><b/><c/></a> with only "b"
	 * processed drops c and keeps b and a; with an empty list, a goes too. The top element
	 * therefore needs a real iterator from its own parent.
	 */
	public static void removeUnmappedElements(OMElement currentElement, Iterator<?> parentIterator,
			List<String> allProcessedElements) {
		Iterator<?> childElementsIterator = currentElement.getChildElements();
		if (childElementsIterator.hasNext()) {
			while (childElementsIterator.hasNext()) {
				OMElement childElement = (OMElement) childElementsIterator.next();
				removeUnmappedElements(childElement, childElementsIterator, allProcessedElements);
			}
			// Checked again after the recursion, so a parent left empty by pruning is removed as
			// well.
			if (!currentElement.getChildElements().hasNext()) {
				parentIterator.remove();
			}
		} else {
			if (allProcessedElements.contains(currentElement.getLocalName()) == false) {
				parentIterator.remove();
			}
		}
	}
}
