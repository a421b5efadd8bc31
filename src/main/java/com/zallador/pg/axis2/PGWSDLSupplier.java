/*
 * Supplies a service's WSDL by returning the wsdl4j Definition held in its "wsdl4jDefinition"
 * parameter, cast to Definition.
 */
package com.zallador.pg.axis2;

import javax.wsdl.Definition;

import org.apache.axis2.AxisFault;
import org.apache.axis2.dataretrieval.WSDLSupplier;
import org.apache.axis2.description.AxisService;

public class PGWSDLSupplier implements WSDLSupplier {

	public PGWSDLSupplier() {
		super();
	}

	public Definition getWSDL(AxisService service) throws AxisFault {
		Definition wsdlDefinition = (Definition) service
				.getParameterValue("wsdl4jDefinition");
		return wsdlDefinition;
	}

}
