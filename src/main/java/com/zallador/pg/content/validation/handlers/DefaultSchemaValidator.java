/*
 * Validates a message body against XML schemas chosen by the kind of call. For Axis2 contexts the
 * body comes from the "jsonString" property, converted to XML when the content is JSON, or else
 * from the first SOAP body element; for other contexts the base class supplies both body and
 * schemas. REST calls first try the schemas declared on the operation's REST-enabled POST path and
 * fall back to the WSDL schemas, while SOAP calls go straight to the WSDL schemas. WSDL schema
 * documents become DOM sources keyed by target namespace, and a resolver hands those sources back
 * to the inherited xmlSchemaFactory so imports between them resolve from memory.
 * cacheSchema(Service) compiles the same schema ahead of time and registers it under the service's
 * SOAP schema key.
 */
package com.zallador.pg.content.validation.handlers;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.rest.BodyParameter;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.StringSchemaProperty;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.common.ModelConversionUtils;
import com.zallador.pg.content.ContentHandlerUtils;
import com.zallador.pg.mediators.utils.AxisFreeJsonToXml;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.VersioningUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.ws.commons.schema.XmlSchema;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class DefaultSchemaValidator extends BaseDefaultSchemaValidator {
	
	@Override
	protected String getBody(MessageContext synCtx, IContent content) {
		if (synCtx instanceof Axis2MessageContext) {
			return getBodyString(synCtx, content);
		} 
		return super.getBody(synCtx, content);
	}
	
	/**
	 * Only a non-REST Axis2 call gets the versioned service name plus "_SOAP_SCHEMA", the same
	 * suffix getSchemaKey(Service) uses when validators are populated. REST calls and non-Axis2
	 * contexts use the default handlers' key.
	 */
	protected String getSchemaKey(MessageContext synCtx){
		if (synCtx instanceof Axis2MessageContext) {
			Axis2MessageContext axis2MsgCtx = (Axis2MessageContext) synCtx;
			if(!axis2MsgCtx.getAxis2MessageContext().isDoingREST()){
				return RuntimeHttpUtils.getServiceNameWithVersion(synCtx) + "_SOAP_SCHEMA";
			}
		}
		return ContentHandlerUtils.getSchemaKeyForDefaultHandlers(synCtx);
	}
	
	protected String getSchemaKey(Service service){
		return RuntimeHttpUtils.getServiceNameWithVersion(service) + "_SOAP_SCHEMA";
	}
	
	/**
	 * The REST branch needs an empty list, not null, from retrieveRestResourceSchema to trigger
	 * the WSDL fallback. The SOAP branch ignores schemaKey and compiles the WSDL schemas again on
	 * every call.
	 */
	@Override
	List<javax.xml.validation.Schema> getSchemas(MessageContext synCtx, String schemaKey)throws Exception {
		List<Schema> schemaList = null;
		if (synCtx instanceof Axis2MessageContext) {
			Axis2MessageContext axis2MsgCtx = (Axis2MessageContext) synCtx;
			if(axis2MsgCtx.getAxis2MessageContext().isDoingREST()) {
				schemaList = retrieveRestResourceSchema((Axis2MessageContext)synCtx, schemaKey); //XML and JSON
				if (schemaList.isEmpty()) {
					schemaList = retrieveSoapWSDLSchema(synCtx); //XML
				}
			} else {
					schemaList = retrieveSoapWSDLSchema(synCtx); //XML
			}
		} else {
			schemaList = super.getSchemas(synCtx, schemaKey);
		}
		return schemaList;
	}

	/**
	 * A REST body with a non-empty jsonString and a JSON content type or base type is returned as
	 * converted XML. Otherwise the first SOAP body child is serialized. If there is no envelope or
	 * first element, a REST call keeps the raw jsonString and a SOAP call gets "". The result is
	 * null only when the Axis2 context is missing.
	 */
	private String getBodyString(MessageContext synCtx, IContent content) {
		org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
		String bodyStr = null;
		if(axis2MC != null) {
			//Convert JSON to XML, use XML schemas for validation
			if(axis2MC.isDoingREST()) {
				bodyStr = (String) axis2MC.getProperty("jsonString");
				if (!StringUtils.isEmpty(bodyStr) && content.getContentType() != null && (content.getContentType().startsWith("application/json") || content.getBaseContentType().startsWith("application/json"))) {
					return AxisFreeJsonToXml.convertJsonToXml(bodyStr);
				}
			}
			SOAPEnvelope soapEnv = axis2MC.getEnvelope();
			if(soapEnv != null) {
				SOAPBody body = soapEnv.getBody();
				if(body != null){
					OMElement bodyEl = body.getFirstElement();
					if(bodyEl != null) {
						bodyStr = bodyEl.toString();
					}
				}
			}
			if(bodyStr == null) {
				bodyStr = "";
			}
		}
		return bodyStr;
	}

	/**
	 * Looks up the operation by the local part of the Axis operation name in the SOAPAPI
	 * definition held by the "PGService" property. Returns an empty list when REST invocation is
	 * off or the request body yields no parameters. Only the first converted parameter is used,
	 * and it must be a BodyParameter.
	 */
	private List<Schema> retrieveRestResourceSchema(Axis2MessageContext axis2MsgContext, String schemaKey) throws Exception {
		org.apache.axis2.context.MessageContext msgContext = axis2MsgContext.getAxis2MessageContext();
		String operationName = msgContext.getAxisOperation().getName().getLocalPart();
		Service service = (Service) axis2MsgContext.getProperty("PGService");
		SOAPAPI soapAPI = (SOAPAPI) service.getGatewayAPI().getApiDefinition();
		SOAPOperation operation = soapAPI.getOperationByName(operationName);
		if(operation.getIsRESTInvokeEnabled()) {
			if(axis2MsgContext.isResponse()){
				return retrieveRestResourceSchemaForResponse(axis2MsgContext, operation, schemaKey);
			} else {
				RequestBody requestBody = operation.getRestEnabledPath().getPost().getRequestBody();
				List <Parameter> parameters = ModelConversionUtils.convertRequestBodyToParameters(requestBody, null, false);
				if(parameters != null && !parameters.isEmpty()) {
					BodyParameter param = (BodyParameter) parameters.get(0);
					return retrieveRestResourceSchemaForRequest(param, soapAPI, schemaKey);
				}
				return Collections.emptyList();
			}
		} else {
			return Collections.emptyList();
		}
	}
	
	
	/**
	 * Runs outside any message, so a service without an AxisService is skipped. Failures are only
	 * logged, unlike retrieveSoapWSDLSchema, which turns them into a policy violation.
	 */
	public void cacheSchema(Service service){
		AxisService axisService = service.getAxisService();
		if (axisService == null) {
			return;
		}
		ArrayList<XmlSchema> schemas = axisService.getSchema();
		List<Source> allSources = new ArrayList<Source>();
		
		String serviceName = axisService.getName();
		try {
			Map<String, DOMSource> sourceMap = getSchemaSourceMap(schemas, allSources);
			List<Schema> allschemas = cacheSchema(sourceMap, serviceName, allSources);
			// Registers the compiled schemas under the same key form that getSchemaKey returns for
			// non-REST Axis2 calls.
			populateValidators(getSchemaKey(service), allschemas);
		} catch (Exception e) {
			logger.error("0103.0022", new Object[]{serviceName}, e);
		}
		
	}
	
	/**
	 * Nothing is stored here: the schema is rebuilt from the context's XmlSchema list on each
	 * call. Any failure is logged and then thrown as the exception built by
	 * getPolicyViolationException with the localized message.
	 */
	private List<Schema> retrieveSoapWSDLSchema(MessageContext synCtx) {
		List<Source> allSources = new ArrayList<Source>();
		String serviceName = VersioningUtils.getServiceNameWithVersion(synCtx);
		try {
			Map<String, DOMSource> sourceMap = getSchemaSourceMap(synCtx, allSources);

			return cacheSchema(sourceMap, serviceName, allSources);
			
		} catch (Exception e) {
			logger.error("0103.0022", new Object[]{serviceName}, e);
			throw getPolicyViolationException(synCtx, e, LOG_RES.getLocalizedMessage("0103.0022", new Object[]{serviceName}));
		}
	}

	/**
	 * Compiles every source in allSources into one Schema and returns it as a single-element list.
	 * The check is on the map, not the list. If every document lacks a targetNamespace, allSources
	 * is non-empty but the map is empty, so an empty list comes back and nothing is compiled.
	 */
	private List<Schema> cacheSchema(Map<String, DOMSource> sourceMap, String serviceName, List<Source> allSources) throws Exception {
		List<Schema> schemaList = new ArrayList<Schema>();
		if(sourceMap.isEmpty()) {
			return Collections.emptyList();
		}
		DOMImplementationLS domImplementationLS = (DOMImplementationLS) domImplementationRegistry.getDOMImplementation("LS");
		// The resolver must be set before newSchema so imports that name a namespace in the map
		// are read from memory. The factory is an inherited field, so this resolver stays set
		// after the call.
		xmlSchemaFactory.setResourceResolver(new SchemaResourceResolver(sourceMap, domImplementationLS));
		Schema soapSchema = xmlSchemaFactory.newSchema(allSources.toArray(new Source[allSources.size()]));
		schemaList.add(soapSchema);
		logger.debug("0103.0021", new Object[]{serviceName});		
		return schemaList;
	}

	/**
	 * The HTTP status code property is turned into a string to pick the declared response. A
	 * missing response or schema map gives an empty list. Each StringSchemaProperty in the
	 * content-type map is compiled separately, so JSON and XML entries give two schemas. Other
	 * property kinds are skipped.
	 */
	private List<Schema> retrieveRestResourceSchemaForResponse(Axis2MessageContext axis2MsgContext, SOAPOperation operation, String schemaKey) throws Exception {
		Object responseCode = axis2MsgContext.getAxis2MessageContext().getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
		Response oldResponse = operation.getRestEnabledPath().getPost().getResponse(responseCode.toString(), true);
		if(oldResponse == null) {
			return Collections.emptyList();
		}
		Response response = new Response();//Convert the response content into a model whose schemas can be read
		ModelConversionUtils.convertContentToResponse(oldResponse.getContent(), response, null);
		Map<String, Property> contentTypeSchemaMap = response.getSchema();
		if(contentTypeSchemaMap == null) {
			return Collections.emptyList();
		}
		List<Schema> schemaList = new ArrayList<Schema>();
		for (Property property : contentTypeSchemaMap.values()) {
			if(!(property instanceof StringSchemaProperty)) {
				continue;
			}
			StringSchemaProperty stringSchemaProperty = (StringSchemaProperty)property;
			String schemaValue = stringSchemaProperty.getSchema();
			Schema restResourceSchema = buildSchema(schemaValue);
			schemaList.add(restResourceSchema);
		}
		return schemaList;
	}
	
	
	private Map<String, DOMSource> getSchemaSourceMap(MessageContext synCtx, List<Source> allSources) throws IOException {
		List<XmlSchema> schemas = getSchema(synCtx);
		return getSchemaSourceMap(schemas, allSources);
	}	
	
	/**
	 * Each XmlSchema is expanded through getAllSchemas. Every resulting document goes into
	 * allSources, but only documents with a targetNamespace go into the map. Entries that are not
	 * XmlSchema are skipped, because a REST list comes uncast from a message property. A null or
	 * empty list leaves allSources untouched and gives an empty map.
	 */
	private Map<String, DOMSource> getSchemaSourceMap(List<XmlSchema> schemas, List<Source> allSources) {
		DOMSource src;
		String systemID = null;
		Map<String, DOMSource> sourceMap = new HashMap<String, DOMSource>();
		if (schemas != null && !schemas.isEmpty()) {
			boolean xmlns_soapenc = false; 
			Document soapEncOfflineSchema = PolicyGateway.getInstance().getSOAPEncOfflineSchemaContent();
			for (Object o : schemas) {
				if (!(o instanceof XmlSchema)) {
					continue;
				}

				XmlSchema xs = (XmlSchema) o;
				Document[] docArr = xs.getAllSchemas();
				for (Document d : docArr) {
					src = new DOMSource(d);
					// systemID is never reassigned, so every source carries a null system id.
					src.setSystemId(systemID);
					
					Element documentElement = d.getDocumentElement();
					// The offline SOAP encoding schema is mapped once, at the first document that
					// imports it. The flag keeps it from being mapped or appended again.
					if(!xmlns_soapenc && isSoapEncodingImported(d)) {
						DOMSource soapEncContent = new DOMSource(soapEncOfflineSchema);
						sourceMap.put("http://schemas.xmlsoap.org/soap/encoding/", soapEncContent);
						xmlns_soapenc = true;
					}
					String tName = documentElement.getAttribute("targetNamespace");
					if(tName == null || tName.isEmpty()) {
						logger.debugString(() -> "targetNamespace not found. Not adding the entry to sourceMap");
					} else {
						// On a repeated namespace the later document replaces the earlier one in
						// the map, but both stay in allSources.
						if(sourceMap.containsKey(tName)) {
							logger.info("0103.0023", new Object[] {tName});
						}
						sourceMap.put(tName, src);
					}
					allSources.add(src);
				}
			}
			// The offline encoding schema is appended after all WSDL documents, so it is compiled
			// together with them.
			if(xmlns_soapenc) {
				//Adding offline SOAP Encoding schema
				allSources.add(new DOMSource(soapEncOfflineSchema));
			}	
			return sourceMap;
		}
		return sourceMap;
	}
	
	/**
	 * Checks each import element against the SOAP encoding URI, ignoring case. When an element has
	 * no namespace attribute, its schemaLocation is compared instead. For example, an import with
	 * only schemaLocation set to that URI counts as a match.
	 */
	private boolean isSoapEncodingImported(Document xmlDoc) {
		NodeList nodeList = xmlDoc.getElementsByTagNameNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "import");
		nodeList = nodeList != null ? nodeList : xmlDoc.getElementsByTagName("include");
		if(nodeList != null && nodeList.getLength() > 0) {
			for (int nlc = 0; nlc < nodeList.getLength(); nlc++) {
				Element el = (Element) nodeList.item(nlc);
				
				String nameSpace = el.getAttribute("namespace");
				// DOM getAttribute returns "" for a missing attribute, which is why the fallback
				// tests for the empty string.
				nameSpace = !"".equals(nameSpace)? nameSpace: el.getAttribute("schemaLocation");
				if("http://schemas.xmlsoap.org/soap/encoding/".equalsIgnoreCase(nameSpace)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * REST schemas come from the "soap.xml.schema" property and may be null, which
	 * getSchemaSourceMap accepts. SOAP schemas come from the AxisService. Non-Axis2 contexts get
	 * an empty list.
	 */
	private List<XmlSchema> getSchema(MessageContext synCtx) {
		List<XmlSchema> schemas = new ArrayList<XmlSchema>();
		if (synCtx instanceof Axis2MessageContext) {
			org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
			if(axis2MC.isDoingREST()) {
				schemas = (List<XmlSchema>) axis2MC.getProperty("soap.xml.schema");
			} else {
				AxisService axisSvc = axis2MC.getAxisService();
				schemas = axisSvc.getSchema();
			}
		}
		return schemas;
	}
	
	/**
	 * Answers the schema factory's lookups only by namespaceURI. publicId and baseURI play no
	 * part, and systemId is only copied onto the returned input.
	 */
	static class SchemaResourceResolver implements LSResourceResolver {

		private final Map<String, DOMSource> sourceMap;
		private final DOMImplementationLS domImplementationLS;
		
		public SchemaResourceResolver(Map<String, DOMSource> sourceMap, DOMImplementationLS domImplementationLS) {
			this.sourceMap = sourceMap;
			this.domImplementationLS = domImplementationLS;
		}

		@Override
		public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
			// A null return tells the factory to resolve the resource by its own default means.
			Source xmlSource = sourceMap.get(namespaceURI);
			if(xmlSource != null) {
			    LSInput input = domImplementationLS.createLSInput();
			    // serialize DOM to output stream so that we can convert to stream
			    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			    Result outputTarget = new StreamResult(outputStream);
			    try {
					// Each lookup serializes the DOM again with an identity transformer, because
					// the LSInput is fed a byte stream here, not a DOM.
					TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);
				} catch (TransformerException e) {
					e.printStackTrace();
				}
			    // create LSInput from InputStream based on result of serialization
		        InputStream is = new ByteArrayInputStream(outputStream.toByteArray());
		        input.setByteStream(is);
		        input.setSystemId(systemId);
			    return input;
			}
			return null;
		}
	}

}
