/*
 * Serializable holder for an alert's message, repeat interval and frequency. Fields start as null
 * or zero, and the setters store values without checks, so callers fill them after construction.
 */
package com.zallador.pg.pgmen.policy.config;

import java.io.Serializable;

public class AlertConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String _alertMessage = null;
	/**
	 * Zero until set. PerformancePolicyInfo fills it from the configured report interval or from
	 * an alert interval it is given.
	 */
	protected int _interval = 0;
	protected AlertFrequencyType _frequency = null;

	public AlertConfig() {
	}

	public void setAlertMessage(String message) {
		this._alertMessage = message;
	}

	public String getAlertMessage() {
		return this._alertMessage;
	}

	public int getInterval() {
		return this._interval;
	}

	public void setInterval(int interval) {
		this._interval = interval;
	}

	public AlertFrequencyType getFrequency() {
		return this._frequency;
	}

	public void setFrequency(AlertFrequencyType frequency) {
		this._frequency = frequency;
	}

}
