package com.zallador.pg.pgmen.util;

import com.zallador.pg.pgmen.PolicyType;

import java.io.Serializable;

/**
 * Key pairing a policy action key with a generation counter. equals, hashCode and compareTo use
 * only the policy key text and the counter, never _activeKey, so an active key and its inactive
 * copy with the same counter are equal.
 */
public class MacMapHashkey implements Serializable, Comparable<MacMapHashkey>
{
	private static final long serialVersionUID = 2L;

	protected final int _counter;
	protected final PolicyActionKey _pak;
	/**
	 * Mutable, but excluded from hashing, so flipping it does not move an entry inside a hash map.
	 */
	protected boolean _activeKey = true;

    /**
     * The caches are transient and are rebuilt on first use after deserialization.
     */
    private transient String cachedToString = null;
	private transient String cachedCompareToString = null;


    public MacMapHashkey(PolicyActionKey policyKey, int counter)
	{
		this._pak = policyKey;
        this._counter = counter;
	}


	/**
	 * Returns the Policy action name
	 * @return
	 */
	public String getPolicyName()
	{
		return _pak.getName();
	}


	/**
	 * Returns the policy type
	 * @return
	 */
	public PolicyType getType()
	{
		return _pak.getType();
	}


	/**
	 * Returns the hashhkey name in case of no specific proxy is mentioned in the policy action.
	 * @return
	 */
	public String getCollectionKey()
	{
		return _pak.getApiId();
	}

	/**
	 * Collection scope. The value tells policy relates to which api.
	 * @return
	 */
	public String getScope()
	{
		return _pak.getScope();
	}

	/**
	 * New object , whose counter is more than the current object
	 * @return
	 */
	public MacMapHashkey bumpMe()
	{
		// The bumped key is active by default, since the constructor leaves _activeKey true.
		return new MacMapHashkey(_pak , _counter + 1);
	}

	/**
	 * Give the previous inactive key for this key ; Previous key means decrement counter by 1
	 * @return
	 */
	public MacMapHashkey getPreviousKey()
	{
		MacMapHashkey macHashKey = null;
		// Counter 0 has no predecessor, so this returns null.
		if(_counter > 0)
		{
			macHashKey = new MacMapHashkey(_pak, _counter - 1);
			macHashKey.setActiveKey(false);

		}
		return macHashKey;
	}


	/**
	 * Returns the previous inactive key for this key
	 * @param inKey
	 * @return
	 */
	public static MacMapHashkey getPreviousInactiveKey(MacMapHashkey inKey)
	{
		MacMapHashkey returnKey = null;
		if (inKey != null)
		{
			// An active key with counter 3 gives an inactive key with counter 2. An inactive key
			// is returned unchanged.
			returnKey = inKey.isActiveKey() ? inKey.getPreviousKey() : inKey;
		}
		return returnKey;
	}


	/**
	 * This flag indicates that key is active and policies are attached to it. If not then its a policy which was active
	 * earlier and was bumped up during re-load
	 * @return
	 */
	public boolean isActiveKey()
	{
		return _activeKey;
	}


	/**
	 * This flag indicates that key is active and policies are attached to it. If not then key maps to old policy is retained
	 * in map to maintain the state
	 * @param isActive
	 */
	public void setActiveKey(boolean isActive)
	{
		this._activeKey = isActive;
		// Only the display string includes the flag; cachedCompareToString stays valid.
		cachedToString = null;
	}


	@Override
	public String toString()
	{
		if (cachedToString == null)
		{
			// Both strings are computed once and do not follow later changes to the policy key.
			// Example compare string: "(name-TYPE-scope)-2".
			String string = _pak.toString();
			cachedToString = "(" + string + ")-" + _counter + "-" + _activeKey;
			cachedCompareToString =  "(" + string + ")-" + _counter ;
		}
		return cachedToString;
	}


    public int getCounter()
    {
        return this._counter;
    }

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MacMapHashkey that = (MacMapHashkey) o;

		// equals and hashCode depend on toString having filled cachedCompareToString.
		toString();               //make sure cachedCompareToString is populated
		that.toString();
		return cachedCompareToString.equals(that.cachedCompareToString);
	}

	@Override
	public int hashCode()
	{
		toString();               //make sure cachedCompareToString is populated
		return cachedCompareToString.hashCode();
	}

	@Override
	public int compareTo(MacMapHashkey inKey)
	{
		// A null argument yields -1, placing this key before null.
		int rc = -1;
		toString();               //make sure cachedCompareToString is populated
		if (inKey != null )
		{
			inKey.toString();      //make sure cachedCompareToString is populated
			// The comparison is textual, so for the same policy key, counter 10 sorts before
			// counter 9.
			rc = this.cachedCompareToString.compareTo(inKey.cachedCompareToString);
		}
		return rc;
	}
}
