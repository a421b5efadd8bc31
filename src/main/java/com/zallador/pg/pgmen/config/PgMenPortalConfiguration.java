/*
 * Holds the API portal destination settings, read from the apiPortalDestinationConfig property
 * group except the tick interval, which comes from the extended group. One shared instance comes
 * from inst(), and init() copies the current property values into the protected fields through the
 * setters. Each is/get method looks its property up again through Utils on every call instead of
 * reading those fields, and casts it to String, so a non-String value throws ClassCastException.
 */
package com.zallador.pg.pgmen.config;

import com.zallador.pg.utils.Utils;

public class PgMenPortalConfiguration {

	private static PgMenPortalConfiguration _me = null;

	/**
	 * These defaults (3 and 5) live in the fields; no getter returns the fields, but
	 * getReportInterval gives 3 and getTickInterval 5 for an unset or non-numeric property.
	 */
	protected int _reportInterval = 3;
	protected boolean _pdCollectionEnabled = true;

	protected boolean _lifeCycleEventPublished = true;
	protected boolean _errorEventPublished = true;
	protected boolean _policyViolationEventPublished = true;

	protected int _tickInterval = 5;

	/**
	 * Lazily creates the shared instance on the first call. The method is synchronized so that two
	 * first calls at once cannot build two instances, at the cost of taking a lock on every call.
	 * It does not call init().
	 */
	public static synchronized PgMenPortalConfiguration inst() {
		if (null == _me) {
			_me = new PgMenPortalConfiguration();
		}
		return _me;
	}

	/**
	 * Must be called after inst() to fill the fields. How a missing or malformed property converts
	 * to boolean or int is decided by the typed readers in Utils, not here.
	 */
	public void init() {
		setLifeCycleEventPublished(Utils.getPropertyAsBoolean("apiPortalDestinationConfig",
				"sendLifecycleEvent"));
		setErrorEventPublished(Utils.getPropertyAsBoolean("apiPortalDestinationConfig",
				"sendErrorEvent"));
		setPolicyViolationEventPublished(Utils.getPropertyAsBoolean("apiPortalDestinationConfig",
				"sendPolicyViolationEvent"));

		setPdCollectionEnabled(Utils.getPropertyAsBoolean("apiPortalDestinationConfig",
				"sendPerformanceMetrics"));
		setReportInterval(Utils.getPropertyAsInteger("apiPortalDestinationConfig",
				"metricsPublishInterval"));

		setTickInterval(Utils.getPropertyAsInteger("extended",
				"apig_MENConfiguration_tickInterval"));
	}

	/**
	 * Does nothing; the class holds nothing to release.
	 */
	public void destroy() {
	}

	/**
	 * A property that is null or not numeric gives the default interval of 3; a non-String value
	 * fails the cast with ClassCastException.
	 */
	public int getReportInterval() {
		try {
			return Integer.parseInt((String) Utils.getConfigurationPropertyValue("apiPortalDestinationConfig",
					"metricsPublishInterval"));
		} catch (NumberFormatException e) {
			return 3;
		}
	}

	public void setReportInterval(int interval) {
		_reportInterval = interval;
	}

	/**
	 * A property that is null or not numeric gives the default interval of 5.
	 */
	public int getTickInterval() {
		try {
			// For example "10" gives 10, while "ten" or " 10" (with a space) gives 5. "-1" is
			// returned as -1, because no range is checked.
			return Integer.parseInt((String) Utils.getConfigurationPropertyValue("extended",
					"apig_MENConfiguration_tickInterval"));
		} catch (NumberFormatException e) {
			return 5;
		}
	}

	public void setTickInterval(int interval) {
		_tickInterval = interval;
	}

	public boolean isPdCollectionEnabled() {
		// An absent property gives false here, not the true that the field starts with. "TRUE"
		// gives true and "yes" gives false, since Boolean.parseBoolean accepts only "true" in any
		// case.
		return Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("apiPortalDestinationConfig",
				"sendPerformanceMetrics"));
	}

	public void setPdCollectionEnabled(boolean pdCollect) {
		_pdCollectionEnabled = pdCollect;
	}

	public boolean isLifeCycleEventPublished() {
		return Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("apiPortalDestinationConfig",
				"sendLifecycleEvent"));
	}

	public void setLifeCycleEventPublished(boolean inFlag) {
		_lifeCycleEventPublished = inFlag;
	}

	public boolean isErrorEventPublished() {
		return Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("apiPortalDestinationConfig",
				"sendErrorEvent"));
	}

	public void setErrorEventPublished(boolean inFlag) {
		_errorEventPublished = inFlag;
	}

	public boolean isPolicyViolationEventPublished() {
		return Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("apiPortalDestinationConfig",
				"sendPolicyViolationEvent"));
	}

	public void setPolicyViolationEventPublished(boolean inFlag) {
		_policyViolationEventPublished = inFlag;
	}

}
