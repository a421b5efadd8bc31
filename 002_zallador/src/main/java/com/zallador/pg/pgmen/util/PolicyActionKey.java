package com.zallador.pg.pgmen.util;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;

import java.io.Serializable;

/**
 * Identity is name, type and scope only. Keys that differ only in apiId, display name or version
 * are equal.
 */
public class PolicyActionKey implements Serializable
{

    private static final long serialVersionUID = 2L;

    private String _name;
    private PolicyType _type;
    private String _serviceDisplayName;
    private String _apiId;
    private String _scope;

	public String getApiVersion() {
		return _apiVersion;
	}

	public void setApiVersion(String _apiVersion) {
		this._apiVersion = _apiVersion;
	}

	/**
	 * Not written by serializeAsString, so a key rebuilt from that string has a null version.
	 */
	private String _apiVersion;

    /**
     * Filled on first toString and cleared by setScope.
     */
    private transient String cachedToString = null;

    /**
     * Constructor - populates everything regarding a Policy Action.
     * @param policyInfo
     */
    public PolicyActionKey(IPolicyInfo policyInfo, String scope)
    {
        this._name = policyInfo.getName();
        this._type = policyInfo.getPolicyType();
        this._apiId = policyInfo.getApiId();
        this._apiVersion = policyInfo.getApiVersion();
        this._serviceDisplayName = policyInfo.getApiName();
        // A null scope falls back to the api id.
        if( scope==null) {
        	this._scope = _apiId;
		}else {
        	this._scope = scope;
		}
    }

    /**
     * Constructor for re-creating the PolicyActionKey from the serialzied string
     * @param inCacheKey
     */
    public PolicyActionKey(String inCacheKey)
    {
        // A null string leaves every field null, and toString then gives "null-null-null".
        if (inCacheKey != null)
        {
            // The field order matches serializeAsString: name, apiId, display name, type, scope.
            // split keeps trailing empty fields, so an empty scope comes back as an empty string.
            // Null fields come back as the text "null".
            String []inputCacheKey = inCacheKey.split("#PG#", -1);
            this._name =  inputCacheKey[0];
			this._apiId = inputCacheKey[1];
            this._serviceDisplayName = inputCacheKey[2];
            // Matches an enum name ignoring case. Unknown text gives a null type.
            this._type = getPolicyActionFromString(inputCacheKey[3]);
            this._scope = inputCacheKey[4];
        }
    }

    /**
     * Returns name
     * @return
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Returns service display name .
     * @return
     */
    public String getServiceDisplayName()
    {
        return this._serviceDisplayName;
    }

    /**
     * Returns the policy type
     * @return
     */
    public PolicyType getType()
    {
        return this._type;
    }

    /**
     * Returns entity name
     * @return
     */
    public String getServiceName()
    {
		return this._apiId;
    }

	public String getApiId()
    {
		return this._apiId;
    }
    /**
     * Returns the Policy Action key
     */
    @Override
    public String toString()
    {
    	if (cachedToString == null)  cachedToString = this._name + "-" + this._type + "-" + this._scope;
       	return cachedToString;
    }

    /**
     * Returns the string whose values are appended with "#PG#" as delimiter
     */
    public String serializeAsString()
    {
        // Every part is followed by the delimiter, including the last. Example:
        // "n#PG#a#PG#d#PG#TYPE#PG#s#PG#".
        return append(new Object[]{this._name, _apiId, this._serviceDisplayName, this._type, _scope}, "#PG#");
    }

    /**
     * Returns the string whose values are appended with provided delimiter string
     * @param partsToAppend
     * @param delimiter
     * @return
     */
    private String append(Object[] partsToAppend, String delimiter)
    {
		StringBuilder returnString = new StringBuilder();

		for (Object part : partsToAppend)
		{
			// StringBuilder writes a null part as "null".
			returnString.append(part).append(delimiter);
		}

        return returnString.toString();
    }


    @Override
    public int hashCode()
    {
        return this.toString().hashCode();
    }


    @Override
    public boolean equals(Object key)
    {
        if (key == null) return false;

        boolean isEqual = false;
        if (key instanceof PolicyActionKey)
        {
            // Any PolicyActionKey, including a subclass instance, is equal when its toString text
            // matches.
            isEqual = this.toString().equals(key.toString());
        }
        return isEqual;
    }


    /**
     * Returns the policy action from actual string
     * @param inPolicyType
     * @return
     */
    private PolicyType getPolicyActionFromString(String inPolicyType)
    {
        if (inPolicyType != null  )
        {
            for (PolicyType policyType : PolicyType.values())
            {
                if (policyType.toString().equalsIgnoreCase(inPolicyType))
                {
                    return policyType;
                }
            }
        }
        return null;
    }

    /**
     * Returns the collection scope of the policy
     * @return
     */
    public String getScope() {
		return _scope;
	}

	public void setScope(String scope) {
		this._scope = scope;
		this.cachedToString = null;
	}
}
