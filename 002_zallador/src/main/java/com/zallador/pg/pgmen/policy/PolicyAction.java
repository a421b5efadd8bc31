/*
 * Holds the runtime state of one policy in one scope, which the interval processing uses. The
 * first constructor builds a key from the policy info and scope and copies the info's interval
 * settings. The name, type, service, version and API id getters all read from that key. Tick
 * interval fields and the cycle start time are plain state set from outside. A MAC hash key is
 * created on first use and replaced each time it is bumped.
 */
package com.zallador.pg.pgmen.policy;

import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;

import java.io.Serializable;

public class PolicyAction implements Serializable {

	private static final long serialVersionUID = 2L;
	
	/**
	 * Identity of the action. The copy constructor assigns the same object, so a copy and its
	 * source share one key instance.
	 */
	protected PolicyActionKey _incKey = null;
	private PolicyScope policyScope = null;
	/**
	 * Stays -1 until setTickIntervalFrequency is called. The copy constructor carries over the
	 * current value.
	 */
	protected int _tickIntervalFrequency = -1;
	protected MacMapHashkey _currentMacKey = null;

	// tick interval value to restore values upon
	protected int _restoredTickInterval = 0;
	// designated starting tick interval number
	protected int _startTickInterval = 0;
	protected long cycleStartTime = 0;

	/**
	 * These defaults apply only until a constructor runs: the first constructor overwrites both
	 * with the policy info's values, and the copy constructor with the source's values.
	 */
	protected String intervalUnit = "minutes";
	protected String actualInterval = "0";
	
	protected Boolean useSeparateCounter = false;

	public PolicyAction(IPolicyInfo inInfo, String scope) {
		_incKey = new PolicyActionKey(inInfo, scope);
		
		// Only scoped event policies set a scope level. For any other policy info, policyScope
		// stays null unless setPolicyScope is called.
		if ( inInfo instanceof ScopedEventPolicyInfo ) {
			policyScope = (( ScopedEventPolicyInfo )inInfo).getScopeLevel();
		}

		intervalUnit = inInfo.getIntervalUnit();
		actualInterval = inInfo.getActualInterval();
	}

	/**
	 * Copies only the key, MAC key, tick frequency, interval unit and actual interval. Restored
	 * and start tick intervals and the cycle start time reset to 0, policyScope to null and
	 * useSeparateCounter to false.
	 */
	public PolicyAction(PolicyAction oldPolicy) {
		_incKey = oldPolicy._incKey;
		_currentMacKey = oldPolicy._currentMacKey;
		_tickIntervalFrequency = oldPolicy._tickIntervalFrequency;
		intervalUnit = oldPolicy.intervalUnit;
		actualInterval = oldPolicy.actualInterval;
	}

	public PolicyType getPolicyType() {
		return _incKey.getType();
	}

	public String getName() {
		return _incKey.getName();
	}

	public String getServiceName() {
		return _incKey.getServiceName();
	}

	public String getApiVersion() {
		return _incKey.getApiVersion();
	}

	public String getServiceDisplayName() {
		return _incKey.getServiceDisplayName();
	}

	/**
	 * The collection key is the key's API id, not its service name.
	 */
	public String getCollectionKey() {
		return _incKey.getApiId();
	}

	public int getTickIntervalFrequency() {
		return _tickIntervalFrequency;
	}

	public void setTickIntervalFrequency(int interval) {
		_tickIntervalFrequency = interval;
	}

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

	/**
	 * The macCacheKey is used to retrieve the data associated with this policy.
	 *
	 * @return the service name, used as key within the MAC inc policy cache
	 */
	public String getMacCacheKey() {
		// Actions with the same service name return the same cache key, whatever their policy name
		// or scope.
		return getServiceName();
	}

	public PolicyActionKey getIncCacheKey() {
		return _incKey;
	}

	/**
	 * @return the currentMacKey, created with counter zero if not yet set
	 */
	public MacMapHashkey getMacHashKey() {
		// Lazy creation with counter 0, so the first call, direct or through bumpMACHashkey, fixes
		// the starting key.
		if (_currentMacKey == null) {
			_currentMacKey = new MacMapHashkey(getIncCacheKey(), 0);
		}
		return _currentMacKey;
	}

	/**
	 * Creates new instance with bumped value for Mac Hash counter, set the instance value, and returns the new instance.
	 * 
	 * @return the new key
	 */
	public MacMapHashkey bumpMACHashkey() {
		// Going through getMacHashKey means a first bump starts from the counter-zero key rather
		// than from null.
		MacMapHashkey oldKey = getMacHashKey();
		MacMapHashkey newKey = oldKey.bumpMe();
		// The key that bumpMe returns replaces the stored one, so later getMacHashKey calls return
		// the bumped key.
		_currentMacKey = newKey;
		return newKey;

	}

	@Override
	public String toString() {
		return _incKey.toString();
	}

	public PolicyScope getPolicyScope() {
		return policyScope;
	}

	public void setPolicyScope(PolicyScope policyScope) {
		this.policyScope = policyScope;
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

	public Boolean getUseSeparateCounter() {
		return useSeparateCounter;
	}

	public void setUseSeparateCounter(Boolean useSeparateCounter) {
		this.useSeparateCounter = useSeparateCounter;
	}
}
