package com.zallador.pg.transports;

import com.zallador.pg.config.endpoints.address.BaseEndpoint;

import org.apache.synapse.MessageContext;

/**
 *
 * Classes implementing this interface perform a conversion of the
 * message data, which can depend on the "transport" protocol being used.
 *
 */
public interface ITransportDataConvertor {
    /**
     * The converted form may depend on the transport protocol of the given endpoint.
     */
    Object convert(MessageContext msgCtx, BaseEndpoint baseEp) throws Exception;
    void convertBack(MessageContext msgCtx, Object convertedObj) throws Exception;
}
