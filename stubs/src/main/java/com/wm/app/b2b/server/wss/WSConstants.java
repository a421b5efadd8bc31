// Stands in for the host server's com.wm.app.b2b.server.wss.WSConstants: names of web service settings.
package com.wm.app.b2b.server.wss;

/**
 * Names and defaults of web service settings.
 */
public interface WSConstants {

	/** The server setting that turns MTOM streaming on. */
	String MTOM_STREAMING_ENABLE_KEY = "watt.server.SOAP.MTOMStreaming.enable";

	String MTOM_STREAMING_ENABLE_DEFAULT_VALUE = "false";
}
