package com.zallador.pg.pgmen.config;

import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.Utils;

/**
 * This is a configuration bean to hold PgMen specific attributes in PgMen
 * package. This initializes the configuration parameters needed for PgMen and
 * stores them as class attributes
 * 
 */
public class PgMenDESConfiguration {

	/**
	 * Shared instance, created lazily by inst().
	 */
	private static PgMenDESConfiguration _me = null;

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
	public static synchronized PgMenDESConfiguration inst() {
		if (_me == null)
			_me = new PgMenDESConfiguration();
		return _me;
	}

	/**
	 * Initializes the configuration parameters
	 */
	public void init() {

		// init copies the current desDestinationConfig values into the fields. None of the is/get
		// methods below read those fields; each queries the configuration again.
		setLifeCycleEventPublished(Utils.getPropertyAsBoolean(
				"desDestinationConfig",
				"sendLifecycleEvent"));
		setErrorEventPublished(Utils.getPropertyAsBoolean(
				"desDestinationConfig",
				"sendErrorEvent"));
		setPolicyViolationEventPublished(Utils.getPropertyAsBoolean(
				"desDestinationConfig",
				"sendPolicyViolationEvent"));
		setPdCollectionEnabled(Utils.getPropertyAsBoolean(
				"desDestinationConfig",
				"sendPerformanceMetrics"));
		setReportInterval(Utils.getPropertyAsInteger(
				"desDestinationConfig",
				"metricsPublishInterval"));
		// The tick interval is read from the "extended" group, not from desDestinationConfig, so
		// it is the same value the CS and JDBC configurations see.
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
						"desDestinationConfig",
						"metricsPublishInterval"));

	}

	/**
	 * @param interval
	 *            the _reportInterval to set
	 */
	public void setReportInterval(int interval) {
		// getReportInterval parses metricsPublishInterval on each call instead of returning this
		// field. A missing or non-numeric value throws NumberFormatException, and a value that is
		// not a String throws ClassCastException.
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
		// getTickInterval likewise parses the configured value on every call rather than returning
		// this field.
		_tickInterval = interval;
	}

	/**
	 * @return whether performance data collection is enabled in the configuration
	 */
	public boolean isPdCollectionEnabled() {

		// get the updated values from the config file.
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendPerformanceMetrics"));
	}

	/**
	 * @param pdCollect
	 *            the _pdCollectionEnabled to set
	 */
	public void setPdCollectionEnabled(boolean pdCollect) {
		// isPdCollectionEnabled relies on Boolean.parseBoolean, so an absent key or any text other
		// than "true" (ignoring case) reads as false, while this field defaults to true.
		_pdCollectionEnabled = pdCollect;
	}

	/**
	 * Should the LifeCycleEvent be published
	 */
	public boolean isLifeCycleEventPublished() {

		// get the updated values from the config file.
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendLifecycleEvent"));
	}

	/**
	 * Set LifeCycleEvent Published flag
	 * @param inFlag
	 */
	public void setLifeCycleEventPublished(boolean inFlag) {
		// A change to these flags in the configuration is visible on the next getter call without
		// rerunning init.
		_lifeCycleEventPublished = inFlag;
	}

	/**
	 * Should the ErrorEvent be published
	 */
	public boolean isErrorEventPublished() {

		// get the updated values from the config file.
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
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
						"desDestinationConfig",
						"sendPolicyViolationEvent"));
	}

	/**
	 * Set PolicyViolationEvent Published flag
	 * @param inFlag
	 */
	public void setPolicyViolationEventPublished(boolean inFlag) {
		_policyViolationEventPublished = inFlag;
	}
	
	/**
	 * The audit-log flags have no backing field. Each reads desDestinationConfig on every call,
	 * and an absent key or any value other than "true" reads as false.
	 */
	public boolean isAuditlogPromotionManagementEventPublished() {	
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogPromotionManagementEvent"));
	}
	
	public boolean isAuditlogAPIManagementEventPublished() {	
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogAPIManagementEvent"));
	}
	
	public boolean isAuditlogPolicyManagementEventPublished() {	
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogPolicyManagementEvent"));
	}
	
	public boolean isAuditlogAliasManagementEventPublished() {	
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogAliasManagementEvent"));
	}
	
	public boolean isAuditlogApplicationManagementEventPublished() {	
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogApplicationManagementEvent"));
	}
	
	public boolean isAuditlogPackageManagementEventPublished() {	
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogPackageManagementEvent"));
	}
	
	public boolean isAuditlogPlanManagementEventPublished() {	
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogPlanManagementEvent"));
	}
	
	public boolean isAuditlogApprovalManagementEventPublished() {	
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogApprovalManagementEvent"));
	}
	
	public boolean isAuditlogUserManagementEventPublished() {	
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogUserManagementEvent"));
	}
	
	public boolean isAuditlogGroupManagementEventPublished() {	
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogGroupManagementEvent"));
	}
	
	public boolean isAuditlogAccessProfileManagementEventPublished() {	
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogAccessProfileManagementEvent"));
	}
	
	public boolean isAuditlogRuntimeDataManagementEventPublished() {	
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogRuntimeDataManagementEvent"));
	}
	
	public boolean isAuditlogAdministrationEventPublished() {	
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogAdministrationEvent"));
	}
	
	/**
	 * This flag reads through BaseUtils.getConfigurationPropertyValue rather than Utils. The group
	 * and the key pattern match the other audit flags.
	 */
	public boolean isAuditlogAccessControlListManagementEventPublished() {	
		return Boolean
				.parseBoolean((String) BaseUtils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogAccessControlListManagementEvent"));
	}
	
	/**
	 * Same rule as the other audit flags: a missing sendAuditlogRuleManagementEvent reads as
	 * false.
	 */
	public boolean isAuditlogRuleManagementEventPublished() {	
		return Boolean
				.parseBoolean((String) Utils.getConfigurationPropertyValue(
						"desDestinationConfig",
						"sendAuditlogRuleManagementEvent"));
	}
}
