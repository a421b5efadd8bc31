/*
 * Holds the event-publishing switches for the SNMP destination, read from the
 * snmpDestinationConfig property group. One instance comes from the synchronized inst(), and
 * init() copies the three event flags into fields. Each is method looks its property up again
 * through Utils on every call and parses it with Boolean.parseBoolean, so an absent property reads
 * as false.
 */
package com.zallador.pg.pgmen.config;

import com.zallador.pg.utils.Utils;

public class PgMenSNMPConfiguration {

	private static PgMenSNMPConfiguration _me = null;

	protected int _reportInterval = 3;
	protected boolean _pdCollectionEnabled = true;

	protected boolean _lifeCycleEventPublished = true;
	protected boolean _errorEventPublished = true;
	protected boolean _policyViolationEventPublished = true;

	protected int _tickInterval = 5;

	/**
	 * Lazily creates the shared instance under the class lock; init() is not called here.
	 */
	public static synchronized PgMenSNMPConfiguration inst() {
		if (null == _me) {
			_me = new PgMenSNMPConfiguration();
		}
		return _me;
	}

	/**
	 * Reads only the three event flags; the interval and collection fields keep their initial
	 * values of 3, true and 5.
	 */
	public void init() {
		setLifeCycleEventPublished(Utils.getPropertyAsBoolean("snmpDestinationConfig",
				"sendLifecycleEvent"));
		setErrorEventPublished(
				Utils.getPropertyAsBoolean("snmpDestinationConfig", "sendErrorEvent"));
		setPolicyViolationEventPublished(Utils.getPropertyAsBoolean("snmpDestinationConfig",
				"sendPolicyViolationEvent"));
	}

	public void destroy() {
	}

	public boolean isLifeCycleEventPublished() {
		return Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("snmpDestinationConfig",
				"sendLifecycleEvent"));
	}

	public void setLifeCycleEventPublished(boolean inFlag) {
		_lifeCycleEventPublished = inFlag;
	}

	public boolean isErrorEventPublished() {
		return Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("snmpDestinationConfig",
				"sendErrorEvent"));
	}

	public void setErrorEventPublished(boolean inFlag) {
		_errorEventPublished = inFlag;
	}

	public boolean isPolicyViolationEventPublished() {
		return Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("snmpDestinationConfig",
				"sendPolicyViolationEvent"));
	}

	public void setPolicyViolationEventPublished(boolean inFlag) {
		_policyViolationEventPublished = inFlag;
	}
}
