package com.zallador.pg.init;

/**
 * 
 * Provides access to an IS Core Server mock filler :-)
 * 
 */
public class ISServerMockBean implements ServerBean {

	
	public boolean isSafeBoot() {
		// If testing, then we are not (yet) in co-deployment friendly space...
		return false;
	}

	public boolean isRunning() {
		// Always running, so the napping loop exits at once.
		return true;
	}

	public boolean isMock() {
		// Makes ISDelayedRefresher run synchronously on the caller's thread.
		return true;
	}
	
}
