package com.zallador.pg.config;

public interface IRGHandler {

	/**
	 * Default bean name for the handler.
	 */
	public static final String DEFAULT_NAME = "rgHandler";

	/**
	 * @return the client host
	 */
	public String getClientHost();
}
