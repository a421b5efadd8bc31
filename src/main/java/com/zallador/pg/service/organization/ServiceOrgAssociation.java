package com.zallador.pg.service.organization;

/**
 * The organization a service belongs to, as the service organization association store holds
 * it. It is attached to the deployed service as the parameter "pg.service.org.association".
 */
public class ServiceOrgAssociation {

	private String orgKey;

	/**
	 * The key of the service's organization.
	 */
	public String getOrgKey() {
		return orgKey;
	}

	public void setOrgKey(String orgKey) {
		this.orgKey = orgKey;
	}
}
