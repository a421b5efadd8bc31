/*
 * Marks a service as invokable over REST when its definition asks for it, for services of type
 * SOAP or REST_IN_SOAP_STACK. init compiles a namespaced XPath into a static field shared by every
 * instance. handleCreate evaluates that XPath against the service definition and sets the
 * REST-invoke flag on the service when a match exists. init must run before handleCreate, because
 * the xpath field is unset until init succeeds.
 */
package com.zallador.pg.rest2soap;

import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.config.PGService;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK})
public class RESTToSOAPCreationHandler implements ICreationHandler {
    // Selects an expose-as-rest element under the first inSequence of the first definition; the
    // syn prefix resolves only after init binds it to nsUri.
    static String enableAsRESTPolicy="/syn:service/syn:definition[1]/syn:inSequence[1]/syn:expose-as-rest";
    static String prefix="syn";
    static String nsUri="http://ws.apache.org/ns/synapse";
    static SynapseXPath xpath;
    static final PGLoggingResources LOG_RES = new PGLoggingResources(RESTToSOAPCreationHandler.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    static WmJournalLogger logger = LOG_RES.logger();

    public void init() {
        try {
            xpath=new SynapseXPath(enableAsRESTPolicy);
            xpath.addNamespace(prefix,nsUri);
        } catch (JaxenException e) {
            // A compile failure is only logged, not thrown.
            logger.error("0070.0018", e.getMessage());
        }
    }

    public void handleCreate(OMElement vsdDefinition, Service service) throws DeploymentException {
        try {
        // selectSingleNode returns the first matching node, or null when the definition has no
        // such element.
        Object enableAsREST=xpath.selectSingleNode(vsdDefinition);
        assert(enableAsREST == null || enableAsREST instanceof OMElement);
        // Only the element's presence counts; its content is never read.
        if(null!=enableAsREST){
        ((PGService)service).setRESTInvokeEnabled(true);
        }}catch(JaxenException e){
            // lookup failed; REST invocation stays disabled
        }
    }
}
