/*
 * Lists the event kinds, each carrying a short mnemonic string that getMne returns.
 */
package com.zallador.pg.pgmen.events;

public enum EventType {
	Transactional("txn"), Error("err"), PerformanceData("perf"),	Lifecycle("life"),
	Monitor("mon"), PolicyViolation("pve"),
	GatewayAuditLogEvent("gatewayauditlog");

	protected String _mne = null;

	private EventType(String mne) {
		_mne = mne;
	}

	public String getMne() {
		return _mne;
	}
}
