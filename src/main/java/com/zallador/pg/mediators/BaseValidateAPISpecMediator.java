/*
 * Validates REST and GraphQL messages against an API specification by running validators chosen
 * from per-type on/off flags. On its first call, mediate builds the validator list from the flags,
 * logical connector and header values. It then hands the message content to each validator in a
 * fixed order. Any exception sets an HTTP status (500 for responses, 400 for requests) and is
 * rethrown as a policy violation. Configuration set after the list is built takes effect only once
 * clearAPISpecValidators discards the list. cacheSchema and clearCache forward to the validators
 * that support schema caching.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BasePolicyViolationException;
import com.zallador.pg.graphql.GraphQLMessageContext;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.reqrespval.BaseContentTypesValidator;
import com.zallador.pg.mediators.reqrespval.BaseCookieParamsValidator;
import com.zallador.pg.mediators.reqrespval.BasePathParamsValidator;
import com.zallador.pg.mediators.reqrespval.BaseQueryParamsValidator;
import com.zallador.pg.mediators.reqrespval.BaseSchemaValidationDelegator;
import com.zallador.pg.mediators.reqrespval.GraphQLSchemaValidator;
import com.zallador.pg.mediators.reqrespval.HeadersValidator;
import com.zallador.pg.mediators.reqrespval.IAPISpecCacheOperation;
import com.zallador.pg.mediators.reqrespval.IAPISpecValidator;
import com.zallador.pg.mediators.utils.BaseContentHandlerUtils;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.VersioningUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

@SupportedServiceTypes({ServiceType.REST, ServiceType.GRAPHQL})
public class BaseValidateAPISpecMediator extends NamedAbstractMediator {

    // Property key under which validate places xmlSchemaFeatures on every message, so validators
    // can read it from the context.
    public static final String XML_SCHEMA_FEATURES = "XML_SCHEMA_FEATURES";
    static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(BaseValidateAPISpecMediator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
    private Map<String, String> xmlSchemaFeatures;
    private String logicalConnector;
    private HashMap<String, List<String>> headerValues;
    // A missing or false entry means the validator for that type is left out of the list.
    private EnumMap<APISpecValidationType, Boolean> configuration = new EnumMap<>(APISpecValidationType.class);
    // volatile so a list published by init is seen by other threads; null means it has not been
    // built yet.
    private volatile List<IAPISpecValidator> apiSpecValidators;
    // When true, mediate sets "validateHTTPHeaders.resolveVariables" to true on each message; when
    // false, the property is left untouched rather than set to false.
    private boolean resolveVariable;

    @Override
    public boolean mediate(MessageContext synCtx) {
        try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(BaseValidateAPISpecMediator.class.getSimpleName())) {

            // Content is read before init, so a failure reading it is reported as a policy
            // violation before any validator exists.
            IContent content = getContent(synCtx);
            // Two threads may both see null and both run init; each builds its own complete list
            // and the last assignment wins.
            if (apiSpecValidators == null) {
                // For SCHEMA, the first message's context type decides between the GraphQL
                // validator and the delegator, and that choice holds for every later message.
                init(synCtx);
            }

            tracer.input("xmlSchemaFeatures", () -> xmlSchemaFeatures);
            tracer.input("logicalConnector", () -> logicalConnector);
            tracer.input("headers", () -> headerValues);
            tracer.input("config", () -> configuration);
            
            if(resolveVariable) {
            	synCtx.setProperty("validateHTTPHeaders.resolveVariables", true);
            }
            
            // Validators reject by throwing; returning true lets mediation continue.
            validate(synCtx, content, tracer);
            return true;
        } catch (Exception e) {
            // Example: a rejected request gets status 400, and a rejected response gets 500 with
            // its status text.
            setStatusCodeMessage(synCtx);
            // With no exception message, the reason phrase for 500 becomes the text, even when a
            // request is answered with 400.
            String msg = (e.getLocalizedMessage() == null) ? HttpStatus.getStatusText(HttpStatus.SC_INTERNAL_SERVER_ERROR) : e.getLocalizedMessage();
            msg = LOG_RES.getLocalizedMessage("0103.0073", new Object[]{msg});
            BasePolicyViolationException pve = new BasePolicyViolationException(msg, e);
            pve.setVsName(VersioningUtils.getServiceNameWithVersion(synCtx));
            pve.setPolicyName("Unknown-Policy");
            throw pve;
        }
    }

    IContent getContent(MessageContext synCtx) {
        return BaseContentHandlerUtils.getContent(synCtx);
    }

    private void validate(MessageContext synCtx, IContent content,
                          GatewayTracer.MediatorTracer tracer) throws Exception {
        // Set before the loop so that validators running in it can read the features from the
        // context.
        synCtx.setProperty(XML_SCHEMA_FEATURES, xmlSchemaFeatures);

        tracer.input("content", () -> content);
        tracer.input("validators", () -> apiSpecValidators.stream().map(v -> v.getClass().getSimpleName())
                .collect(Collectors.toList()));

        // The first validator that throws stops the loop, so later validators do not run and the
        // trace records only those that passed.
        for (IAPISpecValidator validator : apiSpecValidators) {
            validator.validate(synCtx, content);

            tracer.output(validator.getClass().getSimpleName(), () -> true);
        }
    }

    public void setXmlSchemaFeatures(Map<String, String> xmlSchemaFeatures) {
        this.xmlSchemaFeatures = xmlSchemaFeatures;
    }

    public void setLogicalConnector(String logicalConnector) {
        this.logicalConnector = logicalConnector;
    }

    public void setHeaderValues(HashMap<String, List<String>> headerValues) {
        this.headerValues = headerValues;
    }

    public void addConfiguration(APISpecValidationType type, Boolean flag) {
        this.configuration.put(type, flag);
    }

    // Dropping the list makes the next mediate or cacheSchema rebuild it from the current flags,
    // connector and header values.
    public void clearAPISpecValidators() {
        if (apiSpecValidators != null) {
            apiSpecValidators.clear();
            apiSpecValidators = null;
        }
    }

    // Only validators implementing IAPISpecCacheOperation are asked; nothing happens before the
    // list is built.
    public void clearCache(String serviceName) {
        if (apiSpecValidators != null) {
            apiSpecValidators.stream().filter(v -> v instanceof IAPISpecCacheOperation)
                    .forEach(o -> ((IAPISpecCacheOperation) o).clearCache(serviceName));
        }
    }

    private void init(MessageContext synCtx) {
        // Fixed order: content types, path params, headers, query params, schema, cookies.
        // Built locally and published only when complete.
        List<IAPISpecValidator> apiSpecValidators = new ArrayList<>();

        if (isMarked(APISpecValidationType.CONTENT_TYPES)) {
            apiSpecValidators.add(getContentTypeValidator());
        }
        if (isMarked(APISpecValidationType.PATH_PARAMS)) {
            apiSpecValidators.add(getPathParamsValidator());
        }
        if (isMarked(APISpecValidationType.HEADERS)) {
            apiSpecValidators.add(getHeadersValidator());
        }
        if (isMarked(APISpecValidationType.QUERY_PARAMS)) {
            apiSpecValidators.add(getQueryParamsValidator());
        }
        if (isMarked(APISpecValidationType.SCHEMA)) {
            // GraphQL messages get their own schema validator; everything else goes through the delegator
            if (synCtx != null && synCtx instanceof GraphQLMessageContext) {
                apiSpecValidators.add(getGraphQLSchemaValidator());
            } else {
                apiSpecValidators.add(getSchemaValidationDelegator());
            }
        }
        if (isMarked(APISpecValidationType.COOKIES)) {
            apiSpecValidators.add(getCookieParamsValidator());
        }
        this.apiSpecValidators = apiSpecValidators;
    }

    // Non-private factories let a subclass supply other validators; the headers validator and the
    // schema delegator are created fresh on each init, while the others come from getInstance.
    IAPISpecValidator getCookieParamsValidator() {
        return BaseCookieParamsValidator.getInstance();
    }

    IAPISpecValidator getSchemaValidationDelegator() {
        return new BaseSchemaValidationDelegator();
    }

    // When the list does not exist yet, it is built without a message, so SCHEMA maps to the
    // delegator. If it was built earlier for a GraphQL message, it holds no delegator and nothing
    // is cached.
    public void cacheSchema(Service service) {
        if (apiSpecValidators == null) {
            init(null);
        }
        if (isMarked(APISpecValidationType.SCHEMA)) {
            for (IAPISpecValidator validator : apiSpecValidators) {
                if (validator instanceof BaseSchemaValidationDelegator) {
                    ((BaseSchemaValidationDelegator) validator).cacheSchema(service, xmlSchemaFeatures);
                }
            }
        }
    }

    IAPISpecValidator getGraphQLSchemaValidator() {
        return GraphQLSchemaValidator.getInstance();
    }

    IAPISpecValidator getQueryParamsValidator() {
        return BaseQueryParamsValidator.getInstance();
    }

    IAPISpecValidator getHeadersValidator() {
        // Connector and header values are captured when this is created, so later setter calls do
        // not reach this validator until the list is rebuilt.
        return new HeadersValidator(this.logicalConnector, this.headerValues);
    }

    IAPISpecValidator getPathParamsValidator() {
        return BasePathParamsValidator.getInstance();
    }

    IAPISpecValidator getContentTypeValidator() {
        return BaseContentTypesValidator.getInstance();
    }

    private boolean isMarked(APISpecValidationType type) {
        Boolean value = configuration.get(type);
        // An absent key reads as null and counts as off instead of failing on unboxing.
        return value != null && value;
    }

    private void setStatusCodeMessage(MessageContext synCtx) {

        if (synCtx.isResponse()) {
            synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, HttpStatus.SC_INTERNAL_SERVER_ERROR);
            synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, HttpStatus.getStatusText(HttpStatus.SC_INTERNAL_SERVER_ERROR));
        } else {
            // For requests carried by Axis2, the code goes on the wrapped Axis2 context rather
            // than the Synapse one; no status text is set for requests.
            if (synCtx instanceof Axis2MessageContext) {
                org.apache.axis2.context.MessageContext msgCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
                msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, HttpStatus.SC_BAD_REQUEST);
            } else {
                synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, HttpStatus.SC_BAD_REQUEST);
            }
        }
    }

    public void setResolveVariable(boolean b) {
        this.resolveVariable = b;
    }

    // Constant order does not decide validator order; init adds validators in its own fixed
    // sequence.
    public enum APISpecValidationType {
        SCHEMA,
        QUERY_PARAMS,
        PATH_PARAMS,
        CONTENT_TYPES,
        HEADERS,
        COOKIES
    }
}
