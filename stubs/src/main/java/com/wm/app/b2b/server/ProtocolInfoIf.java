// Stands in for the host server's com.wm.app.b2b.server.ProtocolInfoIf: what the server knows of the transport of a call.
package com.wm.app.b2b.server;

/**
 * Transport facts of the current call.
 */
public interface ProtocolInfoIf {

	/**
	 * Returns a property of the transport, e.g. "transport": Values with "subprotocol" and, per protocol, a Values
	 * such as "http" with "method".
	 */
	Object getProtocolProperty(String name);
}
