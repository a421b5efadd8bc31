package com.zallador.apigateway.core.cluster;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The cluster notify message.
 * @see NotifierType
 */
public class NotifyData implements Serializable {

	private static final long serialVersionUID = -5238458414805725147L;

	/**
	 * These flag keys are private and only tested for presence through isProperty.
	 */
	private static final String SERVICE_DEPLOYMENT = "service_deployment";

	private static final String SERVICE_UNDEPLOYMENT = "service_undeployment";

	private static final String PACKAGE_DEPLOYMENT = "package_deployment";

	private static final String PACKAGE_UPDATE = "package_update";

	private static final String PACKAGE_UNDEPLOYMENT = "package_undeployment";

	private static final String EG_MOVE_POLICY = "eg_move_policy";

	private static final String EG_RULE_POLICY = "eg_rule_policy";

	/**
	 * Public keys let callers read these entries through getProperty or getData.
	 */
	public static final String PACKAGE_OLD_PACKAGE = "package.oldPackage";

	public static final String PACKAGE_NEW_PACKAGE = "package.newPackage";

	public static final String POLICY_ACTION_OLD_POLICY_ACTION = "policyAction.oldPolicyAction";

	public static final String POLICY_OLD_POLICY = "policy.oldPolicy";

	/* The type of notifier */
	private NotifierType type;

	/* The id related to that notifier */
	private String id;

	/* The cluster id of the initiating instance */
	private String initiatingClusterId = "";

	/* The cluster id of the current instance */
	private String currentClusterId = "";

	/* The time of entry creation. */
	private long timestampMs;

	/* Arbitrary properties */
	private HashMap<String, Object> properties = new HashMap<>();

	/* Backup copy of an Application object */
	private Serializable oldApplication = null;
	
	/* Backup copy of an Application/ Policy object */
	private Serializable oldObject = null;

	/**
	 * The logger is static, so it is never part of the serialized form.
	 */
	private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(NotifyData.class, ILoggerProvider.LoggingFacility.MEN_INTERVAL_MGR);
	private static final PGLogger logger = LOG_RES.logger();

	/**
	 *
	 * @param type
	 *            the type of notifier
	 * @param id
	 *            the associated id
	 */
	public NotifyData(NotifierType type, String id) {
		this.type = type;
		this.id = id;
		// Set only here, so the creation time is kept across serialization.
		this.timestampMs = System.currentTimeMillis();
		log("NotifyData() type " + type + ", id " + id + ". @" + this.timestampMs + "ms");
	}

	public String getType() {
		return type.toString();
	}

	public void setType(NotifierType type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getInitiatingClusterId() {
		return initiatingClusterId;
	}

	public void setInititiatingClusterId(String initiatingClusterId) {
		// Null becomes "", so isInitiatingInstance can compare without null checks.
		this.initiatingClusterId = initiatingClusterId == null ? "" : initiatingClusterId;
	}

	public String getCurrentClusterId() {
		// Every read is traced, including the one made by toString.
		log("getCurrentClusterId() " + currentClusterId);
		return currentClusterId;
	}

	public void setCurrentClusterId(String currentClusterId) {
		log("setCurrentClusterId() " + currentClusterId);
		this.currentClusterId = currentClusterId == null ? "" : currentClusterId;
	}

	public long getTimestampMs() {
		return timestampMs;
	}

	public boolean isInitiatingInstance() {
		// An unset current id ("") counts as initiating. Otherwise the ids must match: initiating
		// "a" and current "b" gives false.
		boolean isInitiatingInstance = currentClusterId.isEmpty() || initiatingClusterId.equals(currentClusterId);
		
		log("isInitiatingInstance() " + isInitiatingInstance);
		return isInitiatingInstance;
	}
	public void setEGMovePolicy(Boolean bool) {
		setProperty(EG_MOVE_POLICY, bool);
	}

	/**
	 * Returns null, not false, when never set, because setProperty drops null values; unboxing
	 * callers must allow for that.
	 */
	public Boolean isEGMovePolicy() {
		return (Boolean) getProperty(EG_MOVE_POLICY);
	}

	public void setEGRulePolicy(Boolean bool) {
		setProperty(EG_RULE_POLICY, bool);
	}

	public Boolean isEGRule() {
		return (Boolean) getProperty(EG_RULE_POLICY);
	}

	/**
	 * Flags are stored as Boolean.TRUE and read by key presence alone, so they can be set but
	 * never cleared.
	 */
	public void setServiceDeployment() {
		setProperty(SERVICE_DEPLOYMENT, Boolean.TRUE);
	}

	public boolean isServiceDeployment() {
		return isProperty(SERVICE_DEPLOYMENT);
	}

	public void setServiceUndeployment() {
		setProperty(SERVICE_UNDEPLOYMENT, Boolean.TRUE);
	}

	public boolean isServiceUndeployment() {
		return isProperty(SERVICE_UNDEPLOYMENT);
	}

	/**
	 * A null policy is ignored, so an earlier old policy stays in place.
	 */
	public void setOldPolicy(Policy oldPolicy) {
		setProperty(POLICY_OLD_POLICY, oldPolicy);
	}

	public Policy getOldPolicy() {
		return (Policy) getProperty(POLICY_OLD_POLICY);
	}

	public void setOldPolicyAction(PolicyAction oldPolicyAction) {
		setProperty(POLICY_ACTION_OLD_POLICY_ACTION, oldPolicyAction);
	}

	public PolicyAction getOldPolicyAction() {
		return (PolicyAction) getProperty(POLICY_ACTION_OLD_POLICY_ACTION);
	}

	public void setPackageUpdate() {
		setProperty(PACKAGE_UPDATE, Boolean.TRUE);
	}

	public boolean isPackageUpdate() {
		return isProperty(PACKAGE_UPDATE);
	}

	public void setOldPackage(com.zallador.apigateway.packages.Package oldPackage) {
		setProperty(PACKAGE_OLD_PACKAGE, oldPackage);
	}

	public com.zallador.apigateway.packages.Package getOldPackage() {
		return (com.zallador.apigateway.packages.Package) getProperty(PACKAGE_OLD_PACKAGE);
	}

	public void setNewPackage(com.zallador.apigateway.packages.Package newPackage) {
		setProperty(PACKAGE_NEW_PACKAGE, newPackage);
	}

	public com.zallador.apigateway.packages.Package getNewPackage() {
		return (com.zallador.apigateway.packages.Package) getProperty(PACKAGE_NEW_PACKAGE);
	}

	public void setPackageDeployment() {
		setProperty(PACKAGE_DEPLOYMENT, Boolean.TRUE);
	}

	public boolean isPackageDeployment() {
		return isProperty(PACKAGE_DEPLOYMENT);
	}

	public void setPackageUndeployment() {
		setProperty(PACKAGE_UNDEPLOYMENT, Boolean.TRUE);
	}

	public boolean isPackageUndeployment() {
		return isProperty(PACKAGE_UNDEPLOYMENT);
	}

	/**
	 * Stores the given old Application.
	 *
	 * @param app
	 *            the old Application
	 */
	public void setOldApplication(Serializable app) {
		// Kept outside the properties, so it is absent from getData, isEmpty and toString.
		oldApplication = app;
	}

	/**
	 * Get the old Application
	 *
	 * @return the copy of the old Application
	 */
	public Serializable getOldApplication() {
		return oldApplication;
	}

	/**
	 * Set the property to the given key. Null keys or values are ignored.
	 *
	 * @param key
	 *            the key
	 * @param value
	 *            the property, it must be serializable
	 */
	public void setProperty(String key, Object value) {
		// Null keys or values are silently dropped, so no entry can be removed or nulled through
		// this method.
		if (key != null && value != null) {
			properties.put(key, value);
			log("setProperty() " + key + ", @" + size());
		}
	}

	/**
	 * Maps a null key to "", so a lookup with null finds whatever was stored under the "" key.
	 */
	private static String nonNullKey(String key) {
		return key == null ? "" : key;
	}

	/**
	 * Get the property associated by the key
	 *
	 * @param key
	 *            the key to retrieve the information from
	 * @return the property
	 */
	public Object getProperty(String key) {
		Object value = properties.get(nonNullKey(key));
		log("getProperty(" + key + ") = " + value);
		return value;
	}
	
	/**
	 * Checks if the property exists for the given key.
	 * @param key
	 *            the key
	 * @return true if the property exists. False otherwise.
	 */
	public boolean isProperty(String key) {
		boolean result = properties.containsKey(nonNullKey(key));
		log("isProperty() " + key + ": " + result + "?");
		return result;
	}

	public boolean isEmpty() {
		return properties.isEmpty();
	}

	private int size() {
		return properties.size();
	}

	/**
	 * Returns the data as map.
	 * 
	 * @return a copy of the properties, or an empty map if there are none
	 */
	public Map<String, Object> getData() {
		// The empty case returns an immutable map, and writes to it throw
		// UnsupportedOperationException. Otherwise a shallow copy is returned: map changes don't
		// reach this object, but the values are shared.
		if (isEmpty()) {
			return Collections.emptyMap();
		}
		return new HashMap<>(properties);
	}

	@Override
	public String toString() {
		// Calls isInitiatingInstance, so each toString also writes trace entries.
		return "type=" + type + ", id=" + id + ", isInitiatingInstance=" + isInitiatingInstance() + ", created=" + timestampMs
		        + "ms. data: " + properties;
	}

	/**
	 * Stores the given old object, e.g. an Application or {@link Policy}.
	 *
	 * @param obj
	 *            the old Object
	 */
	public void setOldObject(Serializable obj) {
		// Like oldApplication, this is held apart from the properties map.
		oldObject = obj;
	}

	/**
	 * Get the old object
	 *
	 * @return the copy of the old object
	 */
	public Serializable getOldObject() {
		return oldObject;
	}
	
	private void log(String txt) {
		logger.traceString("NotifyData." + txt);
	}
}
