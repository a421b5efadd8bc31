/*
 * Validates XML request and response bodies of REST operations against schemas taken from the API
 * definition. handle reads the body for the current direction and looks up, or builds, the
 * validators cached under the message's schema key. It then borrows a SAXParser from a bounded
 * pool and accepts the body if any one validator passes. Otherwise it records a 400 status for
 * requests or 500 for responses and throws a BasePolicyViolationException. Validators are cached
 * per schema key in validatorsMap under this object's lock. The parser pool is created on first
 * use and shared by all threads, which block until a parser is returned.
 */
package com.zallador.pg.content.validation.handlers;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.apigateway.api.content.type.ParserTypes;
import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.rest.BodyParameter;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.openapi.component.ApiResponse;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;
import com.zallador.pg.common.BaseModelConversionUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BasePolicyViolationException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.reqrespval.BaseSchemaResolverUtils;
import com.zallador.pg.mediators.utils.BaseContentHandlerUtils;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.VersioningUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BaseDefaultSchemaValidator implements IContentHandler {

    protected static final ILoggingResources LOG_RES=ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(BaseDefaultSchemaValidator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
    protected static final ILogger logger=LOG_RES.logger();
    protected static final String HTTP_SCHEMAS_XMLSOAP_ORG_SOAP_ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";
    protected static final String SOAP_SCHEMA = "SOAP_SCHEMA";
    /**
     * Compiles every schema text into a Schema; its features come from featureMap plus
     * honour-all-schemaLocations.
     */
    protected SchemaFactory xmlSchemaFactory;
    protected DOMImplementationRegistry domImplementationRegistry;
    /**
     * Pool of SAXParsers; null until the first getParser call creates it, afterwards guarded by
     * its own monitor with wait and notify.
     */
    protected List<SAXParser> parsers;
    /**
     * Validators per schema key, filled by populateValidators; in this class it is read and
     * written only inside methods synchronized on this object.
     */
    protected Map<String, List<Validator>> validatorsMap = new HashMap<>();
    /**
     * Maps a feature URI to its value as text; values go through Boolean.parseBoolean, so only a
     * case-insensitive "true" turns a feature on and anything else, null included, turns it off.
     */
    protected Map<String, String> featureMap = new HashMap<>();

    public BaseDefaultSchemaValidator()
    {
        // The featureMap is still empty here, so only honour-all-schemaLocations is set at
        // construction.
        initSchemaFactory();
    }

    private void initSchemaFactory()
    {
        xmlSchemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        setFeatureToParser();
        try {
            // If the registry cannot be created the error is logged and the field stays null.
            domImplementationRegistry = DOMImplementationRegistry.newInstance();
        } catch (Exception e) {
            logger.errorStackTrace(e.getLocalizedMessage(), e);
        }
    }

    public void addFeature(final Map<String, String> featureMap)
    {
        // The given map replaces the stored one rather than being merged; features set earlier on
        // the factory keep their values unless the new map sets them again.
        this.featureMap = featureMap;
        setFeatureToParser();
    }

    private void setFeatureToParser()
    {
        try {
            final Set<Map.Entry<String, String>> featureSet = featureMap.entrySet();
            // An exception from any setFeature call ends the loop, so later entries and the
            // honour-all-schemaLocations setting are not applied for that call.
            for (final Map.Entry<String, String> featureEntry : featureSet) {
                final boolean featureValue = Boolean.parseBoolean(featureEntry.getValue());
                xmlSchemaFactory.setFeature(featureEntry.getKey(), featureValue);
            }
            // resolve every schemaLocation of imports, also when a namespace is imported more than once
            xmlSchemaFactory.setFeature("http://apache.org/xml/features/honour-all-schemaLocations", true);
        } catch (Exception e) {
            logger.errorStackTrace(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void handle(MessageContext synCtx, IContent content) {
        // getBody casts the context to RestMessageContext; streamed content yields null and so is
        // not validated.
        String body = getBody(synCtx, content);
        if(CollectionUtils.isEmpty(body)){
            // ignoring null or empty request
            return;
        }
        String schemaKey = getSchemaKey(synCtx);
        SAXParser parser = null;
        try {
            List<Validator> validators = getValidators(synCtx, schemaKey);
            // An empty list means no schema applies to this operation and direction, so the body
            // passes unchecked; returning here also means validate only ever receives a non-empty
            // list.
            if(validators.isEmpty())
            {
                return;
            }
            parser = getParser();
            validate(validators, body, parser);
            if (logger.isTraceEnabled() && synCtx instanceof Axis2MessageContext)
            {
                org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
                logger.trace("0103.0019", new Object[] {synCtx.getTo(), axis2MC.getAxisOperation().getMessageExchangePattern(), body});
            }
        }catch (BasePolicyViolationException pve)
        {
            final String apiName = VersioningUtils.getServiceNameWithVersion(synCtx);
            logger.trace("0103.0020", new Object[] {apiName, pve.getLocalizedMessage()}, pve);
            throw pve;
        }catch (Exception e) {
            // Any other failure, including a body that fails every schema, becomes a policy
            // violation with a status recorded on the context.
            throwPolicyViolationException(e, synCtx);
        } finally {
            // The parser is reset and returned even when validation throws; without this the pool
            // would drain and later getParser calls would wait forever.
            if(parser != null){
                parser.reset();
                returnParser(parser);
            }
        }
    }

    /**
     * Synchronized on this, like getValidators, so removals cannot interleave with a lookup and
     * build for the same key.
     */
    public synchronized void clearCache(final String serviceName) {
        List<String> keysToRemove = validatorsMap.keySet().stream()
            .filter(key -> key.startsWith(serviceName)) // schema keys are prefixed with the service name
            .collect(Collectors.toList());
        keysToRemove.forEach(validatorsMap::remove);
    }

    public void cacheSchema(final Service service) {

    }

    /**
     * notify wakes one thread waiting in getParser for a free parser.
     */
    private void returnParser(SAXParser parser) {
        synchronized (parsers) {
            parsers.add(parser);
            parsers.notify();
        }
    }

    /**
     * Passes if at least one validator accepts the body, and only when all fail is the last
     * failure rethrown. Because callers pass a non-empty list, exception is always set whenever
     * atleastOneValid is false.
     */
    private void validate(List<Validator> validators, String bodyString, SAXParser parser) throws Exception {
        Exception exception = null;
        boolean atleastOneValid = false;
        for(Validator validator : validators){
            try{
                // A fresh stream is built for each validator because each validation consumes its
                // input; the body is encoded as UTF-8 here.
                InputSource inputSource = new InputSource(new ByteArrayInputStream(bodyString.getBytes("UTF-8")));
                // The pooled parser's reader is reused for each validator in turn, so the entity
                // and DTD settings from createParsers apply to every pass.
                SAXSource payload = new SAXSource(parser.getXMLReader(), inputSource);
                // Validator instances are not thread-safe and one cached instance can be shared by
                // concurrent requests, so each is locked while it runs.
                synchronized (validator) {
                    validator.validate(payload);
                }
                atleastOneValid = true;
            }catch(Exception e){
                exception = e;
            }
        }

        if(!atleastOneValid){
            throw exception;
        }
    }

    void throwPolicyViolationException(final Exception e, final MessageContext synCtx) {
        String proxyName = VersioningUtils.getServiceNameWithVersion(synCtx);
        String errorOrigin = "request";
        // 400 is recorded first and replaced with 500 when the failing message is a response.
        BaseUtils.setProperty(synCtx, "pg.enforce.statusCode", HttpStatus.SC_BAD_REQUEST);
        if (synCtx.isResponse()){
            BaseUtils.setProperty(synCtx, "pg.enforce.statusCode", HttpStatus.SC_INTERNAL_SERVER_ERROR);
            errorOrigin = "response";
        }

        // A failure without a message falls back to the status text of 500.
        String msg = e.getLocalizedMessage() == null ? HttpStatus.getStatusText(HttpStatus.SC_INTERNAL_SERVER_ERROR) : e.getLocalizedMessage();
        String localizedMessage = LOG_RES.getLocalizedMessage("0103.0018", new String[]{proxyName, errorOrigin, msg});

        logger.debugStackTrace(() -> localizedMessage, e);
        throw getPolicyViolationException(synCtx, e, localizedMessage);
    }

    BasePolicyViolationException getPolicyViolationException(MessageContext ctx, Throwable t, String localizedMessage) {
        BasePolicyViolationException pve;
        // The status is read back from the context; if it is not an Integer the error code
        // defaults to 500.
        Object enforceStatusCode = ctx.getProperty("pg.enforce.statusCode");
        if(enforceStatusCode instanceof Integer) {
            int statusCode = (int) enforceStatusCode;
            RuntimeHttpUtils.setErrorCode(ctx, statusCode);
        } else {
            RuntimeHttpUtils.setErrorCode(ctx, HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
        pve = new BasePolicyViolationException(localizedMessage, t);
        pve.setPolicyName("Unknown-Policy");
        pve.setVsName("");
        return pve;
    }

    protected String getBody(MessageContext synCtx, IContent content) {
        return getAxisFreeBodyString((RestMessageContext) synCtx);
    }

    private String getAxisFreeBodyString(RestMessageContext synCtx) {
        IContent returnContent;
        if(synCtx.isResponse())
            returnContent = synCtx.getResponseContent();
        else
            returnContent = synCtx.getRequestContent();
        // Streamed content returns null, which handle treats like an empty body.
        if(ParserTypes.STREAM == returnContent.getParserType())
            return null;
        return BaseContentHandlerUtils.convertJson(returnContent.getAsString(), returnContent);
    }

    protected String getSchemaKey(MessageContext synCtx) {
        return BaseContentHandlerUtils.getSchemaKeyForDefaultHandlers((RestMessageContext) synCtx);
    }

    @SuppressWarnings("unchecked")
    List<Schema> retrieveRestResourceSchemaForResponse(RestMessageContext restMsgContext, Operation operation, RestAPI restAPI,
                                                       String schemaKey) throws Exception {

        // The HTTP return code is turned into text, for example 200 becomes "200", to find the
        // matching response of the operation.
        String responseCode = String.valueOf(restMsgContext.getHttpReturnCode());
        Response oldResponse = operation.getResponse(responseCode, true);
        if (oldResponse == null) {
            return Collections.emptyList();
        }

        // The response is resolved against the API components and converted into a Response whose
        // schema map is keyed by content type; each entry's schema text is then compiled.
        ApiResponse resolvedResponse = oldResponse.resolveApiResponse(restAPI.getComponents());
        if (resolvedResponse == null) {
            return Collections.emptyList();
        }

        Response response = new Response();
        BaseModelConversionUtils.convertContentToResponse(resolvedResponse.getContent(), response, restAPI.getComponents());

        Map<String, Property> contentTypeSchemaMap = response.getSchema();
        if (contentTypeSchemaMap == null) {
            return Collections.emptyList();
        }
        List<Schema> schemaList = new ArrayList<Schema>();
        for (Property property : contentTypeSchemaMap.values()) {
            String schemaValue = BaseSchemaResolverUtils.retrieveSchemaString(restAPI,property);
            // buildSchema may return null here; such entries stay in the list and are skipped
            // later by populateValidators.
            Schema restResourceSchema = buildSchema(schemaValue);
            schemaList.add(restResourceSchema);
        }

        return schemaList;
    }

    Schema buildSchema(String schemaValue) {
        // Blank schema text and schema text that fails to compile both yield null rather than an
        // exception.
        if (StringUtils.isBlank(schemaValue)) {
            return null;
        }
        try {
            InputStream is = new ByteArrayInputStream(schemaValue.getBytes("UTF-8"));
            Source restSrc = new StreamSource(is);
            return xmlSchemaFactory.newSchema(restSrc);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    List<Schema> retrieveRestResourceSchemaForRequest(BodyParameter bodyParam, API api, String schemaKey) throws Exception {

        if (bodyParam == null) {
            return Collections.emptyList();
        }

        Map<String, Model> contentTypeSchemaMap = bodyParam.getSchema();

        if (contentTypeSchemaMap == null) {
            return Collections.emptyList();
        }

        List<Schema> schemaList = new ArrayList<Schema>();
        for (Model schemaModel : contentTypeSchemaMap.values()) {

            if (schemaModel == null) {
                // skip content types without a schema model
                continue;
            }

            String schemaValue = BaseSchemaResolverUtils.retrieveSchemaString(api, schemaModel);
            Schema restResourceSchema = buildSchema(schemaValue);
            // Unlike the response path, schemas that failed to build are left out of the request
            // list.
            if (restResourceSchema != null) {
                schemaList.add(restResourceSchema);
            }
        }

        return schemaList;
    }

    List<Schema> retrieveRestResourceSchema(RestMessageContext restMsgContext, String schemaKey) throws Exception {

        RestAPI restAPI = (RestAPI) restMsgContext.getService().getGatewayAPI().getApiDefinition();
        Operation operation = BaseUtils.getRESTOperation(restMsgContext);

        if (restMsgContext.isResponse()) {
            return retrieveRestResourceSchemaForResponse(restMsgContext, operation, restAPI, schemaKey);
        }

        // Request schemas come from the operation's request body converted into parameters; only
        // the first parameter is used, cast to BodyParameter.
        RequestBody requestBody = operation.getRequestBody();

        List<Parameter> parameters = BaseModelConversionUtils.convertRequestBodyToParameters(requestBody,
                restAPI.getComponents(), false);
        if(parameters == null || parameters.isEmpty())
        {
            return Collections.emptyList();
        }
        BodyParameter param = (BodyParameter) parameters.get(0);
        return retrieveRestResourceSchemaForRequest(param, restAPI, schemaKey);
    }

    private synchronized List<Validator> getValidators(MessageContext synCtx, String schemaKey) throws Exception {
        // A key whose schemas all failed to compile is stored with an empty list and served from
        // here. A key with no schemas at all is never stored, so its lookup is repeated on every
        // call.
        List<Validator> validators = validatorsMap.get(schemaKey);
        if (validators != null) {
            return validators;
        }

        final List<Schema> schemaList = getSchemas(synCtx, schemaKey);
        if (schemaList != null && !schemaList.isEmpty()) {
            return populateValidators(schemaKey, schemaList);
        } else {
            return Collections.emptyList();
        }
    }

    protected synchronized List<Validator> populateValidators(final String schemaKey, List<Schema> schemaList) {
        // computeIfAbsent appends to a list already stored for the key instead of replacing it.
        List<Validator> validators = validatorsMap.computeIfAbsent(schemaKey, k -> new ArrayList<>());
        for (Schema restSchema : schemaList) {
            if (restSchema != null)
                validators.add(restSchema.newValidator());
        }
        return validators;
    }

    List<Schema> getSchemas(MessageContext synCtx, String schemaKey) throws Exception {
        return retrieveRestResourceSchema((RestMessageContext) synCtx, schemaKey);
    }

    SAXParser getParser() throws Exception {
        SAXParser saxParser = null;
        // Creation runs under this object's lock so concurrent first calls build only one pool.
        synchronized (this) {
            if (parsers == null) {
                createParsers();
            }
        }
        // wait until a pooled parser is available
        synchronized (parsers) {
            // The loop checks again after each wait, since another woken thread may have taken the
            // parser or the wait may end without a notify.
            do {
                if (parsers.isEmpty()) {
                    parsers.wait();
                }
                if (!parsers.isEmpty()) {
                    saxParser = parsers.remove(0);
                }
            } while (saxParser == null);
        }
        return saxParser;
    }

    private void createParsers() throws ParserConfigurationException, SAXException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        // payloads come from outside, do not resolve external entities or DTDs
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        // Pool size comes from configuration; a missing configuration or a size below 1 gives a
        // single parser, so a configured 0 becomes 1.
        PgMenConfiguration pgmenConfig = BaseConfigManager.getConfigurationBean();
        int pCount = 0;
        if (pgmenConfig != null)
            pCount = pgmenConfig.getSchemaValidationPoolSize();
        if (pCount < 1)
            pCount = 1;
        parsers = new ArrayList<SAXParser>();
        for (int idx = 0; idx < pCount; idx++) {
            // Every parser shares the factory settings above: namespace awareness and no external
            // entities or external DTD loading.
            SAXParser saxParser = spf.newSAXParser();
            parsers.add(saxParser);
        }
    }
}
