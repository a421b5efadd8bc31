package com.zallador.pg.scope;

/**
 * Index of references held for a given policy
 * 
 */
public class PolicyAPIIndex extends Index<String>{
	
	private String policyId;
	
	public PolicyAPIIndex(String id) {
		setPolicyId(id);
	}


	public String getPolicyId() {
		return policyId;
	}


	/**
	 * Final because the constructor calls it, so a subclass override cannot run during
	 * construction.
	 */
	public final void setPolicyId(String policyId) {
		this.policyId = policyId;
	}


}
