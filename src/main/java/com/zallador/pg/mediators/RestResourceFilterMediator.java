/*
 * Validates a REST request against a Swagger model before it goes further. It matches the resource
 * path to a Swagger Path (404 if none) and picks the operation for the HTTP method. If no
 * operation exists it answers 405, listing the methods that path does support. It then checks that
 * each declared path parameter appears in the matched path (422). Finally it checks that the
 * Accept header fits the produced media types (406). Each failure sets the status code on the
 * context before throwing a PGException. A context that is not a RestMessageContext returns false
 * without checks.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.dispatch.OperationFinderResult;
import com.zallador.pg.dispatch.PGOperationFinder;
import com.zallador.pg.dispatch.PGOperationTrie;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.utils.AxisFreeUtil;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.ServiceFinderMatch;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import io.swagger.models.HttpMethod;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;
import org.apache.synapse.mediators.AbstractMediator;
import org.apache.synapse.mediators.builtin.SendMediator;
import org.springframework.http.MediaType;
import org.springframework.util.AntPathMatcher;

@SupportedServiceTypes(ServiceType.REST)
public class RestResourceFilterMediator extends AbstractMediator {

    private final Swagger swaggerObject;

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            RestResourceFilterMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);

    private static WmJournalLogger logger = LOG_RES.logger();

    public RestResourceFilterMediator(Swagger swagger) {
        this.swaggerObject = swagger;
    }

    @Override
    public boolean mediate(MessageContext msgCtx) {

        String resourcePath;

        // Read before the type check, but only used inside the REST branch.
        ServiceFinderMatch requestUrl = (ServiceFinderMatch) msgCtx.getProperty("client.request.url-parts");

        if (!(msgCtx instanceof RestMessageContext))
            return false;
        else {
            RestMessageContext restMsgCtx = (RestMessageContext) msgCtx;

            resourcePath = requestUrl.getResourcePath();

            // Strips every trailing slash, e.g. "/orders//" becomes "/orders". A bare "/" becomes
            // "".
            while (resourcePath.endsWith("/"))
                resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
            Path path = getMatchingPath(resourcePath);

            if (path == null) {
                HttpUtils.setErrorCode(msgCtx, 404);
                // Drops one leading slash for the message only, e.g. "/orders/7" is reported as
                // "orders/7".
                if (resourcePath.startsWith("/"))
                    resourcePath = resourcePath.substring(1);
                throw new PGException(this.getClass(), "0050.0670", new Object[]{resourcePath});
            }

            Operation usedMethod = checkHttpMethod(getHttpMethod(restMsgCtx), path);
            if (usedMethod == null) {
                // Finds the allowed methods by probing the path with each name from
                // getRESTMethods(). Each name must match an HttpMethod constant, or valueOf throws
                // IllegalArgumentException.
                List<String> supportedMethods = new ArrayList<String>();
                List<String> restMethods = PGMediatorUtility.getRESTMethods();
                for (String method : restMethods) {
                    if (checkHttpMethod(HttpMethod.valueOf(method), path) != null)
                        supportedMethods.add(method);
                }

                HttpUtils.setErrorCode(msgCtx, 405);
                String methodName = getHttpMethod(restMsgCtx).name();
                throw new PGException(this.getClass(), "0050.0245",
                        new Object[]{methodName, resourcePath, supportedMethods});
            }

            boolean parametersOK = true;
            // Runs the trie lookup a second time, then fills the map from the URI template that
            // matches the resolved location.
            Map<String, String> pathParamsMap = getPathParameters(resourcePath);
            // check if parameters are ok
            for (Parameter parameter : usedMethod.getParameters()) {
                // Only path parameters are checked; query, header and body parameters are not.
                if (parameter instanceof PathParameter) {
                    PathParameter pathParam = (PathParameter) parameter;
                    // Compared by template variable name. For "/orders/{id}" and "/orders/7" the
                    // map is {id=7}, so a declared "id" passes.
                    if (!pathParamsMap.containsKey(pathParam.getName())) {
                        parametersOK = false;
                    }
                }
            }

            if (!parametersOK) {
                HttpUtils.setErrorCode(msgCtx, 422);
                throw new PGException(this.getClass(), "0050.0028");
            }

            boolean acceptHeaderOK = false;

            acceptHeaderOK = checkAcceptHeader(restMsgCtx, usedMethod);

            if (!acceptHeaderOK) {
                HttpUtils.setErrorCode(msgCtx, 406);
                throw new PGException(this.getClass(), "0050.0028");
            }
            return true;
        }
    }

    /**
     * check if Accept header in method match mediatype's accept header
     *
     * @param restMsgCtx
     * @param usedMethod
     * @return
     */
    private boolean checkAcceptHeader(RestMessageContext restMsgCtx, Operation usedMethod) {
        // Returns true when the request has no Accept values or when neither the operation nor the
        // document declares produces. Otherwise at least one produced type must be acceptable.
        boolean acceptFound = false;
        List<MediaType> acceptHeaderList = AxisFreeUtil
                .determineIncomingAcceptHeaderValue(restMsgCtx);

        if (!acceptHeaderList.isEmpty()
                && ((usedMethod.getProduces() != null) || (swaggerObject.getProduces() != null))) {

            // Operation-level produces takes precedence; the document-level list is only consulted
            // when the operation declares none.
            if (usedMethod.getProduces() != null) {
                for (String producesString : usedMethod.getProduces()) {

                    // Spring's parseMediaType throws InvalidMediaTypeException on a malformed
                    // entry, and that exception escapes mediate.
                    MediaType producesMediaType = MediaType.parseMediaType(producesString);

                    if (AxisFreeUtil.acceptsMediaType(acceptHeaderList, producesMediaType))
                        acceptFound = true;
                }
            } else if (swaggerObject.getProduces() != null) {
                for (String producesString : swaggerObject.getProduces()) {

                    MediaType producesMediaType = MediaType.parseMediaType(producesString);

                    if (AxisFreeUtil.acceptsMediaType(acceptHeaderList, producesMediaType))
                        acceptFound = true;
                }
            }

            return acceptFound;
        }
        return true;
    }

    /**
     * check if incoming content type header is as expected for this service/method
     *
     * @param restMsgCtx
     * @return
     */
    private boolean checkContentType(RestMessageContext restMsgCtx, Operation usedMethod) {
        // Consumes entries are compared by exact string equality, so "application/json;
        // charset=UTF-8" does not match "application/json".
        boolean contentTypeFound = false;
        String contentType = restMsgCtx.getContentType();

        // No incoming contentType
        if (((usedMethod.getConsumes() == null) && (swaggerObject.getConsumes() == null))
                || (contentType == null))
            return true;

        if (usedMethod.getConsumes() != null) {

            for (String allowedConsumers : usedMethod.getConsumes()) {

                if (allowedConsumers.equals(contentType)) {
                    contentTypeFound = true;
                    break;
                }
            }
        } else if (swaggerObject.getConsumes() != null) {

            for (String allowedConsumers : swaggerObject.getConsumes()) {

                if (allowedConsumers.equals(contentType)) {
                    contentTypeFound = true;
                    break;
                }
            }
        }

        return contentTypeFound;
    }

    /**
     * check if the given path supports the given http Method
     *
     * @param httpMethod The method used in the request
     * @param path       The Path from the Swagger Object
     * @return The chosen Operation
     */
    private Operation checkHttpMethod(HttpMethod httpMethod, Path path) {
        // Returns null when the path declares no operation for the method, which callers treat as
        // "method not allowed".
        Map<HttpMethod, Operation> operations = path.getOperationMap();
        return operations.get(httpMethod);
    }

    /**
     * @param resourcePath the resource path to be checked
     * @return swagger Path chosen for the given resource Path
     */
    private Path getExactMatchingPath(String resourcePath) {
        // An exact key hit wins. Otherwise every template is tried with AntPathMatcher, and
        // because the loop does not stop, the last matching entry is returned.
        Path retPath = swaggerObject.getPaths().get(resourcePath);

        if (retPath != null) {
            return retPath;
        } else {
            for (Map.Entry<String, Path> entry : swaggerObject.getPaths().entrySet()) {
                String swaggerPathString = entry.getKey();
                Path swaggerPath = entry.getValue();
                AntPathMatcher pathMatcher = new AntPathMatcher();
                if (pathMatcher.match(swaggerPathString, resourcePath)) {
                    retPath = swaggerPath;
                }
            }

        }
        return retPath;
    }


    /**
     * An internal method to call the PathFinder. This method logs the output result if the trace level is set to debug.
     *
     * @param resourcePath
     * @return Returns the Path
     */
    private Path getMatchingPath(String resourcePath) {
        OperationFinderResult finderResult = getMatchingPathAsFinderResult(resourcePath);
        // This condition only governs the debug log; the lookup below runs either way.
        if ((!(finderResult.getMatchedHTTPLocation().isEmpty())) || (finderResult.isRootNodeMatch())) {
            if (logger.isDebugEnabled())
                logger.debug("0050.0663", new Object[]{finderResult.getMatchedHTTPLocation()});
        }
        // Prefers the location the finder matched and falls back to the finder's httpLocation
        // field when that key is absent. Null means no path, which mediate turns into 404.
        return (swaggerObject.getPaths().get(finderResult.getMatchedHTTPLocation()) != null) ?
                swaggerObject.getPaths().get(finderResult.getMatchedHTTPLocation()) :
                swaggerObject.getPaths().get(finderResult.httpLocation);
    }

    /**
     * Uses the PGOperationFinder to find the Swagger Path
     *
     * @param resourcePath
     * @return Returns a complete Operation Finding result
     */
    private OperationFinderResult getMatchingPathAsFinderResult(String resourcePath) {
        // A fresh trie of all Swagger path keys is built on every call, and mediate calls this
        // twice per request.
        PGOperationTrie builder = new PGOperationTrie();
        PGOperationFinder finder = new PGOperationFinder();

        for (String path : swaggerObject.getPaths().keySet())
            builder.addToTrie(path);

        OperationFinderResult finderResult = finder.findOperation(resourcePath, builder.getRootNode());
        return finderResult;
    }

    /**
     * @param resourcePath the resource path from which to get the parameters
     * @return a map of parameter key value pairs
     */
    private Map<String, String> getPathParameters(String resourcePath) {
        // Null when no template matches the resolved location. When several match, the last one
        // iterated supplies the variables.
        Map<String, String> pathParameters = null;
        OperationFinderResult finderResult = getMatchingPathAsFinderResult(resourcePath);

        String mainResourcePath = finderResult.getMatchedHTTPLocation();
        for (String swaggerPathString : swaggerObject.getPaths().keySet()) {
            AntPathMatcher pathMatcher = new AntPathMatcher();
            if (pathMatcher.match(swaggerPathString, mainResourcePath)) {
                pathParameters = pathMatcher.extractUriTemplateVariables(swaggerPathString,
                        mainResourcePath);
            }
        }

        return pathParameters;
    }

    /**
     * get SendMediator from inseq of mediator AbstractListMediator
     *
     * @param m
     * @return
     */
    private SendMediator getSendMediatorFromInSequence(AbstractListMediator m) {

        // Searches depth-first through nested list mediators and returns the first SendMediator
        // met. A nested list without one yields null, and the loop moves on.
        List<Mediator> list = m.getList();

        for (Mediator med : list) {
            if (med instanceof AbstractListMediator) {
                AbstractListMediator mySeq = ((AbstractListMediator) med);
                med = getSendMediatorFromInSequence(mySeq);
            }

            if (med instanceof SendMediator) {
                return (SendMediator) med;
            }
        }
        return null;
    }

    /**
     * returns HttpMethod from message context property
     *
     * @param msgCtx
     * @return
     */
    private HttpMethod getHttpMethod(RestMessageContext msgCtx) {
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the property is missing.
        String methodName = (String) msgCtx.getProperty("HTTP_METHOD_OBJECT");
        return HttpMethod.valueOf(methodName);
    }
}
