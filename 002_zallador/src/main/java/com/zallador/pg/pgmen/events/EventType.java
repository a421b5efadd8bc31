/*
 * Lists the kinds of events, each with a short mnemonic fixed at construction and returned by
 * getMne.
 */
package com.zallador.pg.pgmen.events;

import java.io.Serializable;

public enum EventType implements Serializable {

	Transactional("txn"), Error("err"), PerformanceData("perf"), Lifecycle(
			"life"), Monitor("mon"), PolicyViolation("pve"), 
			GatewayAuditLogEvent("gatewayauditlog");

	protected String _mne = null;

	EventType(String mne) {
		_mne = mne;
	}

	public String getMne() {
		return _mne;
	}
}
