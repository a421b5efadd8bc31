// Stands in for the host server's com.wm.app.b2b.server.HTTPDispatch: the HTTP handlers by directive.
package com.wm.app.b2b.server;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of HTTP handlers by directive (the first segment of the request path).
 */
public class HTTPDispatch {

	private static final Map<String, HTTPHandler> HANDLERS = new ConcurrentHashMap<String, HTTPHandler>();

	public static void addHandler(String directive, HTTPHandler handler) {
		HANDLERS.put(directive, handler);
	}

	public static HTTPHandler getHandler(String directive) {
		return directive == null ? null : HANDLERS.get(directive);
	}

	public static HTTPHandler removeHandler(String directive) {
		return HANDLERS.remove(directive);
	}

	/**
	 * Hands the request to the handler of its directive.
	 *
	 * @return false when no handler is registered for the directive
	 */
	public static boolean dispatch(ProtocolState state) throws IOException, AccessException {
		String path = state.getHttpRequestUrl();
		int end = path.length();
		for (char stop : new char[] { '/', '?', '#' }) {
			int i = path.indexOf(stop);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		HTTPHandler handler = getHandler(path.substring(0, end));
		return handler != null && handler.process(state);
	}
}
