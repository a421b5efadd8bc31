/*
 * Reads a service's default request and response content types from its VSD document at deployment
 * and records them in the shared default content type handler; undeployment removes them again.
 * init must run first. It compiles the two XPath expressions into static fields, binds the syn
 * prefix to the Synapse namespace, and fetches the handler bean. handleDeploy evaluates each
 * expression against the VSD root and passes the type attribute of the matched element, if there
 * is one, to the handler, which validates it against Axis2.
 */
package com.zallador.pg.axis2.contenttype;

import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

/**
 * Handles default contentTypes for deployment implemented by
 * DefaultContentTypeHandler
 */
@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST })
public class DefaultContentTypeDeploymentHandler implements IDeploymentHandler {
    // Selects only the first request-message-type of the first inSequence of the first definition;
    // any others are ignored.
    static String requestXpathStr = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:request-message-type[1]";
    static String responseXpathStr = "/syn:service/syn:definition[1]/syn:outSequence[1]/syn:response-message-type[1]";
    static String prefix = "syn";
    static String nsUri = "http://ws.apache.org/ns/synapse";
    // Static and assigned in init, so every instance shares the compiled expressions and the last
    // init to run wins.
    static SynapseXPath requestXpath;
    static SynapseXPath responseXpath;
    static QName TYPE_ATTR = new QName("type");
    static final PGLoggingResources LOG_RES = new PGLoggingResources(DefaultContentTypeDeploymentHandler.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    static WmJournalLogger logger = LOG_RES.logger();
    DefaultContentTypeHandler contentTypeHandler;

    public void init() {
        try {
            requestXpath = new SynapseXPath(requestXpathStr);
            requestXpath.addNamespace(prefix, nsUri);
            responseXpath = new SynapseXPath(responseXpathStr);
            responseXpath.addNamespace(prefix, nsUri);
            // This sits after the XPath compilation in the same try, so if compilation throws, the
            // handler stays null.
            contentTypeHandler = (DefaultContentTypeHandler) ConfigUtil.getInstance().getBean("defaultContentTypeHandler");
        } catch (JaxenException e) {
            logger.error("0070.0018", e.getMessage());
        }
    }

    @Override
    public boolean handleDeploy(Service service) throws DeploymentException {
        OMElement vsdElement = service.getVSDElement();
        if (vsdElement != null) {
            try {
                // check if defaults have been set on service level
                Object selectSingleNode = requestXpath.selectSingleNode(vsdElement);
                // A match that is not an element, or an element without a type attribute, is
                // ignored, and no default is set.
                if (selectSingleNode != null && selectSingleNode instanceof OMElement) {
                    OMAttribute attribute = ((OMElement) selectSingleNode).getAttribute(TYPE_ATTR);
                    if (attribute != null) {
                        String attributeValue = attribute.getAttributeValue();
                        // The handler throws DeploymentException when the type is not registered
                        // with Axis2. Only JaxenException is caught below, so that exception
                        // leaves this method as it is.
                        contentTypeHandler.setDefaultRequestContentTypeForService(service.getName(), attributeValue);
                    }
                }
                Object responseNode = responseXpath.selectSingleNode(vsdElement);
                if (responseNode != null && responseNode instanceof OMElement) {
                    OMAttribute attribute = ((OMElement) responseNode).getAttribute(TYPE_ATTR);
                    if (attribute != null) {
                        contentTypeHandler.setDefaultResponseContentTypeForService(service.getName(), attribute.getAttributeValue());
                    }
                }
            } catch (JaxenException e) {
                logger.error("0010.0852", new Object[] { e.getMessage() });
                // Wraps XPath failures with the versioned service name so that the deployment
                // fails.
                throw new DeploymentException(getClass(), "0010.0852", new Object[] { VersioningUtils.getServiceNameWithVersion(service), e.getMessage() }, e);
            }

        }

        // Returned on every path that does not throw, including when the service has no VSD.
        return false;
    }

    @Override
    public void handleUndeploy(Service service, boolean shuttingDown) {
        // remove the contentTypes
        contentTypeHandler.removeDefaultRequestContentTypeForService(service.getName());
        // The character set recorded for the service at deploy time is not removed here.
        contentTypeHandler.removeDefaultResponseContentTypeForService(service.getName());

    }

}
