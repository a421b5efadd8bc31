package com.zallador.pg.pgmen.config;

import com.zallador.pg.utils.Utils;

/**
 * This is a configuration bean to hold PgMen specific attributes in PgMen
 * package. This initializes the configuration parameters needed for PgMen and
 * stores them as class attributes
 * 
 */
public class PgMenCSConfiguration {

	/**
	 * Shared instance, created lazily by inst().
	 */
	private static PgMenCSConfiguration _me = null;

	/**
	 * interval at which the accumulators are published
	 */
	protected int _reportInterval = 3;
	/**
	 * whether performance data should be collected and published
	 */
	protected boolean _pdCollectionEnabled = true;
	/**
	 * Flag to indicate whether to send LifeCycle event
	 */
	protected boolean _lifeCycleEventPublished = true;
	/**
	 * Flag to indicate whether to send Error event
	 */
	protected boolean _errorEventPublished = true;

	/**
	 * Flag to indicate whether to send Policy Violation event
	 */
	protected boolean _policyViolationEventPublished = true;

	/**
	 * interval between two consecutive ticks
	 */
	protected int _tickInterval = 5;

	/**
	 * Synchronized so that concurrent first calls still produce exactly one instance.
	 */
	public static synchronized PgMenCSConfiguration inst() {
		if (_me == null)
			_me = new PgMenCSConfiguration();
		return _me;
	}

	/**
	 * Initializes the configuration parameters
	 */
	public void init() {

		// init copies the current property values into the fields. The is/get methods below never
		// read those fields; they query the configuration again on every call.
		setLifeCycleEventPublished(Utils.getPropertyAsBoolean(
				"centraSiteDestinationEventsConfig",
				"sendLifecycleEvent"));
		setErrorEventPublished(Utils.getPropertyAsBoolean(
				"centraSiteDestinationEventsConfig",
				"sendErrorEvent"));
		setPolicyViolationEventPublished(Utils.getPropertyAsBoolean(
				"centraSiteDestinationEventsConfig",
				"sendPolicyViolationEvent"));
		setPdCollectionEnabled(Utils.getPropertyAsBoolean(
				"centraSiteDestinationEventsConfig",
				"sendPerformanceMetrics"));
		setReportInterval(Utils.getPropertyAsInteger(
				"centraSiteDestinationEventsConfig",
				"metricsPublishInterval"));
		// The tick interval comes from the "extended" group, which the DES and JDBC configurations
		// also read, not from centraSiteDestinationEventsConfig.
		setTickInterval(Utils.getPropertyAsInteger(
				"extended",
				"apig_MENConfiguration_tickInterval"));
	}

	/**
	 * destroy
	 */
	public void destroy() {

	}

	/**
	 * @return the report interval from the configuration
	 */
	public int getReportInterval() {

		// get the updated values from the config file.
		return Integer.parseInt((String) Utils
				.getConfigurationPropertyValue(
						"centraSiteDestinationEventsConfig",
						"metricsPublishInterval"));

	}

	/**
	 * @param interval
	 *            the _reportInterval to set
	 */
	public void setReportInterval(int interval) {
		// getReportInterval does not return this field. It parses metricsPublishInterval on each
		// call, so a missing or non-numeric value throws NumberFormatException there.
		_reportInterval = interval;
	}

	/**
	 * @return the tick interval from the configuration
	 */
	public int getTickInterval() {

		// get the updated values from the config file; an unset or non-numeric value gives 5.
		try {
			return Integer.parseInt((String) Utils
					.getConfigurationPropertyValue(
							"extended",
							"apig_MENConfiguration_tickInterval"));
		} catch (NumberFormatException e) {
			return 5;
		}

	}

	/**
	 * @param interval
	 *            the _tickInterval to set
	 */
	public void setTickInterval(int interval) {
		// getTickInterval also ignores this field and parses the configured value on each call. A
		// value that is not a String fails the cast.
		_tickInterval = interval;
	}

	/**
	 * @return whether performance data collection is enabled in the configuration
	 */
	public boolean isPdCollectionEnabled() {

		// get the updated values from the config file.
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"centraSiteDestinationEventsConfig",
						"sendPerformanceMetrics"));
	}

	/**
	 * @param pdCollect
	 *            the _pdCollectionEnabled to set
	 */
	public void setPdCollectionEnabled(boolean pdCollect) {
		// isPdCollectionEnabled uses Boolean.parseBoolean, so a missing value, or anything other
		// than "true" in any case, reads as false even though this field defaults to true.
		_pdCollectionEnabled = pdCollect;
	}

	/**
	 * Should the LifeCycleEvent be published
	 */
	public boolean isLifeCycleEventPublished() {

		// get the updated values from the config file.
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"centraSiteDestinationEventsConfig",
						"sendLifecycleEvent"));
	}

	/**
	 * Set LifeCycleEvent Published flag
	 * @param inFlag
	 */
	public void setLifeCycleEventPublished(boolean inFlag) {
		// The event flag getters ignore this field and its siblings. A change in the configuration
		// takes effect on the next call without calling init again.
		_lifeCycleEventPublished = inFlag;
	}

	/**
	 * Should the ErrorEvent be published
	 */
	public boolean isErrorEventPublished() {

		// get the updated values from the config file.
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"centraSiteDestinationEventsConfig",
						"sendErrorEvent"));
	}

	/**
	 * Set ErrorEvent Published flag
	 * @param inFlag
	 */
	public void setErrorEventPublished(boolean inFlag) {
		_errorEventPublished = inFlag;
	}

	/**
	 * Should the PolicyViolationEvent be published
	 */
	public boolean isPolicyViolationEventPublished() {

		// get the updated values from the config file.
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"centraSiteDestinationEventsConfig",
						"sendPolicyViolationEvent"));
	}

	/**
	 * Set PolicyViolationEvent Published flag
	 * @param inFlag
	 */
	public void setPolicyViolationEventPublished(boolean inFlag) {
		_policyViolationEventPublished = inFlag;
	}
}
