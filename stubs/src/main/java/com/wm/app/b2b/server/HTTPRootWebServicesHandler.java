// Stands in for the host server's com.wm.app.b2b.server.HTTPRootWebServicesHandler: the handler of the "ws" directive.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.wss.HTTPTransportListener;

import java.io.IOException;

/**
 * Hands web service requests to the HTTP transport listener that feeds Axis2.
 */
public class HTTPRootWebServicesHandler implements HTTPHandler {

	private static volatile HTTPTransportListener listener;

	public static void setHTTPTransportListener(HTTPTransportListener transportListener) {
		listener = transportListener;
	}

	public static HTTPTransportListener getHTTPTransportListener() {
		return listener;
	}

	public boolean process(ProtocolState state) throws IOException, AccessException {
		HTTPTransportListener current = listener;
		if (current == null) {
			state.getResponse().getHeader().setResponse(503, "Service Unavailable");
			return false;
		}
		return current.process(state);
	}
}
