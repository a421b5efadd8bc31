package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import javax.xml.namespace.QName;

import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.base.SequenceMediator;
import org.apache.synapse.mediators.builtin.PropertyMediator;
import org.apache.synapse.mediators.builtin.SendMediator;
import org.apache.synapse.mediators.transform.FaultMediator;
import org.apache.synapse.util.xpath.SynapseXPath;

/**
 * <code>SoapFaultMediator</code> generates a Fault envelope using the Receiver fault value to
 * indicate a recoverable failure in processing the message. This mediator creates faults for SOAP1.1
 * and SOAP1.2 (actually its SOAP1.2 driven).
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK})
public class SoapFaultMediator extends SequenceMediator {
    
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(SoapFaultMediator.class,
            PGLoggingResources.LoggingFacility.MEN_RUNTIME);
    private static final String FAULT_CODE_VALUE = "Receiver";
    private static final String FAULT_CODE_PREFIX = "tns";
    private static final String FAULT_CODE_NS_URI = "http://www.w3.org/2003/05/soap-envelope";
    private static final String FAULT_REASON_EXPR = "get-property('ERROR_MESSAGE')";
    private static final String PROP_NAME = "RESPONSE";
    private static final String PROP_VALUE = "true";
    
    /**
     * Constructs the sequence of mediators to transform the request into a SOAPFault.
     */
    public SoapFaultMediator() 
    {
        // Order matters: the fault envelope is built first, then marked as a response, and only
        // then sent.
        addChild(setupFaultMediator());
        addChild(setupPropertyMediator());
        addChild(setupSendMediator());
    }
    
    private static Mediator setupFaultMediator() 
    {
       FaultMediator returnMed = new FaultMediator();
       // Fault code is the Receiver value in the SOAP 1.2 envelope namespace.
       QName qnm = new QName(FAULT_CODE_NS_URI, FAULT_CODE_VALUE, FAULT_CODE_PREFIX);
       returnMed.setFaultCodeValue(qnm);
       SynapseXPath xp = constructReasonExpression();
       // When the reason expression could not be built, the fault is still produced, just without
       // a reason expression; the error has already been logged.
       if ( xp != null )
    	   returnMed.setFaultReasonExpr(xp);
       return returnMed;
    }
    
    private static SynapseXPath constructReasonExpression()
    {
    	SynapseXPath returnXPath = null;
    	try
    	{
	    	// Reads the ERROR_MESSAGE property of the message context as the fault reason text.
	    	returnXPath = new SynapseXPath(FAULT_REASON_EXPR);
	    	QName qnm = new QName("http://ws.apache.org/ns/synapse", "dummy");
	    	// Binds the Synapse namespace URI on the expression before it is used.
	    	returnXPath.addNamespace(qnm.getPrefix(),qnm.getNamespaceURI());
    	}
    	catch(Exception e )
    	{
    		// Any failure here is logged and null is returned, never thrown.
    		LOG_RES.logger().error("0201.0024",e.getLocalizedMessage(),e);
    	}
    	return returnXPath;
    }
    
    /**
     * Mediator that sets the property that indicates that the message is a response and not a request.
     */
    public static Mediator setupPropertyMediator()
    {
    	PropertyMediator returnMed = new PropertyMediator();
    	returnMed.setName(PROP_NAME);
    	returnMed.setValue(PROP_VALUE);
    	return returnMed;
    }
    
    /**
     * Sends the soap fault back to the user.
     */
    private static Mediator setupSendMediator()
    {
    	return new SendMediator();
    }
}
