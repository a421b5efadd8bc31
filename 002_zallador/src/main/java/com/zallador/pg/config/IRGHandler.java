/*
 * Declares host, connection-kind and protocol queries for an RG handler.
 */
package com.zallador.pg.config;

public interface IRGHandler {
	public final static String DEFAULT_NAME = "rgHandler";

	public String getClientHost();

	public boolean isRGConnection();

	public String getRGProtocol();

}
