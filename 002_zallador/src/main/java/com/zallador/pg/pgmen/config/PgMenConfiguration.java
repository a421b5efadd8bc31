/*
 * Exposes the metrics and event publisher's gateway-destination settings as typed values read from
 * the shared configuration store through BaseUtils, mostly from the gatewayDestinationConfig
 * section and a few from extended. A single shared instance comes from inst(). init copies the
 * current values into the protected fields through the setters, but every public getter reads the
 * store again on each call and parses the raw string itself. Boolean getters use
 * Boolean.parseBoolean, so a missing key or any text other than true (in any case) reads as false.
 * The plain integer getters use Integer.parseInt, which throws NumberFormatException on a missing
 * or non-numeric value.
 */
package com.zallador.pg.pgmen.config;

import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;

public class PgMenConfiguration {
	/**
	 * The single instance is created lazily, and inst() is synchronized so that concurrent first
	 * calls still create only one object. The public constructor still lets other code build
	 * separate instances.
	 */
	private static PgMenConfiguration _me = null;

	public static synchronized PgMenConfiguration inst(){
		if (_me == null){
			_me = new PgMenConfiguration();
		}
		return _me;
	}

	public PgMenConfiguration() {
	}

	/**
	 * Takes one snapshot of each setting into its field through the matching setter. The getters
	 * below read the store rather than these fields, so they reflect the configuration at call
	 * time, not at init.
	 */
	public void init() {

		setLifeCycleEventPublished(Boolean.parseBoolean(
				(String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendLifecycleEvent")));
		setErrorEventPublished(Boolean.parseBoolean(
				(String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendErrorEvent")));
		setPolicyViolationEventPublished(Boolean.parseBoolean(
				(String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendPolicyViolationEvent")));
		setPdCollectionEnabled(Boolean.parseBoolean(
				(String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendPerformanceMetrics")));

		setReportInterval(BaseUtils.getPropertyAsInteger("gatewayDestinationConfig", "metricsPublishInterval"));

		setTickInterval(BaseUtils.getPropertyAsInteger("extended", "apig_MENConfiguration_tickInterval"));


		setSchemaValidationPoolSize(BaseUtils.getPropertyAsInteger("extended", "apig_schemaValidationPoolSize"));
	}

	public void destroy() {

	}

	/**
	 * These defaults apply until init runs: 3 for the report interval here and 5 for the tick
	 * interval below. The setters' parameter names mark both as seconds.
	 */
	protected int _reportInterval = 3;

	/**
	 * Parses metricsPublishInterval again on each call, so a configuration change is seen without
	 * calling init again.
	 */
	public int getReportInterval() {
		return Integer.parseInt((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "metricsPublishInterval"));
	}

	public void setReportInterval(int interval_in_seconds) {
		this._reportInterval = interval_in_seconds;
	}

	protected int _tickInterval = 5;

	public int getTickInterval() {
		return Integer.parseInt((String) BaseUtils.getConfigurationPropertyValue("extended", "apig_MENConfiguration_tickInterval"));
	}

	public void setTickInterval(int interval_in_seconds) {
		this._tickInterval = interval_in_seconds;
	}

	/**
	 * Accepts either a bare integer, taken as minutes and converted to seconds ("2" gives 120), or
	 * a number followed by s, taken as seconds ("45s" splits on s to "45" and gives 45). A missing
	 * value, or one matching neither form such as "5m", falls back to 60 seconds.
	 */
	public int getQuotaSurvivalInterval() {
		Object configurationPropertyValue = BaseUtils.getConfigurationPropertyValue("extended", "pgmen.quotaSurvival.interval");
		if (configurationPropertyValue != null && tryParse(configurationPropertyValue)) {
			int parseInt = Integer.parseInt((String) configurationPropertyValue);
			return parseInt * 60;
		}
		if (configurationPropertyValue != null) {
			// Splitting on every s means only the text before the first s is used, so "10s" and
			// "10sec" both give 10.
			String[] s = ((String) configurationPropertyValue).split("s");
			if (CollectionUtils.neitherNullNorEmpty(s) && tryParse(s[0])) {
				return Integer.parseInt(s[0]);
			}
		}

		return 60; // minute
	}

	/**
	 * Reports whether the value's text parses as an int. Any exception, including the
	 * NumberFormatException for text like "abc" or a number too large for int, gives false instead
	 * of propagating.
	 */
	private boolean tryParse(Object integer) {
		try {
			Integer.parseInt(integer.toString());

			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * True only when pgmen.quotaSurvival.addLostIntervals holds the text true, ignoring case; an
	 * absent key or any other text gives false.
	 */
	public boolean getQuotaSurvivalAddLostIntervalsFlag() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("extended", "pgmen.quotaSurvival.addLostIntervals"));
	}


	public boolean isPdCollectionEnabled() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendPerformanceMetrics"));
	}

	public void setPdCollectionEnabled(boolean pdCollect) {
		this._pdCollectionEnabled = pdCollect;
	}

	protected boolean _pdCollectionEnabled = true;
	protected boolean _lifeCycleEventPublished = true;
	protected boolean _errorEventPublished = true;
	protected boolean _policyViolationEventPublished = true;

	public boolean isLifeCycleEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendLifecycleEvent"));
	}

	public void setLifeCycleEventPublished(boolean inFlag) {
		this._lifeCycleEventPublished = inFlag;
	}

	public boolean isErrorEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendErrorEvent"));
	}

	public void setErrorEventPublished(boolean inFlag) {
		this._errorEventPublished = inFlag;
	}

	public boolean isPolicyViolationEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendPolicyViolationEvent"));
	}

	public void setPolicyViolationEventPublished(boolean inFlag) {
		this._policyViolationEventPublished = inFlag;
	}
	

	/**
	 * This getter and each audit-log getter below read one sendAuditlog...Event key of
	 * gatewayDestinationConfig on every call, with the same false result for a missing key.
	 */
	public boolean isAuditlogPromotionManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogPromotionManagementEvent"));
	}

	public boolean isAuditlogAPIManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogAPIManagementEvent"));
	}
	
	public boolean isAuditlogPolicyManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogPolicyManagementEvent"));
	}
	
	public boolean isAuditlogAliasManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogAliasManagementEvent"));
	}
	
	public boolean isAuditlogApplicationManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogApplicationManagementEvent"));
	}
	
	public boolean isAuditlogPackageManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogPackageManagementEvent"));
	}
	
	public boolean isAuditlogPlanManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogPlanManagementEvent"));
	}
	
	public boolean isAuditlogApprovalManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogApprovalManagementEvent"));
	}
	
	public boolean isAuditlogUserManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogUserManagementEvent"));
	}
	
	public boolean isAuditlogGroupManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogGroupManagementEvent"));
	}
	
	public boolean isAuditlogAccessProfileManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogAccessProfileManagementEvent"));
	}
		
	public boolean isAuditlogRuntimeDataManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogRuntimeDataManagementEvent"));
	}
	
	public boolean isAuditlogAdministrationEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogAdministrationEvent"));
	}
	
	public boolean isAuditlogAccessControlListManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogAccessControlListManagementEvent"));
	}
	
	public boolean isAuditlogRuleManagementEventPublished() {
		return Boolean.parseBoolean((String) BaseUtils.getConfigurationPropertyValue("gatewayDestinationConfig", "sendAuditlogRuleManagementEvent"));
	}
	
	/**
	 * Holds 10 until init stores the extended apig_schemaValidationPoolSize value.
	 * getSchemaValidationPoolSize parses that key directly and throws NumberFormatException if it
	 * is absent.
	 */
	protected int _poolSize = 10;

	public int getSchemaValidationPoolSize() {
		return Integer.parseInt((String) BaseUtils.getConfigurationPropertyValue("extended", "apig_schemaValidationPoolSize"));
	}

	public void setSchemaValidationPoolSize(int size) {
		this._poolSize = size;
	}
}
