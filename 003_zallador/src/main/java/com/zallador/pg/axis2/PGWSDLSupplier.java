package com.zallador.pg.axis2;

import javax.wsdl.Definition;

import org.apache.axis2.AxisFault;
import org.apache.axis2.dataretrieval.WSDLSupplier;
import org.apache.axis2.description.AxisService;

/**
 * Custom supplier of WSDL data.
 */
public class PGWSDLSupplier implements WSDLSupplier {
    /**
    * Returns the WSDL4J definition stored in the 'wsdl4jDefinition' parameter of the given service.
    */
	@Override
    public Definition getWSDL(AxisService service) throws AxisFault
    {
        // Returns null when the parameter is absent. A value of any other type fails with a
        // ClassCastException.
        return (Definition)service.getParameterValue("wsdl4jDefinition");
    }
}
