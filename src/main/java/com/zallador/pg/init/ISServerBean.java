package com.zallador.pg.init;

import com.wm.app.b2b.server.Server;

/**
 * 
 * Provides access to the raw static IS Core Server stuff 
 */
public class ISServerBean implements ServerBean {

	public boolean isSafeBoot() {
		// Delegates to the static server state.
		return Server.isSafeBoot();
	}

	public boolean isRunning() {
		return Server.isRunning();
	}

	public boolean isMock() {
		// Selects the threaded path in ISDelayedRefresher.refresh().
		return false;
	}
	
}
