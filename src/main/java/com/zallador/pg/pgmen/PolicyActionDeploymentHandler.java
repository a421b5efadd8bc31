/*
 * Registers each deploying service with the PgMen registry when any of four metrics-collection
 * settings is on, then marks the service with payload parameters that its log invocation policies
 * require. handleDeploy drives both steps. It calls deploymentProcessing, then updateAxisService,
 * which clears two instance flags and has setRequiredFlags scan the service's VSD XML to set them.
 * setRequiredFlags uses the static xpath, which only init assigns, so init must run before any
 * deployment. handleUndeploy removes the parameters added here, together with totalDataSize.
 */
package com.zallador.pg.pgmen;

import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.events.eda.PgMenEdaConfiguration;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

/**
 * Deployment handler that registers services for metrics reporting and marks
 * services whose log invocation policies need the request or response payload.
 */
@SupportedServiceTypes({ServiceType.SOAP,ServiceType.REST_IN_SOAP_STACK,ServiceType.REST,ServiceType.ODATA})
public class PolicyActionDeploymentHandler implements IDeploymentHandler
{

    /**
     * Bundle Application Resources
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            PolicyActionDeploymentHandler.class, PGLoggingResources.LoggingFacility.MEN);
    
    // Selects every logInvocation element under the first monitorPolicies of the first definition
    // of the service root; the syn prefix only resolves after init binds it to nsUri.
    static String xpathStr = "/syn:service/syn:definition[1]/syn:monitorPolicies[1]/syn:logInvocation";
    
    // Shared by all instances; it stays null until init compiles xpathStr successfully.
    static SynapseXPath xpath;
    
    static String prefix = "syn";
    
    static String nsUri = "http://ws.apache.org/ns/synapse";
    
    // The destinations child is matched in the synapse namespace, while the attribute names below
    // carry no namespace.
    static final QName destinationsQName = new QName(nsUri, "destinations");
    
    // Unqualified name, so an includeRequest attribute in some namespace does not match.
    static final QName includeRequest = new QName("includeRequest");

    static final QName includeResponse = new QName("includeResponse");
    
    // Set to true by setRequiredFlags and never set back to false there; updateAxisService clears
    // them before each deployment, as do init and the setters.
    private boolean shldIncludeRequest = false;
    
    // Same lifecycle as shldIncludeRequest; once both flags are true, the scan stops early.
    private boolean shldIncludeResponse = false;
    
    /**
     * This method is used to initialise the handler
     */
    public void init()
    {
        // If compilation throws, the error is only logged and xpath keeps its earlier value, which
        // is null on the first call.
        try {
            xpath = new SynapseXPath(xpathStr);
            xpath.addNamespace(prefix, nsUri);
        }
        catch (JaxenException e) {
            LOG_RES.logger().error("0070.0018", e.getMessage()); //$NON-NLS-1$ 
        }
        
        shldIncludeRequest = false;
        shldIncludeResponse = false;
    }
    
    @Override
    public boolean handleDeploy(Service service) throws DeploymentException 
    {
        try {
            // Read before the metrics check and passed to the registry as is; a non-String value
            // fails the cast and lands in the catch below.
            String serviceKey = (String)service.getParameter("cs_service_key");
            // The checks short-circuit, so once one setting is on, the later configuration beans
            // are not consulted.
            if(reportingMetrics() || reportingMetricsViaEDA() || reportingMetricsViaES() || reportingMetricsViaAPIPortal()) {
                PgMenFactory.getRegistry().deploymentProcessing(service.getName(), serviceKey,
                        service.getDefaultPolicyScope(), service.getDisplayName(), service.getDisplayVersion());
            }      
            // Payload marking runs whether or not any metrics reporting is enabled.
            updateAxisService(service);
            
        } catch(Throwable e) {
            LOG_RES.logger().error("0200.0002", //$NON-NLS-1$
                    new Object[]{VersioningUtils.getServiceNameWithVersion(service), e.getMessage()}, e);
        }
        // The result is false on both success and failure.
        return false;
    }
    
    private boolean reportingMetricsViaEDA() {
        return PgMenEdaConfiguration.inst().isPdCollectionEnabled();
    }
    
    /**
     * determines whether to report metrics
     * @return true if reporting
     */
    private boolean reportingMetrics() {
        return PgMenConfiguration.inst().isPdCollectionEnabled();
    }
    
    private boolean reportingMetricsViaES() {
        return ConfigManager.inst().getEsConfigurationBean().isPdEnabled();
    }
    
    private boolean reportingMetricsViaAPIPortal() {
     return ConfigManager.inst().getAPIPortalConfigurationBean().isPdEnabled();
    }
    
    @Override
    public void handleUndeploy(Service service, boolean shuttingDown) {
        // A null service is ignored entirely.
        if(service != null) {
            // During shutdown the registry is not notified; only the service parameters are
            // stripped.
            if (! shuttingDown) {
                PgMenFactory.getRegistry().undeploymentProcessing(service.getName());
            }
            
            // Under the Map contract, removing keys from the key set view removes the matching
            // parameters from the service's map.
            Collection<String> colParameters = service.getParameters().keySet();
            colParameters.remove("reqPayload");
            colParameters.remove("respPayload");
            colParameters.remove("totalDataSize");
        }
    }
    
    /**
     * performs necessary parameters for service.
     * @param service service
     * @throws JaxenException jaxen error
     */
    private void updateAxisService(Service service) throws JaxenException
    {   
        // Mark the service with the payloads that its log invocation destinations need.
        OMElement vsdElement = service.getVSDElement();
        // The flags are instance state and setRequiredFlags only ever sets them to true, so
        // without this reset a previous service's true flag would wrongly mark this service.
        shldIncludeRequest = false;
        shldIncludeResponse = false;
        this.setRequiredFlags(vsdElement);
        
        
        if(shldIncludeRequest)  {
            // Stored as the string "true", not as a Boolean.
            service.addParameter("reqPayload", Boolean.TRUE.toString());
        }
        
        if(shldIncludeResponse) {
            service.addParameter("respPayload", Boolean.TRUE.toString());
        }
    }
    
    /*
     * Checks whether any logInvocation policy destination has "includeRequest" or "includeResponse"
     * set to a value other than none, and sets the corresponding flags.
     */
    public void setRequiredFlags(OMElement vsdElement) throws JaxenException
    {
        // A null VSD leaves both flags false, so no payload parameter is added.
        if(vsdElement != null) {
            try {
                // The raw list is assumed to hold OMElements; the cast below fails otherwise.
                List selectNodes = xpath.selectNodes(vsdElement);
                Iterator allLogInvocationPolicies = selectNodes.iterator();
                // For each LogInvocation policy we must examine the destinations
                while(allLogInvocationPolicies.hasNext()){
                    Object next = allLogInvocationPolicies.next();
                    assert next instanceof OMElement;
                    OMElement logInvocationPolicy = (OMElement) next;
                    /*
                     * we will select destinations for each log invocation, if there is no destinations then we will simply ignore.
                     */

                    OMElement destinations = logInvocationPolicy.getFirstChildWithName(destinationsQName);
                    // A policy without a destinations child is skipped, and so is the exit check
                    // at the loop end, which is harmless because the flags are unchanged.
                    if(destinations != null) {
                        Iterator allDestinations = destinations.getChildElements();
                        if(allDestinations != null) {
                            /*
                             * for each destination check includeRequest and includeResponse;
                             * stop once both flags are set.
                             */
                            while(allDestinations.hasNext()) {
                                Object destination = allDestinations.next();
                                assert destination instanceof OMElement;
                                OMElement destinationOMelement = (OMElement) destination;
                                OMAttribute includeRequestAttribute = destinationOMelement.getAttribute(includeRequest);
                                OMAttribute includeResponseAttribute = destinationOMelement.getAttribute(includeResponse);
                                // The value is compared with PayloadType.NONE's string ignoring
                                // case. A matching value in any case, a missing attribute or a
                                // null value leaves the flag as it was, while any other value sets
                                // it true.
                                if(includeRequestAttribute != null) {
                                    String includeRequestAttributeValue = includeRequestAttribute.getAttributeValue();
                                    if(includeRequestAttributeValue != null) {
                                        if(!PayloadType.NONE.toString().equalsIgnoreCase(includeRequestAttributeValue)) {
                                            shldIncludeRequest = true;
                                        }
                                    }
                                }
                                // Checked independently of the request attribute, so one
                                // destination can set both flags.
                                if(includeResponseAttribute != null) {
                                    String includeResponseAttributeValue = includeResponseAttribute.getAttributeValue();
                                    if(includeResponseAttributeValue != null) {
                                        if(!PayloadType.NONE.toString().equalsIgnoreCase(includeResponseAttributeValue)) {
                                            shldIncludeResponse = true;
                                        }
                                    }
                                    
                                }
                                // This break only leaves the destination loop; the check at the
                                // end of the policy loop then stops the outer loop too.
                                if(shldIncludeRequest && shldIncludeResponse)  {
                                    break;
                                }
                            }
                        } else {
                            //no destinations.
                            continue;
                        }
                    } else {
                        //destinations is null, continue with checking.
                        continue;
                    }
                    if(shldIncludeRequest && shldIncludeResponse)  {
                        break;
                    }
                }
            } catch (JaxenException e) {
                // Rethrown unchanged; updateAxisService passes it on to handleDeploy, where it is
                // logged.
                throw e;
            }
        }
    }

    /**
     * @return the shldIncludeRequest
     */
    public boolean isShldIncludeRequest() {
        // Reflects the last scan or the last setter call, whichever came later.
        return shldIncludeRequest;
    }

    /**
     * @param shldIncludeRequest the shldIncludeRequest to set
     */
    public void setShldIncludeRequest(boolean shldIncludeRequest) {
        // A value set here is overwritten by the reset in updateAxisService on the next
        // deployment.
        this.shldIncludeRequest = shldIncludeRequest;
    }

    /**
     * @return the shldIncludeResponse
     */
    public boolean isShldIncludeResponse() {
        return shldIncludeResponse;
    }

    /**
     * @param shldIncludeResponse the shldIncludeResponse to set
     */
    public void setShldIncludeResponse(boolean shldIncludeResponse) {
        this.shldIncludeResponse = shldIncludeResponse;
    }

}
