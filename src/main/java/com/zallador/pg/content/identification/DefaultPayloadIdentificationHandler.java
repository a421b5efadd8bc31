package com.zallador.pg.content.identification;

/**
 * The payload identification handler for XML payloads (the "defaultPayloadIdentificationHandler"
 * bean, and the handler for content types without a factory of their own). It evaluates XPath
 * expressions on the payload parsed as XML as {@link RestXMLIdentifier} does; a JSON payload is
 * converted to XML first.
 */
public class DefaultPayloadIdentificationHandler extends RestXMLIdentifier {

    public DefaultPayloadIdentificationHandler() {
    }
}
