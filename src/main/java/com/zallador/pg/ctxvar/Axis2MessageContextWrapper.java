package com.zallador.pg.ctxvar;

import com.zallador.pg.axis2.PGAxis2MessageContext;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;

/**
 * Implementation of PGAxis2MessageContext that falls back to the default service name
 * when the axis2 message context has no AxisService.
 *
 */
public class Axis2MessageContextWrapper extends PGAxis2MessageContext {

    /**
     * Only the Axis2 context is supplied; the other two superclass arguments are always null.
     */
    public Axis2MessageContextWrapper(MessageContext axisContext) {
        super(axisContext,null,null);
    }


    /*************************************************************************************************
     * Service Name access methods.
     *************************************************************************************************/

	@Override
	public String getServiceName() {
        // The service name comes from the AxisService when one is attached; the superclass value
        // is used only when the Axis2 context has no service.
        AxisService axisService = this.getAxis2MessageContext().getAxisService();
        return axisService!=null?axisService.getName():super.getServiceName();
    }
}
