package com.zallador.pg.pgmen;

/**
 * This abstract class is a base class for policy types involving raw events.
 *
 */
public abstract class RawEventPolicyInfo extends EventPolicyInfo {
	
	private static final long serialVersionUID = 1L;
    /**
     * 
     * @param name policy name
     * @param policyType - The policy type of this raw event based policy.
     */
	public RawEventPolicyInfo(String name, PolicyType policyType) {
		// The api name starts out null and setApiName throws, so only direct field writes can give
		// it a value.
		super(name, null, policyType);
	}

	@Override
	public String getApiId() {
		return _apiId;
	}
	
    /**
    * 
    * @param apiId 
    * setApiId can't be used for this RawEventPolicyInfo 
    */
	@Override
    public void setApiId(String apiId) {
        // Any caller that sets the api id through IPolicyInfo has to expect this exception for raw
        // event policies.
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @param serviceDisplayName 
     * serviceDisplay can't be used for this RawEventPolicyInfo 
     */
    @Override
	public void setApiName(String serviceDisplayName) {
        throw new UnsupportedOperationException();
	}
	
    /**
     * API service Name.
     */
	@Override
	public String getApiName() {
		return _apiName;
	}
	
}
