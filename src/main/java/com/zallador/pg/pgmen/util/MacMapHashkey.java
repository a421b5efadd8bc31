package com.zallador.pg.pgmen.util;

import com.zallador.pg.pgmen.PolicyType;

import java.io.Serializable;

/**
 *  Represents a reflective key to the an micro action tha happens within the context of a policy.
 *  PAK is the policy itself ([name]-[collectionKey]-[type]); find the corresponding action in the meta-data
 *  Counter  is the counter that can be "bumped up" to look ahead/behind  
 *  activeKey: wether it has been emitted through an event or not...
 *  
 *
 */
public class MacMapHashkey implements Serializable, Comparable<MacMapHashkey> {

	private static final long serialVersionUID = 2L;
	protected final int _counter; 				// counter referencing the point or slice.
	protected final PolicyActionKey _pak;		// PAK is the policy itself
	protected boolean _activeKey = true;		// true to indicate this is an issued hashKey, false for a previous key.
	private transient String cachedToString = null;
	private transient String cachedCompareToString = null;

	public MacMapHashkey(final PolicyActionKey policyKey, final int counter) {
		_pak = policyKey;
		_counter = counter;
	}
	
	public String getPolicyName() {
		return _pak.getName();
	}
	
	public PolicyType getType() {
		return _pak.getType();
	}
	
	public String getCollectionKey() {
		return _pak.getCollectionKey();
	}

	/**
	 * Returns a new active key one step ahead; this key is unchanged.
	 */
	public MacMapHashkey bumpMe() {
		return new MacMapHashkey(_pak,this._counter +1);
	}
	
	/**
	 * Returns null at counter 0. The returned key is always marked inactive.
	 */
	public MacMapHashkey getPreviousKey() {
		MacMapHashkey macHashKey = null; 
		if (_counter > 0){
			macHashKey = new MacMapHashkey(_pak, this._counter-1); // will be used to compare...
			macHashKey.setActiveKey(false);
		}
		return macHashKey;
	}
	
	/**
	 * An inactive key is returned as it is, an active key is replaced by its predecessor, and null
	 * or an active key at counter 0 yields null.
	 */
	public static MacMapHashkey getPreviousInactiveKey(final MacMapHashkey inKey) {
		MacMapHashkey returnKey = null; 
		if (inKey != null) {
			returnKey = inKey.isActiveKey() ? inKey.getPreviousKey() : inKey; 
		}
		return returnKey; 
	}

	public boolean isActiveKey() {
		return _activeKey;
	}

	public void setActiveKey(final boolean isActive) {
		this._activeKey = isActive;
		// Only the display cache is reset, since the compare string does not contain the flag.
		cachedToString = null;
	}

	@Override
	public String toString() {
		if (cachedToString == null) {
			cachedToString  =  "(" + _pak.toString() + ")-" + _counter + "-" + _activeKey; 
			cachedCompareToString  =  "(" + _pak.toString() + ")-" + _counter;
		}
		return cachedToString;
	}

	/**
	 * @return the _counter
	 */
	public int getCounter() {
		return _counter;
	}

	/**
	 * Orders by the string of policy key and counter, so the active flag is ignored and counter 10
	 * sorts before 2. A null argument gives -1.
	 */
	@Override
	public int compareTo(MacMapHashkey inKey) {
		int rc = -1;
		// toString() must run first because it is the only place that fills cachedCompareToString.
		this.toString(); // fills the cached compare string
		if (inKey != null){
			inKey.toString(); // fills the cached compare string
			rc = cachedCompareToString.compareTo(inKey.cachedCompareToString);
		}
		return rc;
	}
	
	
	/**
	 * Collection scope. The value tells policy relates to which api.
	 * @return
	 */
	public String getScope() {
		return _pak.getScope();
	}

}
