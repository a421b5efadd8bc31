/*
 * Applies the transformation policy action for SOAP, OData, REST and WebSocket services by
 * delegating all mediation to BaseTransformationMediator.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import org.apache.synapse.MessageContext;

/**
 * Handles the "Transformation" policy action.
 */
@SupportedServiceTypes( {ServiceType.SOAP, ServiceType.ODATA, ServiceType.REST, ServiceType.WEBSOCKET} )
public class TransformationMediator extends BaseTransformationMediator implements IMessageContextReaderWriter
{

    // Adds no behaviour of its own; the result is whatever the base mediation returns.
    @Override
    public boolean mediate(MessageContext synCtx)
    {
        return super.mediate(synCtx);
    }
}
