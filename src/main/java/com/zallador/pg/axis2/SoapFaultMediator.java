package com.zallador.pg.axis2;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.type.SupportedServiceTypes;

import javax.xml.namespace.QName;

import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.base.SequenceMediator;
import org.apache.synapse.mediators.builtin.PropertyMediator;
import org.apache.synapse.mediators.builtin.SendMediator;
import org.apache.synapse.mediators.transform.FaultMediator;
import org.apache.synapse.util.xpath.SynapseXPath;

/**
* Sequence that turns the current message into a SOAP fault with the
* fault code "Receiver" of the SOAP 1.2 envelope namespace and the
* ERROR_MESSAGE property as reason, marks it as a response and sends it.
*/

@SupportedServiceTypes(ServiceType.SOAP)
public class SoapFaultMediator extends SequenceMediator {
    
    // helper for the logging context
    private final static GatewayLoggingResources LOG_RES = new GatewayLoggingResources(SoapFaultMediator.class,
    								ILoggerProvider.LoggingFacility.MEN_RUNTIME);

    private static final String FAULT_CODE_VALUE = "Receiver";
    private static final String FAULT_CODE_PREFIX = "tns";
    private static final String FAULT_CODE_NS_URI = "http://www.w3.org/2003/05/soap-envelope";
    // the fault reason is taken from the ERROR_MESSAGE property
    private static final String FAULT_REASON_EXPR = "get-property('ERROR_MESSAGE')";

    private static final String PROP_NAME = "RESPONSE";
    private static final String PROP_VALUE = "true";
    
    /**
     * Order matters: the fault is built first, then RESPONSE is set to true, and only then does
     * the send mediator send the fault on.
     */
    public SoapFaultMediator() {
        
        addChild(setupFaultMediator());
        addChild(setupPropertyMediator());
        addChild(setupSendMediator());
    }
    
    private static Mediator setupFaultMediator() {
        FaultMediator returnMed = new FaultMediator();
        // The prefix tns is bound to the SOAP 1.2 envelope namespace, which gives the fault code
        // tns:Receiver.
        QName qnm = new QName(FAULT_CODE_NS_URI, FAULT_CODE_VALUE, FAULT_CODE_PREFIX);
        returnMed.setFaultCodeValue(qnm);
        
        SynapseXPath xp = constructReasonExpression();
        // If the expression could not be built, the error is already logged and the fault carries
        // no reason expression.
        if(xp != null)
            returnMed.setFaultReasonExpr(xp);
        
        return returnMed;
    }
    
    private static SynapseXPath constructReasonExpression() {
    	SynapseXPath returnXPath = null;
        try {
            returnXPath = new SynapseXPath(FAULT_REASON_EXPR);
            // register the Synapse namespace with an empty prefix
            QName qnm = new QName("http://ws.apache.org/ns/synapse", "dummy");
            returnXPath.addNamespace(qnm.getPrefix(), qnm.getNamespaceURI());
        } catch(Exception e) {
            // A failure here is logged and not rethrown, so constructing the mediator still
            // succeeds.
            LOG_RES.logger().error("0201.0024", e.getLocalizedMessage(), e);
        }
        return returnXPath;
    }
    
    public static Mediator setupPropertyMediator() {
        PropertyMediator returnMed = new PropertyMediator();
        returnMed.setName(PROP_NAME);
        returnMed.setValue(PROP_VALUE);
        return returnMed;
    }
    
    private static Mediator setupSendMediator() {
        
        return new SendMediator();
    }
}
