/*
 * Registers custom context variables when a service is deployed and removes them when it is
 * undeployed. handleDeploy walks the variable elements under the service's VSD definition, builds
 * a QName and an optional schema type from each one's attributes, and passes them to the
 * ContextVariableManager singleton under the service name. handleUndeploy removes variables by
 * that same service name, so both methods must keep using the same key.
 */
package com.zallador.pg.ctxvar;

import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.io.Serializable;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;

/**
 * This deployment hander creates custom context variables from the service definition file
 * in the <code>serviceDefinition</code> directory, if such custom variables are defined in this file.
 * Further more when a service is undeployed custom context variables for this service are removed by this handler.
 *
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA})
public class ContextVariableServiceDeploymentHandler implements IDeploymentHandler {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ContextVariableServiceDeploymentHandler.class, PGLoggingResources.LoggingFacility.CORE);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    public boolean handleDeploy(Service service) throws DeploymentException  {
        OMElement vsdDefinition = service.getVSDElement();

        OMElement definition = vsdDefinition.getFirstChildWithName(PGServiceFactory.Q_DEFINITION_ELEMENT);
        OMElement variables = definition.getFirstChildWithName(PGServiceFactory.Q_VARIABLES_ELEMENT);
        if(variables != null) {
            String serviceName = service.getName();
            QName varNameQ;
            String localPart;
            // These two are never reassigned in the loop, so every custom variable is created
            // writable with a null value.
            boolean isReadonly=false;
            Serializable value=null;
            OMElement variable;
            String schemaType = null;
            OMAttribute name, type;
            varNameQ = null;

            for(Iterator<?> variablesIt = variables.getChildren(); variablesIt.hasNext();) {
                OMNode omNode = (OMNode)variablesIt.next();
                if(!(omNode instanceof OMElement))
                    continue;
                variable = (OMElement)omNode;
                if(!PGServiceFactory.Q_VARIABLE_ELEMENT.equals(variable.getQName()))
                    continue;
                //else it is a variable
                varNameQ = null;
                // The name and type are reset for each variable so that a missing attribute does
                // not carry over the previous variable's values.
                schemaType = null;
                name = variable.getAttribute(PGServiceFactory.Q_NAME_ATTRIBUTE);
                if(name != null) {
                    // For example, "tns:orderId" splits into ["tns", "orderId"]. Anything after a
                    // second colon is ignored, and an unprefixed name yields one part.
                    String[] names = name.getAttributeValue().split(":");
                    int sz = names==null ? 0 : names.length;
                    if(sz>1) {
                      String nsPrefix = names[0];
                      localPart = names[1];
                      // The prefix is resolved against the namespace declarations in scope for
                      // this element.
                      OMNamespace ctxVarNS = variable.findNamespaceURI(nsPrefix);
                      // An unknown prefix aborts deployment of the whole service. Variables
                      // already created earlier in this loop are not removed here.
                      if(ctxVarNS == null) {
                        LOG_RES.logger().error("0050.0327", new Object[] {VersioningUtils.getServiceNameWithVersion(service), name});
                        throw new DeploymentException(getClass(), "0050.0327", VersioningUtils.getServiceNameWithVersion(service), name);
                      }
                      varNameQ = new QName(ctxVarNS.getNamespaceURI(),localPart, nsPrefix);
                    }
                    else if(sz==1)
                      varNameQ = new QName(names[0]);
                }

                // the type attribute is optional
                type = variable.getAttribute(PGServiceFactory.Q_TYPE_ATTRIBUTE);
                if(type!=null) {
                    schemaType = type.getAttributeValue();
                }
                // varNameQ is still null here when the name attribute is absent, and schemaType is
                // null when no type is given.
                ContextVariableManager.inst().createCustomContextVariable(serviceName, varNameQ, schemaType, isReadonly, value);
            } // sequence of variable elements
        }
        // This method returns false on every path.
        return false;
    }

    /**
     * Removes all custom context variables which were associated with this service
     */
    public void handleUndeploy(Service service, boolean shuttingDown) {
        String serviceName = service.getName();
        // Uses the same service-name key as handleDeploy. The shuttingDown flag does not change
        // what is removed.
        ContextVariableManager.inst().removeCustomContextVariables(serviceName);
    }

}
