package com.zallador.pg.pgmen.policy;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;

import java.io.Serializable;

/** 
 * Implementation of an ordered pair consisting of the following:
 * <pre>
 *  IPolicyInfo impl defines the metadata collection
 *  OPTIONAL :  MetricKey name that must be collected by the policy
 * </pre>
 * 
 * @see com.zallador.pg.pgmen.util.PolicyActionKey
 */
public class PolicyAction implements Serializable
	{
	/** Logging resources to format and store/write log messages */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyAction.class, PGLoggingResources.LoggingFacility.MEN);

	/** Bundle name for error messages */
	protected final String BUNDLE_NAME = LOG_RES.bundleName();

	/** ClassLoader for error messages */
	protected final transient ClassLoader CLASS_LOADER = LOG_RES.loader();

	/**
	 * Changing this value makes previously serialized PolicyAction instances fail to deserialize.
	 */
	private static final long serialVersionUID = 2L;

	protected PolicyActionKey _incKey = null;
	/**
	 * -1 means no frequency has been set yet through setTickIntervalFrequency.
	 */
	protected int _tickIntervalFrequency = -1;
	protected MacMapHashkey _currentMacKey = null;

	/** 
	 * Constructor for key without collection key.
	 * @param inInfo policy info
	 */
	public PolicyAction(IPolicyInfo inInfo)
		{
		this(inInfo, null);
		}

	// ---- These two classes exist such that there is only one implementation as to what
	// ---- the interval cache key must resemble.  These classes are wrapping an IPolicyInfo

	/** 
	 * Constructor for a key with collection key(!).
	 * @param inInfo policy info
	 * @param inCollectionKey optional collection key name
	 */
	public PolicyAction(IPolicyInfo inInfo, String inCollectionKey)
		{
		// Runs before the key is built. A null info, or a null type, name or service name, is
		// logged and thrown. PgMenException is thrown here without a throws clause, so it is
		// unchecked.
		checkPolicyInfo(inInfo);
		_incKey = new PolicyActionKey(inInfo, inCollectionKey);
		}

	private void checkPolicyInfo(IPolicyInfo inInfo)
		{
		if(inInfo == null) {
			LOG_RES.logger().error("0200.0051");
			throw new PgMenException(BUNDLE_NAME, "0200.0051", new Object[] {}, CLASS_LOADER);
			}

		if(inInfo.getPolicyType() == null || inInfo.getName() == null || inInfo.getServiceName() == null) {
			Object[] params = new Object[] { inInfo.getName(), inInfo.getServiceDisplayName(), inInfo.getPolicyType() };
			LOG_RES.logger().error("0200.0020", params);
			throw new PgMenException(BUNDLE_NAME, "0200.0020", params, CLASS_LOADER);
			}
		}

	/** 
	 * Copy constructor for a PolicyAction.
	 * @param oldPolicy the previous PolicyAction; cannot be {@code null}
	 */
	public PolicyAction(PolicyAction oldPolicy)
		{
		if(oldPolicy == null) {
			LOG_RES.logger().error("0200.0052");
			throw new PgMenException(BUNDLE_NAME, "0200.0052", new Object[] {}, CLASS_LOADER);
			}

		// A shallow copy: the key and the current MAC key objects are shared. A later
		// bumpMACHashkey on either action replaces only that action's own _currentMacKey field.
		this._incKey = oldPolicy._incKey;
		this._currentMacKey = oldPolicy._currentMacKey;
		this._tickIntervalFrequency = oldPolicy._tickIntervalFrequency;
		}

	/** 
	 * Return the policy type.
	 * @return the policy type
	 */
	public PolicyType getPolicyType()
		{
		return _incKey.getType();
		}

	/** 
	 * Return the policy name.
	 * @return the policy name
	 */
	public String getName()
		{
		return _incKey.getName();
		}

	/** 
	 * Return the service name (i.e., name by which it sincerely was
	 * asked to call itself).
	 * @return the service name
	 */
	public String getServiceName()
		{
		return _incKey.getServiceName();
		}

	/** 
	 * Return the service "display name" (i.e., how it would
	 * prefer the world refer to it).
	 * @return the name
	 */
	public String getServiceDisplayName()
		{
		return _incKey.getServiceDisplayName();
		}

	/** 
	 * Return the service version.
	 *
	 * @return the service version
	 */
	public String getServiceVersion()
		{
		return _incKey.getServiceVersion();
		}

	/** 
	 * Return the collection key, if any, for this policy.
	 * @return the collection key, if any
	 */
	public String getCollectionKey()
		{
		return _incKey.getCollectionKey();
		}

	/** 
	 * Return the tick interval frequency for this policy.
	 * @return the interval frequency
	 */
	public int getTickIntervalFrequency()
		{
		return _tickIntervalFrequency;
		}

	/**
	 * Set the tick frequency for a policy in runtime.
	 * @param interval integer representing the number of ticks
	 */
	public void setTickIntervalFrequency(int interval) 
		{
		_tickIntervalFrequency = interval;
		}

	/** 
	 * Return the key by which acumulators and policies will be cached (source name).
	 * @return the (key) name
	 */
	public String getMacCacheKey()
		{
		// The MAC cache key is just the service name, so every action of one service shares it
		// regardless of policy name or collection key.
		return getServiceName();
		}

	/** 
	 * Return the inclusive policy.
	 * @return the key
	 */
	public PolicyActionKey getIncCacheKey()
		{
		return _incKey;
		}

	/** 
	 * Return the most recent MAC hash key.
	 * @return the most recent MAC hash key
	 */
	public MacMapHashkey getMacHashKey()
		{
		// Created lazily from the inclusive key with 0, so a fresh action always has a starting
		// key.
		if(_currentMacKey == null) {
			_currentMacKey = new MacMapHashkey(getIncCacheKey(), 0);
			}

		return _currentMacKey;
		}

	/**
	 * Create a new key for the next metric accumulator to
	 * process.
	 * @return the MAC hash key
	 */
	public MacMapHashkey bumpMACHashkey()
		{
		// On a fresh action, getMacHashKey first creates the 0 key, and the bump starts from that
		// key.
		MacMapHashkey oldKey = getMacHashKey();
		MacMapHashkey newKey = oldKey.bumpMe();
		_currentMacKey = newKey;

		return newKey;
		}

	/**
	 * Return the inclusive policy name, source, and object name string.
	 * @return the string
	 */
	@Override
	public String toString()
		{
		return _incKey.toString();
		}
	

	// tick interval value to restore values upon
	protected int _restoredTickInterval = 0;
	// designated starting tick interval number
	protected int _startTickInterval = 0;
	protected long cycleStartTime = 0;

	protected String intervalUnit = "minutes";
	protected String actualInterval = "0";

	public int getRestoredTickInterval() {
		return _restoredTickInterval;
	}

	public void setRestoredTickInterval(int _restoredTickInterval) {
		this._restoredTickInterval = _restoredTickInterval;
	}

	public int getStartTickInterval() {
		return _startTickInterval;
	}

	public void setStartTickInterval(int _startTickInterval) {
		this._startTickInterval = _startTickInterval;
	}

	public long getCycleStartTime() {
		return cycleStartTime;
	}

	public void setCycleStartTime(long cycleStartTime) {
		this.cycleStartTime = cycleStartTime;
	}

	public String getScope() {
		return _incKey.getScope();
	}

	public String getApiId() {
		return _incKey.getApiId();
	}

	public String getApiVersion() {
		return _incKey.getApiVersion();
	}

	public String getIntervalUnit() {
		return intervalUnit;
	}

	public void setIntervalUnit(String intervalUnit) {
		this.intervalUnit = intervalUnit;
	}

	public String getActualInterval() {
		return actualInterval;
	}

	public void setActualInterval(String actualInterval) {
		this.actualInterval = actualInterval;
	}
}
