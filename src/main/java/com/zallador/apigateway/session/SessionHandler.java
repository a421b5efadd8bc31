package com.zallador.apigateway.session;

import com.wm.app.b2b.server.InvokeState;

/**
 * Gives the id of the host session the current thread is serving (bean "sessionHandler").
 */
public class SessionHandler {

	/**
	 * The current host session's id, or null outside a host invocation.
	 */
	public String getCurrentSessionID() {
		InvokeState state = InvokeState.getCurrentState();
		if (state == null || state.getSession() == null) {
			return null;
		}
		return state.getSession().getSessionID();
	}
}
