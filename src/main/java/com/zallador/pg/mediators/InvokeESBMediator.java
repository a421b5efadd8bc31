/*
 * Runs an IS service chosen by an "interface:service" name against the current message and copies
 * back whatever the service wrote into its pipeline. mediate either runs the call at once or, when
 * the message property "pg:convertToSoap" is "true", queues a LazyInvokeESBMediator wrapping this
 * instance on the context's lazy mediator processor. callISService builds an IData pipeline from
 * one of two sources. For Axis2 contexts it uses the SOAP envelope, cached JSON content and IS
 * properties. For RestMessageContext it uses the raw body and content type. It then calls
 * Service.doInvoke and passes the same pipeline to readUpdatedValues, which writes any
 * "Updated..." keys back into the message. setServiceName must receive a name containing a colon,
 * or each call only logs a warning.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.axis2.PGAxis2MessageContext;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.MessageContextUtils;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.wss.WSConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Config;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAP11Version;
import org.apache.axiom.soap.SOAP12Version;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisOperation;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * Declares the service types this mediator may be attached to.
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.ODATA, ServiceType.REST, ServiceType.REST_IN_SOAP_STACK})
public class InvokeESBMediator extends RequestResponseProcessingMediator
	implements IInvokeESBMediator {
	
	// Full "interface:service" string, used in log and error messages; the two parts below are
	// derived from it.
	protected String serviceName;
	// Set by the factory to the same service string whenever an isAlias attribute is present.
	protected String aliasName=null;
	// Text before the first colon of serviceName; stays null until setServiceName sees a colon.
	protected String interfaceName;
	// Text after the first colon of serviceName, passed to Service.doInvoke together with
	// interfaceName.
	protected String service;
	protected boolean isAlias; 
	private boolean isLazyInitialized;

	
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(InvokeESBMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	// Shared generator, used here only to read correlation IDs for log entries.
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	@Override
	public boolean mediate(MessageContext synCtx) {
		MessageContextUtils.ContextWrapper ctxWrapper = MessageContextUtils.createContextWrapper(synCtx);
		if (LOG_RES.logger().isDebugEnabled()) {
			String sname = VersioningUtils.getServiceNameWithVersion(synCtx);
			LOG_RES.logger().debug("0070.0144",
					new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx), sname, MediatorNames.INVOKE_ESB.getName()});
		}

		// The property is cast to String, and any casing of "true" selects the deferred path;
		// absent or other values run the service now.
		String isRest = (String)ctxWrapper.getProperty("pg:convertToSoap");
		boolean isRESTInvoke = "true".equalsIgnoreCase(isRest);
		if(isRESTInvoke){
			// The cast assumes every context reaching this branch is a PGAxis2MessageContext.
			LazyInvokeESBMediator esbMediator = new LazyInvokeESBMediator(this);
			((PGAxis2MessageContext)synCtx).getLazyMediatorProcessor().addMediator(esbMediator);
		}
		else{
			// Immediate call with isRest false, so the Axis2 path records pg_isRestInvoke as
			// "false".
			callISService(synCtx, false);
		}

		// Returns true in both branches so mediation continues; failures surface as a
		// SynapseException thrown from callISService.
		return true;
	}
	
	// Both the interface and service parts must be non-empty, otherwise only warning 0070.0073 is
	// logged and the message is untouched. The isRest flag matters only on the Axis2 path.
	public void callISService(MessageContext synCtx, boolean isRest) {
		boolean isRestMessageContext = (synCtx instanceof RestMessageContext);
		if (StringUtils.isNotEmpty(service) && StringUtils.isNotEmpty(interfaceName)) {
			try {
				// Starts from an empty pipeline; the write methods fill it and the IS service
				// reads and modifies the same object.
				IData pipeline = IDataFactory.create(0);
				if(!isRestMessageContext){
					writeAxisValues(synCtx, isRest, pipeline);
				}
				else{
					writeRestValues(synCtx, pipeline);
				}
				pipeline.getCursor().destroy();
				if (LOG_RES.logger().isDebugEnabled())
					LOG_RES.logger().debug("0070.0140", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx), interfaceName});
				Service.doInvoke(interfaceName, service, pipeline);
				// Reads the keys the service left in the shared pipeline and applies them to the
				// message before logging success.
				readUpdatedValues(synCtx, pipeline);
				LOG_RES.logger().debug("0070.0025", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx), serviceName});
			} catch (Throwable t) {
				Object[] errorParms = { serviceName, t.getMessage() };
				LOG_RES.logger().error("0070.0024", errorParms, t);
				// Fallback text, kept when the localized message is null or its lookup throws.
				String msg = "Unable to invoke ESB Service:" + serviceName;
				try {
					LocalizedMessage lMsg = LOG_RES.newMessage("0070.0024", errorParms);
					if (lMsg != null) {
						msg = lMsg.getMessage();
					}
				} catch (Exception e) {
				}
				throw new SynapseException(msg, t);
			}
		} else {
			LOG_RES.logger().warn("0070.0073");
		}
	}
	
	// Picks the response body and response content type for responses, and the request pair
	// otherwise. A null body leaves both values null, but the keys are still inserted with null
	// values.
	private void writeRestValues(MessageContext synCtx, IData pipeline) throws UnsupportedEncodingException {
		RestMessageContext rmc = (RestMessageContext)synCtx;
		IDataCursor idc = pipeline.getCursor();
		// Proxy name and the REST context object itself go into the pipeline so the service can
		// reach them.
		idc.insertAfter("proxy.name", rmc.getService().getName());
		idc.insertAfter("MessageContext", synCtx);
		String contentString = null;
		String contentType = null;
		if(rmc.isResponse()){
			if(rmc.getHttpResponseBody()!=null){
				contentString = new String(rmc.getHttpResponseBody(), "UTF-8");
				contentType = rmc.getResponseContentType();
			}

		}
		else{
			if(rmc.getHttpRequestBody() != null){
				contentString = new String(rmc.getHttpRequestBody(), "UTF-8");
				contentType = rmc.getContentType();
			}

		}
		// Exact match only: "application/json" also fills JSONRESTContentString, but
		// "application/json; charset=UTF-8" fills only RESTContentString.
		if(contentType != null && contentType.equals("application/json")){
			idc.insertAfter("JSONRESTContentString", contentString);
		}
		idc.insertAfter("RESTContentString", contentString);
		idc.insertAfter("RESTContentType", contentType);
		idc.destroy();
		
	}

	// Fills the pipeline for SOAP-stack messages with the proxy name, envelope, Axis2 context and,
	// unless MTOM streaming applies, the serialized envelope.
	private void writeAxisValues(MessageContext synCtx, boolean isRest, IData pipeline) throws AxisFault {
		org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext)synCtx).getAxis2MessageContext();
		IDataCursor idc = pipeline.getCursor();
		// Tells the IS service whether this call is a REST invoke
		if(isRest){
			axisCtx.setProperty("pg_isRestInvoke", "true");
		}else{
			axisCtx.setProperty("pg_isRestInvoke", "false");
		}
		// For cached content the envelope may come from the cache instead of the Synapse message.
		boolean isCachedContent = RESTUtil.isContentCached(axisCtx);
		SOAPEnvelope env = synCtx.getEnvelope();
		if(isCachedContent){
			Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
			String isSetSOAPEnv = null;
			if(cfgProps != null){
				isSetSOAPEnv = cfgProps.getProperty("pg.ISService.transformPayload.toXml");
			}
			// When the setting is absent, empty or "true" in any case, the cached envelope is
			// used. Only another value such as "false" keeps the message's current envelope.
			if(isSetSOAPEnv == null || isSetSOAPEnv.isEmpty() || isSetSOAPEnv.equalsIgnoreCase("true")){
				env = RESTUtil.getAsEnvFromCache(axisCtx);
			}
			// The cached content as a string is inserted whatever the transform setting says.
			idc.insertAfter("JSONRESTContentString", RESTUtil.getAsStringFromCache(axisCtx));
		}
		idc.insertAfter("proxy.name", synCtx.getProperty("proxy.name"));
		idc.insertAfter("SOAPEnvelope", env);
		if (LOG_RES.logger().isTraceEnabled())
			LOG_RES.logger().trace("0070.0141", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx), interfaceName,
					env.toString()});

		// IS properties are written onto the Axis2 context before that context is inserted, so the
		// service sees them.
		setISProperties(synCtx);
		idc.insertAfter("MessageContext", axisCtx);

		// With MTOM streaming active, the envelope is not serialized into the pipeline
		boolean isMtomStreamingEnabled = 
				Boolean.parseBoolean(
						Config.getProperty(WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE, WSConstants.MTOM_STREAMING_ENABLE_KEY));
		// EnvelopeString is skipped only when MTOM streaming is enabled in the server config and
		// this message is doing MTOM; either condition alone still inserts it.
		if (!isMtomStreamingEnabled || !synCtx.isDoingMTOM()) {
			idc.insertAfter("EnvelopeString", env.toString());
		}
		idc.destroy();
	}
	
	// JSON updates are applied first, then SOAP or raw REST updates. A later raw REST body
	// therefore overwrites an earlier JSON body on the same context.
	private void readUpdatedValues(MessageContext synCtx, IData pipeline) throws Exception {
		IDataCursor idc = pipeline.getCursor();
		// first() moves the cursor to the key and returns false when the service never set it.
		boolean isRESTContentUpdated = idc.first("UpdatedJSONRESTContentString");
		boolean isRestMessageContext = (synCtx instanceof RestMessageContext);
		if (isRESTContentUpdated) {
			Object value = idc.getValue();
			if (value instanceof String) {
				String updatedValue = (String) value;
				// Null, empty or non-String values leave the message as it was.
				if (StringUtils.isNotEmpty(updatedValue)) {
					if(isRestMessageContext){
						RestMessageContext restMsgCtx = (RestMessageContext)synCtx;
						if(restMsgCtx.isResponse()){
							// The body is encoded as UTF-8.
							restMsgCtx.setHttpResponseBody(updatedValue.getBytes(StandardCharsets.UTF_8));
							// The content type is forced to application/json whenever the JSON key
							// is used, whatever type the message had before.
							restMsgCtx.setResponseContentType("application/json");
						}
						else{
							restMsgCtx.setHttpRequestBody(updatedValue.getBytes(StandardCharsets.UTF_8));
							restMsgCtx.setContentType("application/json");
						}
					}
					else{						
						org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) synCtx)
								.getAxis2MessageContext();
						// On the SOAP stack the updated JSON replaces the cached content rather
						// than the envelope.
						RESTUtil.putToCache(axisCtx, updatedValue);
					}
				}
			}
		}
		// The cursor is passed on still open and is destroyed only after the second reader is
		// done.
		if(!isRestMessageContext)
			readUpdatedSoapRequest(synCtx, idc);
		else
			readUpdateAxisFreeRequest(synCtx, idc);
		idc.destroy();
	}

	// Unlike the JSON path, there is no emptiness check here: an empty string sets an empty body.
	// Body and content type are updated independently, so either may change alone.
	private void readUpdateAxisFreeRequest(MessageContext synCtx, IDataCursor idc) {
		RestMessageContext restMsgCtx = (RestMessageContext)synCtx;
		boolean contentUpdated = idc.first("UpdatedRESTContentString");
		if(contentUpdated){
			Object value = idc.getValue();
			if (value instanceof String) {
				String updatedContent = (String) value;
				if (synCtx.isResponse()) {
					restMsgCtx.setHttpResponseBody(updatedContent.getBytes(StandardCharsets.UTF_8));
				}
				else
					restMsgCtx.setHttpRequestBody(updatedContent.getBytes(StandardCharsets.UTF_8));
			}
		}
		
		// Runs after the JSON path, so an UpdatedRESTContentType overrides the application/json
		// set there.
		boolean contentTypeUpdate = idc.first("UpdatedRESTContentType");
		if(contentTypeUpdate){
			Object value = idc.getValue();
			if (value instanceof String) {
				String updatedContentType = (String) value;
				if (synCtx.isResponse()) {
					restMsgCtx.setResponseContentType(updatedContentType);
				}
				else{
					restMsgCtx.setContentType(updatedContentType);
				}
			}
		}
	}

	// Applies an UpdatedSoapRequest string as the new envelope; null, empty or non-String values
	// and failed parses leave the envelope unchanged.
	private void readUpdatedSoapRequest(MessageContext synCtx, IDataCursor idc) throws AxisFault, XMLStreamException,
			FactoryConfigurationError {
		boolean isUpdated = idc.first("UpdatedSoapRequest");
		org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) synCtx)
				.getAxis2MessageContext();
		if (isUpdated) {
			boolean isCachedContent = RESTUtil.isContentCached(axisCtx);
			Object value = idc.getValue();
			if (value instanceof String) {
				String updatedEnv = (String) value;
				if (StringUtils.isNotEmpty(updatedEnv)) {
					SOAPEnvelope soapEnv = null;
					// With cached content the string is parsed by RESTUtil, and a successful
					// result is set as the envelope and then the cache is refreshed through
					// putToCache.
					if (isCachedContent) {
						soapEnv = RESTUtil.getEnvelopeFromStream(new ByteArrayInputStream(updatedEnv.getBytes()));
						if(soapEnv!=null){
							synCtx.setEnvelope(soapEnv);
							RESTUtil.putToCache(axisCtx);
						}
					}
					else{
						// Otherwise the string is parsed for the SOAP version of the current
						// message.
						soapEnv = getSOAPEnvelope(synCtx, updatedEnv);
						if (soapEnv != null) {
							synCtx.setEnvelope(soapEnv);
						}
					}
				}
			}
		}
	}
	
	// Any message that is not SOAP 1.1 is labelled as SOAP 1.2. The SOAP action is copied only
	// when the Axis2 context has one, and $IS.INBOUND is set to Boolean true.
	private void setISProperties(MessageContext synCtx) {
		org.apache.axis2.context.MessageContext axis2MessageContext = ((Axis2MessageContext) synCtx)
				.getAxis2MessageContext();
		if (synCtx.isSOAP11()) {
			axis2MessageContext.setProperty("$IS.SOAP.VERSION", "SOAP 1.1 Protocol");
		} else {
			axis2MessageContext.setProperty("$IS.SOAP.VERSION", "SOAP 1.2 Protocol");
		}
		setStyleAndUse(axis2MessageContext);

		String soapAction = axis2MessageContext.getSoapAction();
		if (soapAction != null) {
			axis2MessageContext.setProperty("$IS.SOAP.ACTION", soapAction);
		}

		axis2MessageContext.setProperty("$IS.INBOUND", true);
	}
	// An existing non-empty style is kept. Otherwise the operation style is used, with "doc"
	// mapped to "document" and any other value copied as is. No operation or a null style leaves
	// style unset, and an empty "use" defaults to "literal".
	private void setStyleAndUse(org.apache.axis2.context.MessageContext axis2MessageContext) {
		String existingStyle = (String) axis2MessageContext.getProperty("style");
		if (existingStyle == null || existingStyle.isEmpty()) {
			AxisOperation axisOperation = axis2MessageContext.getAxisOperation();
			if(axisOperation != null){
				String style = axisOperation.getStyle();
				if (style != null) {
					if ("doc".equals(style)) {
						axis2MessageContext.setProperty("style", "document");
					} else if ("rpc".equals(style)) {
						axis2MessageContext.setProperty("style", "rpc");
					} else {
						axis2MessageContext.setProperty("style", style);
					}
				}
			}
		}

		String use = (String) axis2MessageContext.getProperty("use");
		if (use == null || use.isEmpty()) {
			axis2MessageContext.setProperty("use", "literal");
		}
	}

	// Only XMLStreamException is caught and logged; the method then returns null and the caller
	// keeps the old envelope.
	private SOAPEnvelope getSOAPEnvelope(MessageContext synCtx, String envStr) {
		SOAPEnvelope env = null;
		StAXSOAPModelBuilder builder = null;
		boolean isSoap11 = synCtx.isSOAP11();
		try {
			XMLStreamReader reader = StAXUtils.createXMLStreamReader(new ByteArrayInputStream(envStr.getBytes()));
			if (isSoap11) {
				builder = new StAXSOAPModelBuilder(reader, OMAbstractFactory.getSOAP11Factory(),
						SOAP11Version.getSingleton().getEnvelopeURI());
			} else {
				builder = new StAXSOAPModelBuilder(reader, OMAbstractFactory.getSOAP12Factory(),
						SOAP12Version.getSingleton().getEnvelopeURI());
			}
			env = builder.getSOAPEnvelope();
		} catch (XMLStreamException e) {
			LOG_RES.logger().error("0070.0031", e.getMessage(), e);
		}
		return env;
	}

	// Splits at the first colon: "pkg.folder:svc" gives interface "pkg.folder" and service "svc",
	// and "a:b:c" gives "a" and "b:c". Null, empty or colon-free names keep the previous parts,
	// null on a new instance.
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
		if ((serviceName != null) && (serviceName.length() > 0)) {
			int interfaceIndex = serviceName.indexOf(":");
			if (interfaceIndex != -1) {
				interfaceName = serviceName.substring(0, interfaceIndex);
				service = serviceName.substring(interfaceIndex + 1, serviceName.length());
			}
		}
	}

	public String getServiceName() {
		return serviceName;
	}

	public boolean isAlias() {
		return isAlias;
	}

	public void setAlias(boolean isAlias) {
		this.isAlias = isAlias;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	@Override
	public String getType() {
		return "InvokeESBMediator";
	}
	
	public void setLazyInitialized(boolean isLazyInitialized) {
		this.isLazyInitialized = isLazyInitialized;
	}
	
	public boolean isLazyInitialized() {
		return isLazyInitialized;
	}

}
