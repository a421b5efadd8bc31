package com.zallador.pg.axis2;

/**
 * Tells which builder (message type) a native service response is to be read with, from the HTTP
 * method of the request and the status code of the response. A caller that knows the service
 * (such as a connector) puts one on the outbound message context under the property
 * "messageType.finder".
 */
public interface MessageTypeFinder {

	/**
	 * @return the builder type (a content type), or null or empty to fall back to the response's
	 *         content type
	 */
	String getBuilderType(String httpMethod, int statusCode);
}
