/*
 * Returns the client host of the current call, but only on an RG connection, where the protocol
 * info is read as HTTP state; otherwise null.
 */
package com.zallador.pg.config;

import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;

public class ISRGHandler implements IRGHandler {

	@Override
	public String getClientHost() {
		if (InvokeState.isRGConnection()) {
			InvokeState invokeState = InvokeState.getCurrentState();
			HTTPState httpSt = (HTTPState) invokeState.getProtocolInfoIf();
			return httpSt.getClientHost();
		}
		return null;
	}

}
