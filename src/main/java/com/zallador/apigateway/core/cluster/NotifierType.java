/*
 * Gives each notifier constant a string key. toString returns that key, and fromString maps the
 * key back to its constant, ignoring case. The keys do not match the constant names and do not
 * follow one naming style, so the key, not name(), is what links a string to a constant.
 */
package com.zallador.apigateway.core.cluster;

/**
 * Book keeping for notifier types in one place.
 */
public enum NotifierType {

	API_MANAGER("apiManager"),
	
	APPLICATION_MANAGER("applicationManager"),
	
	POLICY_MANAGER("policyManager"),
	
	POLICY_ACTION_MANAGER("policyActionManager"),
	
	PACKAGE_MANAGER("packageManager"),
	
	PLAN_MANAGER("planManager"),
	
	CONFIGURATION_MANAGER("configurationManager"),
	
	PORTALGATEWAY("portalGatewayManager"),
	
	CREDENTIAL_MANAGER("credentialManager"),
	
	ALIAS_MANAGER("aliasManager"),
	
	ASSERTION_MANAGER("assertionManager"),
	
	PORT_MANAGER("portManager"),
	
	USER_MANAGER("userManager"),

	GROUP_MANAGER("groupManager"),
	
	KERBEROSSETTINGS_MANAGER("kerberossettingsmanager"),

	ACCESSPROFILE_MANAGER("accessProfileManager"),
	
	STAGE_MANAGER("stageManager"),
	
	SEARCH_QUERY_MANAGER("searchQueryManager"),
	
	PROMOTION_MANAGER("promotionManager"),
	
	PROMOTION_SET_MANAGER("promotionSetManager"),
	
	ROLLBACK_MANAGER("rollbackManager"),
	
	PROXY_BYPASS_MANAGER("proxyBypassManager"),
	
	OUTBOUNDPROXYSETTINGS_MANAGER("outboundProxySettingsManager"),
	
	URL_ALIASES_MANAGER("urlAliasesManager"),
	
	KEY_STORE_MANAGER("keyStoreManager"),
	
	TRUSTSTORE_MANAGER("trustStoreManager"),
	
	PASSMAN_MANAGER("passmanManager"),
	
	IS_PACKAGES_MANAGER("isPackagesManager"),
	
	API_DOCUEMNT("apiDocumentManager"),
	
	QUOTA_ACCUMULATOR_MANAGER("quotaAccumulatorManager"),
	
	REGISTERED_APPLICATION_MANAGER("registeredApplicationManager"),
	
	PUBLISH_INFO_MANAGER("publishInfoManager"),
	
	TEST("test"), 
	
	STRATEGY_MANAGER("strategyManager"),
	
	SOLUTION_MANAGER("solutionManager"),
	
	OAUTH2SCOPE_MANAGER("oauth2ScopeManager"),
	
	GATEWAY_SCOPE_MANAGER("gatewayScopeManager"),
	
	JNDI_SETTINGS_MANAGER("jndiSettingsManager"),
	
	JMS_SETTINGS_MANAGER("jmsSettingsManager"), 
	
	JMS_TRIGGER_MANAGER("jmsTriggerManager"), 
	
	JMS_WEBSERVICE_ENDPOINT("jmsWebserviceEndpointManager"), 
	
	MICRO_GATEWAY_MANAGER("microGatewayManager"),
	
	TRACE_SPAN_MANAGER("traceSpanManager"),
	
	MEDIATOR_TRACE_SPAN_MANAGER("mediatorTraceSpanManager"),
	
	SERVER_LOG_TRACE_SPAN_MANAGER("serverLogTraceSpanManager"),
	
	REQUEST_RESPONSE_TRACE_SPAN_MANAGER("requestResponseTraceSpanManager"),
	
	ACCESS_CONTROL_LIST_MANAGER("access_control_list_manager"),
	
	WEBHOOK_MANAGER("webhookManager"),
	
	MIGRATION_MANAGER("migrationResourceHandler"),
	
	RULE_MANAGER("ruleManager"),
	
	ES_DATASTORE_HANDLER("esDataMigrationHandler"),
	
	DATASPACE_MANAGER("dataspaceManager"),
	
	DASHBOARD_MANAGER("dashboardManager"),
	
	LOGGER_SETTINGS_MANAGER("loggerSettingsManager"),
	
	SUBSCRIPTION_MANAGER("subscriptionManager"),
	
	CLUSTER_PERSISTENCE_MANAGER("clusterPersistenceManager"),
	
	RUN_INITIALIZER_TASK("runInitializerTask"),
	
	SET_QUIESCE_MODE_TASK("setQuiesceModeTask"),
	
	QUOTA_ACC_PREPROCESSOR_TASK("quotaAccPreprocessorTask"),
	
	QUOTA_ACC_POSTPROCESSOR_TASK("quotaAccPostprocessorTask");

	/**
	 * The key returned by toString and matched by fromString. It can differ from the constant
	 * name, for example MIGRATION_MANAGER holds "migrationResourceHandler".
	 */
	private final String type;

	private NotifierType(String name) {
		type = name;
	}

	@Override
	public String toString() {
		return type;
	}

	/**
	 * Scans values() in declaration order and returns the first constant whose key equals text,
	 * ignoring case. For example "PORTMANAGER" and "portmanager" both return PORT_MANAGER, and
	 * "kerberosSettingsManager" matches "kerberossettingsmanager". A null text never matches
	 * because equalsIgnoreCase returns false for null.
	 */
	public static NotifierType fromString(String text) {
		for (NotifierType t : NotifierType.values()) {
			if (t.type.equalsIgnoreCase(text)) {
				return t;
			}
		}
		// Reached for unknown or null text, and the message includes the text that was passed in.
		throw new IllegalArgumentException("No NotifierType enum constant for '" + text + "' found");
	}
}
