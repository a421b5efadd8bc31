package com.zallador.pg.axis2.soap2rest;

import com.zallador.pg.dispatch.PGVersionURLBasedDispatcher;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.utils.VersioningUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisMessage;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.dispatchers.HTTPLocationBasedDispatcher;
import org.apache.axis2.dispatchers.RequestURIBasedDispatcher;
import org.apache.axis2.engine.Handler;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaElement;

/**
 * This class Extends the Axis2 HTTPLocationBasedDispatcher to support extra functionality.
 * <p>
 * It overrides The {@code invoke} and {@code findOperation} method.
 *
 */

public class PGRestDispatcher extends HTTPLocationBasedDispatcher {

    private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(PGRestDispatcher.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    private static PGLogger logger = LOG_RES.logger();

    /**
     * Returns ABORT only when both service and operation were resolved, so later handlers run only
     * when dispatch failed here.
     */
    @Override
    public Handler.InvocationResponse invoke(MessageContext msgctx) throws AxisFault {

        logger.traceString(
                "PGRestDispatcher.invoke - Invoking the SOAP service in a RESTful way. Called the registered PGRestDispatcher.");

        // The base invoke calls the findService and findOperation overrides below.
        super.invoke(msgctx);

        if (msgctx.getAxisService() != null && msgctx.getAxisOperation() != null) {
            if (logger.isDebugEnabled()) {
                logger.debugString("Found service " + VersioningUtils.getServiceNameWithVersion(msgctx.getAxisService())
                        + " and operation " + msgctx.getAxisOperation().getName() + "by PGRestDispatcher");
            }
            return Handler.InvocationResponse.ABORT;
        }

        return Handler.InvocationResponse.CONTINUE;
    }

    @Override
    public AxisService findService(MessageContext messageContext) throws AxisFault {

        // This is to support RESTful URLs to invoke SOAP services

        /**
         * First look for the service in the PGVersionURLBasedDispatcher otherwise use
         * RequestURIBasedDispatcher
         */

        AxisService serviceFound = null;

        // Version-aware lookup is tried first and plain request-URI lookup only when it finds
        // nothing; the result may still be null.
        PGVersionURLBasedDispatcher versionBasedDispatcher = new PGVersionURLBasedDispatcher();
        serviceFound = versionBasedDispatcher.findService(messageContext);

        if (serviceFound == null) {
            RequestURIBasedDispatcher requestDispatcher = new RequestURIBasedDispatcher();
            serviceFound = requestDispatcher.findService(messageContext);
        }

        return serviceFound;

    }

    /**
     * 
     * @param service        for SOAP Service
     * @param messageContext Message Context Object
     * @return First try to find operation based on path matching i.e
     *         resource-path, if not found then it uses default
     *         HTTPLocationBasedDispatcher
     * @throws AxisFault If REST request doesn't match any resource of the tree
     *                   node
     */
    @Override
    public AxisOperation findOperation(AxisService service, MessageContext messageContext) throws AxisFault {

        // The service already set on the context is used, not the service argument.
        AxisService axisService = messageContext.getAxisService();
        AxisOperation operationToReturn = null;

        PathBasedOperationFinder finder = new PathBasedOperationFinder();
        List<AxisOperation> matchingOperations = finder.getMatchingOperations(axisService, messageContext);

        /*
         * save query parameters in message context. this will be used later while
         * creating the soap envelop.
         */
        messageContext.setProperty("pg.request.query.parameters", getAllQueryParameters(messageContext));

        // Query-based filtering runs only when path matching is ambiguous; the first remaining
        // operation wins.
        if (matchingOperations != null && matchingOperations.size() > 1) {
            QueryBasedOperationFilter queryOperationFilter = new QueryBasedOperationFilter();
            matchingOperations = queryOperationFilter.filter(matchingOperations, messageContext);
        }
        if (matchingOperations != null && !matchingOperations.isEmpty()) {
            operationToReturn = matchingOperations.get(0);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debugString(
                        "Operation not found in PGRestDispatcher, So trying to find the operation using HTTPLocationBasedDispatcher");
            }
            // Reached when path matching gives null or an empty list, including after filtering.
            operationToReturn = super.findOperation(axisService, messageContext);
        }

        /*
         * When message is dispatched by Rest dispatcher, remove the reference
         * of schema of the found operation's input message from the service.
         */
        if (operationToReturn != null) {
            // Schema removal applies only to operations that have an "In" message.
            AxisMessage message = operationToReturn.getMessage("In");
            if (message != null)
                removeSchema(messageContext, operationToReturn.getMessage("In"));
        }
        return operationToReturn;
    }

    /**
     * The method removes wrong schema from message context.
     *
     * @param messageContext context to manipulate
     * @param message        message for which schema we remove from message context
     */
    private synchronized void removeSchema(MessageContext messageContext, AxisMessage message) {
        // This changes the service's own schema list, removing at most one schema: the first that
        // declares the input element. The full pre-removal list is stored under "soap.xml.schema"
        // before anything is removed. Removals are made one at a time, as the list is shared.
        AxisService service = messageContext.getAxisService();
        ArrayList<XmlSchema> schemas = service.getSchema();
        takeSchemaBackup(schemas, messageContext);
        if (schemas != null) {
            for (Iterator<XmlSchema> iterator = schemas.iterator(); iterator.hasNext();) {
                XmlSchema xmlSchema = iterator.next();
                XmlSchemaElement elementByName = xmlSchema.getElementByName(message.getElementQName());
                if (elementByName != null) {
                    // Remove previously referenced schema for this body block.
                    iterator.remove();
                    return;
                }
            }
        }
    }

    /**
     * The method stores a schema backup in message context properties.
     *
     * @param schemas schemas to backup
     * @param messageContext context to manipulate
     */
    private void takeSchemaBackup(ArrayList<XmlSchema> schemas, MessageContext messageContext) {
        // The copy is shallow; the schema objects are shared with the service.
        List<XmlSchema> schemasBackup = new ArrayList<>();
        schemas.forEach(xmlSchema -> schemasBackup.add(xmlSchema));
        messageContext.setProperty("soap.xml.schema", schemasBackup);
    }

    /**
     * Return all query parameters from the request URL.
     * 
     * @param msgCtx Message to extract query parameters.
     * 
     * @return Map<String,List<String>> map of all query parameter names as keys and
     *         their respective values as List
     */
    public Map<String, List<String>> getAllQueryParameters(MessageContext msgCtx) {
        Map<String, List<String>> returnMap = new HashMap<String, List<String>>();
        // Everything after the first '?' is the query, so "/svc/op?a=1&b=2" yields "a=1&b=2"; a
        // null address or no '?' gives an empty map.
        String requestURL = msgCtx.getTo().getAddress();
        if (requestURL != null) {
            int indexOf = requestURL.indexOf('?');
            if (indexOf != -1) {
                String substring = requestURL.substring(indexOf + 1);
                // Parse the query string
                return PGMediatorUtility.getAllURLEncodedParameters(substring);
            }
        }
        return returnMap;

    }
}
