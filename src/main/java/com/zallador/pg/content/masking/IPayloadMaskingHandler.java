/*
 * Contract for handlers that mask an IContent according to a PayloadMasker and report, as a
 * string, the identifier type they handle.
 */
package com.zallador.pg.content.masking;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.pg.mediators.PayloadMasker;

public interface IPayloadMaskingHandler<T> extends IContentHandler {

    IContent maskContent(IContent content, PayloadMasker payloadMasker);

    void prepateInput(PayloadMasker payloadMasker);

    String getSupportedIdentifierTypes();
}
