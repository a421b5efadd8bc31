package com.zallador.pg.pgmen.util;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;

/**
 * Represents a "reflective key" to the an action or a macro action that happens implicitly, (i.e. behind the scenes). These actions
 * happen and the outcomes (i.e. results) or event are "emitted by the policy engine"
 * 
 * The collection key defaults to the service name when none is supplied.
 * 
 * 
 */
public class PolicyActionKey implements Serializable {

	private static final long serialVersionUID = 2L;
	private String _name;
	private PolicyType _type;
	private String _serviceName;
	private String _serviceDisplayName;
	private String _serviceVersion;
    /**
     *  The supplied collection key, or _serviceName when none was supplied.
     */
    private String _collectionKey;
    private transient String cachedToString = null;
	
	public PolicyActionKey(IPolicyInfo policyInfo) {
		this(policyInfo,null); // we'll use the serviceName as the collectionKey
	}
    
    public PolicyActionKey(IPolicyInfo policyInfo, String inCollectionKey) {

    		_name = policyInfo.getName();
    		_type = policyInfo.getPolicyType();
		_serviceName = policyInfo.getServiceName();
	    _serviceDisplayName = policyInfo.getServiceDisplayName();
	    _serviceVersion = policyInfo.getServiceVersion();	
        // When CollectionUtils.eitherNullOrEmpty accepts inCollectionKey, the service name becomes
        // the collection key.
        _collectionKey = CollectionUtils.eitherNullOrEmpty(inCollectionKey) ? _serviceName : inCollectionKey;  
	}
    
    /**
     * Reads the format written by serializeAsString: name, service name, display name, type,
     * collection key. The service version is not part of it and stays null. Input with fewer than
     * five parts throws ArrayIndexOutOfBoundsException. A null input leaves every field null.
     */
    public PolicyActionKey(String inCacheKey) {
    	 if ( inCacheKey != null )
    	 {
    		 String [] inputCacheKey = inCacheKey.split("#PG#");
    		 this._name = inputCacheKey[0];
    		 this._serviceName = inputCacheKey[1];
    		 this._serviceDisplayName = inputCacheKey[2];
    		 // Matched case-insensitively against PolicyType.toString(). An unknown name gives a
    		 // null type.
    		 this._type = getPolicyActionFromString(inputCacheKey[3]);
    		 this._collectionKey = inputCacheKey[4];
    	 }
    }

	/**
	 * @return the _name
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * 
	 * @return  the _serviceDisplayName
	 */
	public String getServiceDisplayName(){
		return _serviceDisplayName;
	}
	/**
	 * 
	 * @return the _serviceVersion
	 */
	public String getServiceVersion(){
		return _serviceVersion;
	}

	/**
	 * @return the _type
	 */
	public PolicyType getType() {
		return _type;
	}

	/**
	 * @return the _serviceName
	 */
	public String getServiceName() {
		return _serviceName;
	}

	/**
	 * @return The collection key, which can be null.
	 */
	public String getCollectionKey() {
		return _collectionKey;
	}

    @Override
	public String toString() {
		if (cachedToString == null)
			cachedToString = _name + "-" + _collectionKey + "-" + _type;
		return cachedToString;
	}

	/**
	 * includes the name, service name, service display name, policy type and collection key
	 *
	 * @return string containing the serialized properties of the object, each followed by "#PG#"
	 */
    public String serializeAsString() {
	    // Null parts are written as "null", and the delimiter follows every part, e.g.
	    // "n#PG#s#PG#d#PG#T#PG#c#PG#". String.split drops the trailing empty element when this is
	    // parsed back.
	    return append( new Object[]{_name,_serviceName,_serviceDisplayName,_type,_collectionKey}, "#PG#" );
	}

	 private String append(Object[] partsToAppend, String delimiter) {
	    String returnString = "";
	    for (Object part : partsToAppend) {
	        returnString += part + delimiter;
	    }
	    return returnString;
	 }

    @Override
	public int hashCode() {
		// Uses the same string as equals, so equal keys share a hash code.
		return toString().hashCode();
	}

    @Override
	public boolean equals(Object key) {
		boolean isEqual = false;
		if (key instanceof PolicyActionKey)
			isEqual = toString().equals(key.toString());

		return isEqual;
	}
    
    private PolicyType getPolicyActionFromString(String inPolicyType) {
    	 if(inPolicyType != null) {
    	  for( PolicyType policyType : PolicyType.values()) {
    	   if( policyType.toString().equalsIgnoreCase(inPolicyType))
    	    return policyType;
    	  }
    	 }
    	 return null;
    	}

	/**
	 * @return the API's id: the service name
	 */
	public String getApiId() {
		return _serviceName;
	}

	/**
	 * @return the API's version: the service version
	 */
	public String getApiVersion() {
		return _serviceVersion;
	}

	/**
	 * @return the collection scope of the policy: the collection key
	 */
	public String getScope() {
		return _collectionKey;
	}
}
