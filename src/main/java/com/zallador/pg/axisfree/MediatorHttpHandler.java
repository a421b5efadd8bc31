package com.zallador.pg.axisfree;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.pg.axis2.contenttype.DefaultContentTypeHandler;
import com.zallador.pg.axis2.transports.PGHTTPTransportListener;
import com.zallador.pg.axisfree.builder.AxisFreeBuilder;
import com.zallador.pg.axisfree.contenttype.AxisFreeContentTypesManager;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.PGAxisFreeExceptionMediator;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.mediators.utils.AxisFreeUtil;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.PGODataService;
import com.zallador.pg.service.PGRestService;
import com.zallador.pg.service.ServiceFinderMatch;
import com.zallador.pg.service.manager.PGServiceManager;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.util.AuthHelper;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.ProtocolState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.PostConstruct;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.mediators.base.SequenceMediator;
import org.springframework.http.MediaType;

/**
 * Mediator HTTP handler, based on Synapse
 */
public class MediatorHttpHandler implements HTTPHandler {

    // Utility class for generating UUIDs.
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(MediatorHttpHandler.class,
                                                                             PGLoggingResources.LoggingFacility.CORE_RUNTIME);
    private static final WmJournalLogger logger = LOG_RES.logger();

    public static final String BEAN_NAME = "mediatorHttpHandler";

    private ServiceManager<PGRestService> serviceManager;

    private String directive;

    private RestMessageContextFactory messageContextFactory;

    /**
     * Spring bean init method.
     */
    @PostConstruct
    public void init() {
    // Do nothing
    }

    /**
     * Creates a fault handler. Checks if the provided service has an in-line fault sequence defined and use it as the
     * fault sequence for the fault handler. Creates a default fault sequence if one is not configured.
     *
     * @param service The service to extract the in-line fault sequence from
     * @return A configured fault handler
     */
    protected PGMediatorFaultHandler createFaultHandler(PGRestService service) {
        PGMediatorFaultHandler faultHandler;
        // A service with an in-line fault sequence uses it. A null service or one without a fault
        // sequence gets a fresh sequence holding only PGAxisFreeExceptionMediator.
        if (service != null && service.getTargetInLineFaultSequence() != null) {
            SequenceMediator faultSequence = service.getTargetInLineFaultSequence();
            faultHandler = new PGMediatorFaultHandler(faultSequence);
        } else {
            logger.trace("0110.0014", VersioningUtils.getServiceNameWithVersion(service));
            SequenceMediator med = new SequenceMediator();
            med.addChild(new PGAxisFreeExceptionMediator());
            faultHandler = new PGMediatorFaultHandler(med);
        }
        return faultHandler;
    }

    @Override
    public boolean process(ProtocolState state) throws IOException, AccessException {
        // The incoming request
        String requestPath = state.getReqHdr().getRequestUrl();

        if (logger.isDebugEnabled()) {
            logger.debug("0100.0001", state.getRemoteAddr());
            logger.debug("0100.0002", requestPath);
        }

        // Pass the directive to the service finder
        ((PGServiceManager) getServiceManager()).getServiceFinder().setDirective(getDirective());

        // Extract the service and its match info
        PGRestService service = getServiceManager().getByUrl(requestPath);

        // In case no content type is set, the default will be enforced
        adjustRequestContentType(state, service);

        // Extract the appropriate factory
        RestMessageContextFactory contextFactory = getMessageContextFactory();

        // Create the context
        RestMessageContext message = contextFactory.createInstance(state);

        // Add service related info if a service exists
        if (service != null) {
            logger.debugString("MediatorHttpHandler#process - Service Name: " + service.getName());
            // Sets the service and the VirtualService_Name property before the body is parsed and
            // mediated.
            updateWithServiceDetails(message, service);
        }

        processRequestParameters(message, state);

        // Mediate the request
        mediate(service, message);

        // Always returns true. Failures are reported through the HTTP response, not the return
        // value.
        return true;
    }

    /**
     * Process the incoming http request parameters
     *
     * @param msgContext The message context that to be mediated
     * @param state The protocol state holding the incoming request header
     */
    private void processRequestParameters(RestMessageContext msgContext, ProtocolState state) {
        String contentType = msgContext.getContentType();
        // An absent or empty content type selects the form-urlencoded builder.
        if (contentType == null || "".equals(contentType)) {
            //default to urlEncoded format
            contentType = MediaType.APPLICATION_FORM_URLENCODED_VALUE;
        }

        // The content type manager is looked up for every request.
        AxisFreeContentTypesManager mgr = (AxisFreeContentTypesManager) ConfigUtil.getInstance().getBean("contentTypeHandlerAxisFree");

        AxisFreeConfiguration axisFreeConfig = mgr.getAxisFreeConfiguration();
        AxisFreeBuilder builder = axisFreeConfig.getMessageBuilder(contentType);

        InputStream inStream = null;
        try{
            // On failure the error is logged and processing continues with a null stream.
            inStream = state.getRequest().getInputStream().getClonedStream(-1L);
        } catch (IOException ex){
            logger.errorString("Error while getting input stream: " + ex.getLocalizedMessage());
        }
        try {
        if (builder != null) {
            OMElement documentElement = builder.processDocument(inStream, contentType, msgContext);
            // Once a builder yields a document, the context becomes application/xml and its body
            // is replaced by that XML. Later sequences see only the XML form.
            if (documentElement != null) {
                msgContext.setContentType(MediaType.APPLICATION_XML.toString());
                msgContext.updateRequestBodyAsXml(documentElement.toString());
            }
        }
        } finally {
        try{
            if (inStream != null) inStream.close();
        } catch (IOException ex){
            logger.errorString("Error while closing input stream: " + ex.getLocalizedMessage());
        }
        }
    }

    /**
     * Set default Content-Type to requests sent into the mediator service, if the Content-Type header was not
     * provided
     */
    private void adjustRequestContentType(ProtocolState state, PGRestService service) {
        // A default is applied only for a known service and only when the Content-Type header is
        // absent. An empty header value is left as is.
        if (service != null) {
            String contentType = state.getReqHdr().getFieldValue(HTTPConstants.HEADER_CONTENT_TYPE);
            // if no content type header, then set content type as specified in the config
            if (contentType == null) {
                DefaultContentTypeHandler hdlr = (DefaultContentTypeHandler) ConfigUtil.getInstance()
                        .getBean("defaultContentTypeHandler");
                String defaultRequestContentTypeForService = hdlr.getDefaultRequestContentTypeForService(service.getName());
                String defaultCharSetEncodingForService = hdlr.getDefaultCharSetEncodingForService(service.getName());
                // A service-specific default type is used together with its charset. Otherwise the
                // listener's global default applies.
                if (defaultRequestContentTypeForService != null) {
                    PGHTTPTransportListener.setContentEncodingHeader(state.getReqHdr(),
                                                                     state,
                                                                     defaultRequestContentTypeForService,
                                                                     defaultCharSetEncodingForService);
                } else {
                    PGHTTPTransportListener.setDefaultContentType(state, state.getReqHdr());
                }
            }
        }
    }

    /**
     * Update the message context with the details of the selected service
     *
     * @param message The message context to update
     * @param service The service matching the request path
     */
    public void updateWithServiceDetails(RestMessageContext message, PGRestService service) {
        message.setService(service);
        message.setProperty("VirtualService_Name", service.getName());
    }

    /**
     * Create a {@link PGMediatorFaultHandler} based on the input <code>service</code>, pass the fault handler to the
     * <code>message</code> and execute the message through the {@link SequenceMediator} configured by the service. In
     * case the mediation fails the error is passed to the fault handler and it's sent to the client as HTTP response.
     *
     * @param service The PG service
     * @param message The message being currently mediated
     */
    private void mediate(PGRestService service, RestMessageContext message) {

        // Times the whole mediation, including fault handling, and is stopped in the finally block
        // on every path.
        DateRange _rtInterval = new DateRange(false);
        _rtInterval.start();

        boolean handleEvents = false;

        try {
            // Extract the appropriate fault handler
            PGMediatorFaultHandler faultHandler = createFaultHandler(service);
            message.pushFaultHandler(faultHandler);

            // The root check must run before the service == null branch. A root request has no
            // service either, and would otherwise get 404 instead of 403.
            boolean isMediatorRootRequest = isMediatorRootRequested(message);
            if (isMediatorRootRequest) {
                // Access to the mediator root, block it as HTTP 403 Forbidden
                handleMediatorRootRequest(message);
            } else if (service == null) {
                // Service does not exist, return HTTP 404 Resource not found
                handleServiceNotFoundError(message);
            } else if (service.getServiceType() == ServiceType.ODATA && addMetadataOrServicedocument(message)) {
                // If $metadata request or servicedocument request, add to response and invoke updateResponse()
                updateResponse(message);
            } else {
                handleEvents = true;
                mediateService(service, message);
            }
        } catch (Exception ex) {
            // The fault handler pushed above is normally on the stack. It can be empty only if the
            // failure happened before the push or the handler was already popped.
            boolean faultHandler2Run = !message.getFaultStack().isEmpty();
            if (service != null) {
                // Add this to be able to see such correlations in the logs
                ServiceInvokeEvent myEvent = PGService.getCurrentServiceInvokeEvent();
                if ( logger.isTraceEnabled() ) {
                    logger.trace("0110.0011", new Object[] {
                                     pgUgen.getCorrelationIDFromMsgCntx(message)
                                     , service.getDisplayName()
                                     , myEvent != null
                                     , faultHandler2Run
                                     , ex.getMessage()
                                 }
                                 , ex);
                } else {
                    // Logging without the exception object
                    logger.debug("0110.0011", new Object[] {
                                     pgUgen.getCorrelationIDFromMsgCntx(message)
                                     , service.getDisplayName()
                                     , myEvent != null
                                     , faultHandler2Run
                                     , ex.getMessage()
                                 });

                }
            }

            if (faultHandler2Run) {
                // Only the topmost fault handler is popped and run.
                FaultHandler fh = message.getFaultStack().pop();
                fh.handleFault(message, ex);
            }

            // True only once the request reached mediateService. Root, not-found and OData
            // document responses never update an error event.
            if (handleEvents) {
                // Remember to potentially update the error remote event
                message.getPgMenWrapper().updateErrorEvent(message, ex);
            }

            // Update the response with any exception or error information. At this point the message was formed as error
            // by the fault handler
            updateResponse(message);

            logger.errorString("Failed to mediate the request. Reason: " + ex.getLocalizedMessage());
            logger.errorString(LOG_RES.getExceptionAsString(ex));
        } finally {
            _rtInterval.stop();
            if (logger.isDebugEnabled()) {
                // The name is taken from the message because service may be null here.
                String proxyName = VersioningUtils.getServiceNameWithVersion(message);
                logger.debug("0110.0674", new Object[] {
                                 pgUgen.getCorrelationIDFromMsgCntx(message)
                                 , proxyName
                                 , _rtInterval.getElapsedTime()
                             });
            }
        }
    }

    /**
     * Update the response with HTTP 403 Forbidden error as the mediator root requested was blocked access to
     *
     * @param message The message context to be updated with the response
     */
    private void handleMediatorRootRequest(RestMessageContext message) {
        HttpUtils.setErrorCode(message, HttpStatus.SC_FORBIDDEN);

        updateResponse(message);
    }

    /**
     * Throw an exception with HTTP 404 Resource not Found error
     *
     * @param message The message context to be updated with the response
     */
    private void handleServiceNotFoundError(RestMessageContext message) throws PGException {
        HttpUtils.setErrorCode(message, HttpStatus.SC_NOT_FOUND);

        // The unmatched resource path is carried into the exception message.
        ServiceFinderMatch match = (ServiceFinderMatch)message.getProperty("client.request.url-parts");
        String resourcePath = match.getResourcePath();
        throw new PGException(getClass(), "0050.0670", resourcePath);
    }

    /**
     * Check if the access to the mediator root was requested
     *
     * @param message The current message context
     * @return True when root mediator request was initiated and False otherwise
     */
    private boolean isMediatorRootRequested(RestMessageContext message) {
        // Get the resource path
        ServiceFinderMatch match = (ServiceFinderMatch)message.getProperty("client.request.url-parts");
        // The url-parts property is read without a null check. A root request is one with no
        // service key and an empty path after the leading slash is stripped, e.g. "/".
        String resourcePath = match.getResourcePath();
        // This contains the service
        boolean serviceNotFound = match.getServiceKey() == null;
        // Check if the remaining resource path is empty
        return serviceNotFound && VersioningUtils.removeLeadingSlash(resourcePath).isEmpty();
    }

    /**
     * Mediate the request via the service's configured in-line sequences. When the mediation is executed correctly
     * updates the response.
     *
     * @param service The PG service to be used
     * @param message The message context holding the information of the current in-process mediated message
     * @throws IOException In case of an error
     */
    private void mediateService(PGRestService service, RestMessageContext message) throws IOException {
        message.getPgMenWrapper().createNewRequestEvent(message);

        SequenceMediator inSequence = service.getTargetInLineInSequence();

        // The out sequence runs only if the in sequence returned true. A false from either throws,
        // and the catch in mediate then builds the error response.
        boolean success = inSequence.mediate(message);

        if (success) {
            SequenceMediator outSequence = service.getTargetInLineOutSequence();
            success = outSequence.mediate(message);
        }

        if (!success) {
            // Throwing a PG Exception
            throw new PGException(MediatorHttpHandler.class, "0050.0028", new Object[0]);
        }

        // Update the response
        updateResponse(message);
        // Reached only on success, after the response has been written.
        message.getPgMenWrapper().updateResponseEvent(message);
    }

    /**
     * Add metadata or servicedocument to message context, in case of OData type service
     *
     * @param message message context
     * @return true when $metadata request or servicedocument request was received, and false in other cases
     */
    private boolean addMetadataOrServicedocument(RestMessageContext message) {
        boolean replaced = false;
        String metadataPath = "$metadata";
        String xmlHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        ServiceFinderMatch url = (ServiceFinderMatch)message.getProperty("client.request.url-parts");
        String resourcePath = url.getResourcePath();
        resourcePath = VersioningUtils.removeLeadingSlash(resourcePath);
        PGODataService service = (PGODataService) message.getProperty("PGService");
        List<MediaType> acceptHeaderList = AxisFreeUtil.determineIncomingAcceptHeaderValue(message);

        // When $metadata is requested
        if (resourcePath.startsWith(metadataPath)) {
            // Set before the checks, so the OData branch in mediate counts the request as handled
            // even for 415. For 503 it throws anyway.
            replaced = true;
            String edmxDocument = xmlHeader + "\n";
            if  (service == null || service.getEdmxDocument().toString().length() == 0) {
                // 503 is stored as an explicit status property. Because it is 400 or more,
                // getStatusCode keeps it after the fault handler runs.
                setResponseCode(message, 503);
                throw new PGException(MediatorHttpHandler.class, "0050.0028", new Object[0]);
            } else {
                edmxDocument += service.getEdmxDocument().toString();
                if (!AxisFreeUtil.acceptsMediaType(acceptHeaderList, MediaType.APPLICATION_XML)) {
                    // 415 is answered without a body.
                    setResponseCode(message, 415);
                } else {
                    setResponseCode(message, 200);
                    setContentType(message, MediaType.APPLICATION_XML.toString());
                    message.setHttpResponseBody(edmxDocument.getBytes(StandardCharsets.UTF_8));
                }
            }
        } else if (resourcePath.length() == 0) {
            //when servicedocument is requested
            replaced = true;
            String serviceDocument = "";
            if  (service == null || service.getServiceDocument().toString().length() == 0) {
                setResponseCode(message, 503);
                throw new PGException(MediatorHttpHandler.class, "0050.0028", new Object[0]);
            } else {
                serviceDocument += service.getServiceDocument().toString();

                boolean mediaTypeSupported = true;
                //The serviceDocument can be JSON or XML; it must be accepted by the Accept header value
                if (isJSONString(serviceDocument)) {
                    //JSON is returned
                    if (!AxisFreeUtil.acceptsMediaType(acceptHeaderList, MediaType.APPLICATION_JSON)) {
                        mediaTypeSupported = false;
                    } else {
                        setContentType(message, MediaType.APPLICATION_JSON.toString());
                    }
                } else if (isXMLString(serviceDocument)) {
                    //XML is returned
                    if (!AxisFreeUtil.acceptsMediaType(acceptHeaderList, MediaType.APPLICATION_ATOM_XML)) {
                        mediaTypeSupported = false;
                    } else {
                        setContentType(message, MediaType.APPLICATION_ATOM_XML.toString());
                    }
                }
                if (mediaTypeSupported) {
                    setResponseCode(message, 200);
                    message.setHttpResponseBody(serviceDocument.getBytes(StandardCharsets.UTF_8));
                } else {
                    setResponseCode(message, 415);
                }
            }
        }
        return replaced;
    }

    /**
     * Checks if the given text is valid JSON
     *
     * @param text The text to check
     * @return True if the given string is parseable as JSON, else false
     */
    private boolean isJSONString(String text) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Any valid JSON value counts, including a bare number or quoted string. A parse
            // failure surfaces as an IOException.
            objectMapper.readTree(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks if the given text looks like XML
     *
     * @param text The text to check
     * @return True if the given string starts with '&lt;', else false
     */
    private boolean isXMLString(String text) {
        // Only the first character is checked, so leading whitespace makes this false.
        return text.startsWith("<");
    }

    /**
     * Set Content-Type to given mediaType.
     */
    private void setContentType(RestMessageContext msgContext, String mediaType) {
        Map<String, String> headers = HttpUtils.getHeaders(msgContext);
        headers.put("Content-Type", mediaType);
    }

    /**
     * Set given statusCode as message context property. Set MC_HTTP_STATUS_MESSAGE with default value for statusCode.
     */
    private void setResponseCode(RestMessageContext msgContext, int statusCode) {
        // The status text is derived from the code, e.g. 415 gets its standard reason phrase.
        msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, statusCode);
        msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, HttpStatus.getStatusText(statusCode));
    }

    /**
     * Prepare the response to be sent by the mediator to the client
     *
     * @param message The message to update with the response details
     */
    private void updateResponse(RestMessageContext message) {
        HTTPResponse response = (HTTPResponse) message.getHttpResponse();

        // The order matters. The status step may set WWW-Authenticate and Connection directly on
        // the response. Headers are copied next. The body step then sets Content-Encoding and
        // Content-Length last, so those reflect the bytes actually written.
        writeHttpResponseCodeAndStatusMessage(message, response);
        writeHttpHeaders(message, response);
        writeHttpBody(message, response);
    }

    /**
     * Update the HTTP response (mandatory and optional) status message
     */
    private void writeHttpResponseCodeAndStatusMessage(RestMessageContext message, HTTPResponse response) {
        // The status line is only rewritten when the return code is not 200 or a status code
        // property was set. Otherwise the response keeps whatever status it already had.
        if (message.getHttpReturnCode() != 200 || (message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null)) {
            int statusCode = getStatusCode(message, response);
            String statusMessage;
            if (message.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE) == null) {
                statusMessage = HttpStatus.getStatusText(statusCode);
            } else {
                statusMessage = (String) message.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
            }
            response.getHeader().setResponse(statusCode, statusMessage);
        }
    }

    /**
     * Try to find if list of String contains given String ignoring case.
     *
     * @param searchString String to find
     * @param stringList List of strings
     * @return True if a matching string was found
     */
    private static boolean containsCaseInsensitive(String searchString, List<String> stringList) {
        for (String string : stringList) {
            if (string.equalsIgnoreCase(searchString)) return true;
        }
        return false;
    }

    /**
     * Write the HTTP headers
     */
    private void writeHttpHeaders(RestMessageContext message, HTTPResponse response) {
        Map<String, String> httpHeaders = HttpUtils.getHeaders(message);
        // These are dropped because the body step and the server produce them. Connection is
        // skipped too, so a Connection: Close set by getStatusCode is not overwritten by the
        // context's headers.
        List<String> removeHeadersList = new ArrayList<String>(Arrays.asList(
                        HTTPConstants.HEADER_CONTENT_LENGTH,
                        HTTPConstants.HEADER_CONNECTION,
                        "Server",
                        "Date",
                        HTTPConstants.HEADER_TRANSFER_ENCODING));


        for (Map.Entry<String, String> pair : httpHeaders.entrySet()) {
            // Skip the potential problematic headers
            if (containsCaseInsensitive(pair.getKey(), removeHeadersList)) continue;
            response.getHeader().setField(pair.getKey(), pair.getValue());
        }
    }

    /**
     * Write the body to the HTTP response
     */
    private void writeHttpBody(RestMessageContext message, HTTPResponse response) {

        byte[] body = null;

        // Exception text takes precedence over any response body already set.
        if (message.getProperty("exception.message.text") != null) {
            String text = (String) message.getProperty("exception.message.text");
            body = text.getBytes(StandardCharsets.UTF_8);
        } else if(message.getHttpResponseBody() != null){
            body = message.getHttpResponseBody();
        }

        try {
            if (body != null) {
            writeBody(message, response, body);
            }
        } catch (IOException ex) {
            logger.errorString("Failed to update the response. Reason: " + ex.getLocalizedMessage());
            logger.errorString(LOG_RES.getExceptionAsString(ex));
            // Part of the body may already have been written when this status is set.
            response.getHeader().setResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
        }
    }

    /**
     * Writes the body to the HTTP response. It applies gzip to the body if the request has Accept-Encoding:gzip header
     * and the response has no Content-Encoding header. If gzip was applied then, Content-Encoding is set to gzip.
     * If the body is already gzipped, and the request has no Accept-Encoding, then the body is gunzipped, and the
     * Content-Encoding of the response is removed
     *
     * @throws IOException If writing or (de)compressing the body fails
     */
    private void writeBody(RestMessageContext message, HTTPResponse response, byte[] body) throws IOException {
        Map<String, String> responseHttpHeaders = HttpUtils.getHeaders(message);

        int length;

        // Gzip is applied when the request's Accept-Encoding contains "gzip" and the response has
        // no Content-Encoding. Gunzip happens when Accept-Encoding is empty and Content-Encoding
        // contains "gzip". Any other mix passes the body through unchanged. For example,
        // Accept-Encoding "deflate" with a gzipped body is sent still gzipped.
        if (gzipResponse(message, responseHttpHeaders)) {
            byte[] compressed = gzip(body);
            response.write(compressed);
            response.getHeader().setField(HTTPConstants.HEADER_CONTENT_ENCODING, "gzip");
            length = compressed.length;
        } else if (gunzipResponse(message, responseHttpHeaders)) {
            byte[] uncompressed = gunzip(body);
            response.write(uncompressed);
            response.getHeader().clearField(HTTPConstants.HEADER_CONTENT_ENCODING);
            length = uncompressed.length;
        } else {
            response.write(body);
            length = body.length;
        }

        // The length is of the bytes actually written. A 1000-byte body compressed to 300 bytes
        // gives "300".
        response.getHeader().setField(HTTPConstants.HEADER_CONTENT_LENGTH, Integer.toString(length));
    }

    /**
     * Checks if the response must be gzipped. This is determined by the request Accept-Encoding header and the absence
     * of Content-Encoding headers in the response, since a gzipped byte array cannot be gzipped again.
     */
    private boolean gzipResponse(RestMessageContext message, Map<String, String> responseHttpHeaders) {
        String acceptEncoding = AxisFreeUtil.determineIncomingHeaderValue(message, HTTPConstants.HEADER_ACCEPT_ENCODING);
        String contentEncoding = HttpUtils.getHeaderValue(responseHttpHeaders, HTTPConstants.HEADER_CONTENT_ENCODING, "");

        // This is a substring test, so a value such as "gzip;q=0" still counts as accepting gzip.
        return acceptEncoding.contains("gzip") && StringUtils.isEmpty(contentEncoding);
    }

    /**
     * Gzips a byte array.
     *
     * @throws IOException If compression fails
     */
    private byte[] gzip(byte[] body) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (GZIPOutputStream gos = new GZIPOutputStream(baos)) {
                gos.write(body);

                // Closing writes the gzip trailer, which must happen before reading the buffer.
                // The second close from try-with-resources has no further effect.
                gos.close();

                byte[] data = baos.toByteArray();
                baos.close();

                return data;
            }
        }
    }

    /**
     * Checks if the response must be gunzipped. This is determined by the absence of Accept-Encoding header in the
     * request and the presence of Content-Encoding: gzip in the response headers.
     */
    private boolean gunzipResponse(RestMessageContext message, Map<String, String> responseHttpHeaders) {
        String acceptEncoding = AxisFreeUtil.determineIncomingHeaderValue(message, HTTPConstants.HEADER_ACCEPT_ENCODING);
        String contentEncoding = HttpUtils.getHeaderValue(responseHttpHeaders, HTTPConstants.HEADER_CONTENT_ENCODING, "");

        return StringUtils.isEmpty(acceptEncoding) && contentEncoding.contains("gzip");
    }

    /**
     * Gunzips a gzipped byte array.
     *
     * @throws IOException If decompression fails
     */
    private byte[] gunzip(byte[] data) throws IOException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
            // Twice the compressed size is only a starting capacity, and the buffer grows as
            // needed.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length * 2)) {
                try (GZIPInputStream gis = new GZIPInputStream(bais)) {
                    byte[] bytes = new byte[1024];
                    int len;
                    while ((len = gis.read(bytes)) != -1) {
                        baos.write(bytes, 0, len);
                    }

                    gis.close();

                    byte[] body = baos.toByteArray();

                    return body;
                }
            }
        }
    }

    /**
     * Get the status code
     *
     * @param message The current message context
     * @param response The response to modify
     * @return returns the status code
     */
    private int getStatusCode(RestMessageContext message, HTTPResponse response) {
        MessageContextUtils.ContextWrapper contextWrapper = new MessageContextUtils.ContextWrapper(message);
        // A non-preemptive auth scenario always answers 401 with a Basic challenge and Connection:
        // Close, whatever codes the message carries.
        if (AuthHelper.isNonPrempScenario(contextWrapper)) {
            response.getHeader().setField("WWW-Authenticate", "Basic Realm = 'Integration Server'");
            response.getHeader().setField(HTTPConstants.HEADER_CONNECTION, "Close");

            return HttpStatus.SC_UNAUTHORIZED;
        }

        int value = 200;

        if (message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null) {
            value = (Integer) message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        }
        int statusCode = message.getHttpReturnCode();
        // An explicit status code of 400 or more wins over the return code. Below 400, any non-200
        // return code replaces it along with its status text. For example, property 201 with
        // return code 404 gives 404, and property 503 with return code 500 gives 503.
        if (value < 400 && statusCode != 200) {
            message.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, HttpStatus.getStatusText(statusCode));
            value = statusCode;
        }
        // For 401, an OAuth2 error message on the context selects a Bearer invalid_token
        // challenge; otherwise a Basic challenge is sent. The connection is closed in both cases.
        if (value == HttpStatus.SC_UNAUTHORIZED) {
            String ouath2ErrorMessage = (String) MessageContextUtils.getProperty(message,
                    "pg.oauth2.errorMessage");
            if (ouath2ErrorMessage != null) {
                response.getHeader().setField(
                        "WWW-Authenticate",
                        "Bearer Realm = 'Integration Server',error = 'invalid_token', error_description = 'The "
                                + "provided token is invalid or expired.'");
            } else {
                response.getHeader().setField("WWW-Authenticate", "Basic Realm = 'Integration Server'");
            }
            response.getHeader().setField(HTTPConstants.HEADER_CONNECTION, "Close");
        }

        return value;
    }

    public void setServiceManager(ServiceManager<PGRestService> serviceManager) {
        this.serviceManager = serviceManager;
    }

    public ServiceManager<PGRestService> getServiceManager() {
        return this.serviceManager;
    }

    public void setDirective(String directive) {
        // A null or empty value, or one still containing the "pg.mediator.directive" property
        // name, falls back to "mediator". For example, "${pg.mediator.directive}" becomes
        // "mediator".
        if (directive == null || directive.isEmpty() || directive.indexOf("pg.mediator.directive") != -1) {
            this.directive = "mediator";
        } else {
            this.directive = directive;
        }
    }

    public String getDirective() {
        return directive;
    }

    public void setMessageContextFactory(RestMessageContextFactory messageContextFactory) {
        this.messageContextFactory = messageContextFactory;
    }

    public RestMessageContextFactory getMessageContextFactory() {
        return messageContextFactory;
    }
}
