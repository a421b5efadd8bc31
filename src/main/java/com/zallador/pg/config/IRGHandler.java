package com.zallador.pg.config;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;

public interface IRGHandler {

	/**
	 * Default bean name for the handler.
	 */
	public static final String DEFAULT_NAME = "rgHandler";

	/**
	 * @return the client host
	 */
	public String getClientHost();

	/**
	 * @return whether the current call came in through a reverse gateway connection
	 */
	public default boolean isRGConnection() {
		return InvokeState.isRGConnection();
	}

	/**
	 * @return the transport protocol of the current call, null when the call carries no protocol state
	 */
	public default String getRGProtocol() {
		InvokeState invokeState = InvokeState.getCurrentState();
		if (invokeState != null && invokeState.getProtocolInfoIf() instanceof ProtocolState) {
			return ((ProtocolState) invokeState.getProtocolInfoIf()).getProtocol();
		}
		return null;
	}
}
