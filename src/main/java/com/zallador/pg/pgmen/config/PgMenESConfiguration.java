/*
 * Exposes the Elasticsearch destination's publishing settings from the
 * elasticsearchDestinationConfig section of the configuration store, read through BaseUtils, plus
 * the tick interval from the extended section. One shared instance comes from the synchronized
 * inst(). init stores each setting in a protected field through its setter, using
 * BaseUtils.getPropertyAsBoolean and getPropertyAsInteger, while each public getter reads and
 * parses the raw value itself on every call. A getter therefore reflects the store at call time. A
 * missing or non-true boolean value reads as false through Boolean.parseBoolean, and a missing
 * integer makes Integer.parseInt throw NumberFormatException.
 */
package com.zallador.pg.pgmen.config;

import com.zallador.pg.utils.BaseUtils;

public class PgMenESConfiguration {
	/**
	 * The shared instance is created lazily, and synchronization on inst() keeps concurrent first
	 * calls from creating two.
	 */
	private static PgMenESConfiguration _me = null;

	public static synchronized PgMenESConfiguration inst() {
		if (_me == null) {
			_me = new PgMenESConfiguration();
		}
		return _me;
	}

	public PgMenESConfiguration() {
	}

	/**
	 * Copies the settings into the fields in one pass. Unlike the getters, it goes through the
	 * getPropertyAs helpers of BaseUtils, so its handling of missing keys is whatever those
	 * helpers do.
	 */
	public void init() {
		setLifeCycleEventPublished(BaseUtils.getPropertyAsBoolean("elasticsearchDestinationConfig", "sendLifecycleEvent"));
		setErrorEventPublished(BaseUtils.getPropertyAsBoolean("elasticsearchDestinationConfig", "sendErrorEvent"));
		setPolicyViolationEventPublished(BaseUtils.getPropertyAsBoolean("elasticsearchDestinationConfig", "sendPolicyViolationEvent"));
		setPdCollectionEnabled(BaseUtils.getPropertyAsBoolean("elasticsearchDestinationConfig", "sendPerformanceMetrics"));

		setReportInterval(BaseUtils.getPropertyAsInteger("elasticsearchDestinationConfig", "metricsPublishInterval"));

		setTickInterval(BaseUtils.getPropertyAsInteger("extended", "apig_MENConfiguration_tickInterval"));
	}

	public void destroy() {

	}

	/**
	 * Holds 3 (seconds, per the setter's parameter name) until init replaces it. getReportInterval
	 * reads the metricsPublishInterval key instead of this field.
	 */
	protected int _reportInterval = 3;

	public int getReportInterval() {
		return Integer.parseInt((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "metricsPublishInterval"));
	}

	public void setReportInterval(int interval_in_seconds) {
		this._reportInterval = interval_in_seconds;
	}

	/**
	 * Holds 5 until init stores the extended apig_MENConfiguration_tickInterval value, the same
	 * key that PgMenConfiguration reads.
	 */
	protected int _tickInterval = 5;

	public int getTickInterval() {
		return Integer.parseInt((String) BaseUtils.getConfigurationPropertyValue("extended", "apig_MENConfiguration_tickInterval"));
	}

	public void setTickInterval(int interval_in_seconds) {
		this._tickInterval = interval_in_seconds;
	}

	/**
	 * True only when sendPerformanceMetrics holds the text true, ignoring case.
	 */
	public boolean isPdCollectionEnabled() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendPerformanceMetrics"));
	}

	public void setPdCollectionEnabled(boolean pdCollect) {
		this._pdCollectionEnabled = pdCollect;
	}

	/**
	 * These flags default to true until init overwrites them with the configured values.
	 */
	protected boolean _pdCollectionEnabled = true;
	protected boolean _lifeCycleEventPublished = true;
	protected boolean _errorEventPublished = true;
	protected boolean _policyViolationEventPublished = true;

	/**
	 * The lifecycle, error and policy-violation getters each read their send...Event key on every
	 * call rather than the matching field.
	 */
	public boolean isLifeCycleEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendLifecycleEvent"));
	}

	public void setLifeCycleEventPublished(boolean inFlag) {
		this._lifeCycleEventPublished = inFlag;
	}

	public boolean isErrorEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendErrorEvent"));
	}

	public void setErrorEventPublished(boolean inFlag) {
		this._errorEventPublished = inFlag;
	}

	public boolean isPolicyViolationEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendPolicyViolationEvent"));
	}

	public void setPolicyViolationEventPublished(boolean inFlag) {
		this._policyViolationEventPublished = inFlag;
	}
	
	/**
	 * This getter and each audit-log getter below check one sendAuditlog...Event key in
	 * elasticsearchDestinationConfig. They use the same key names that PgMenConfiguration reads
	 * from gatewayDestinationConfig.
	 */
	public boolean isAuditlogPromotionManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogPromotionManagementEvent"));
	}

	public boolean isAuditlogAPIManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogAPIManagementEvent"));
	}
	
	public boolean isAuditlogPolicyManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogPolicyManagementEvent"));
	}
	
	public boolean isAuditlogAliasManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogAliasManagementEvent"));
	}
	
	public boolean isAuditlogApplicationManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogApplicationManagementEvent"));
	}
	
	public boolean isAuditlogPackageManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogPackageManagementEvent"));
	}
	
	public boolean isAuditlogPlanManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogPlanManagementEvent"));
	}
	
	public boolean isAuditlogApprovalManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogApprovalManagementEvent"));
	}
	
	public boolean isAuditlogUserManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogUserManagementEvent"));
	}
	
	public boolean isAuditlogGroupManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogGroupManagementEvent"));
	}
	
	public boolean isAuditlogAccessProfileManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogAccessProfileManagementEvent"));
	}
		
	public boolean isAuditlogRuntimeDataManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogRuntimeDataManagementEvent"));
	}
	
	public boolean isAuditlogAdministrationEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogAdministrationEvent"));
	}
	
	public boolean isAuditlogAccessControlListManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogAccessControlListManagementEvent"));
	}
	
	public boolean isAuditlogRuleManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("elasticsearchDestinationConfig", "sendAuditlogRuleManagementEvent"));
	}

}
