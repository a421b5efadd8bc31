// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): the auditing administrator of this process.
package com.webmethods.sc.auditing;

import com.webmethods.sc.auditing.api.IWmAuditingAdministrator;

/**
 * Whether auditing runs in this process. As in the host, auditing runs from the start of the process.
 */
public class WmAuditingAdministrator implements IWmAuditingAdministrator {

	private volatile boolean started = true;

	public boolean isAuditingStarted() {
		return started;
	}

	/**
	 * Starts auditing; true when it was stopped.
	 */
	public synchronized boolean startAuditing() {
		boolean wasStopped = !started;
		started = true;
		return wasStopped;
	}

	/**
	 * Stops auditing; true when it was running.
	 */
	public synchronized boolean shutdownAuditing() {
		boolean wasStarted = started;
		started = false;
		return wasStarted;
	}
}
