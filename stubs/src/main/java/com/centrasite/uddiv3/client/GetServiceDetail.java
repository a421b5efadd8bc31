/*
 * Stand-in for the registry's UDDI v3 client type GetServiceDetail: the get_serviceDetail request.
 */
package com.centrasite.uddiv3.client;

public class GetServiceDetail {

	private String authInfo;
	private String[] serviceKey;

	public String getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(String authInfo) {
		this.authInfo = authInfo;
	}

	public String[] getServiceKey() {
		return serviceKey;
	}

	public void setServiceKey(String[] serviceKey) {
		this.serviceKey = serviceKey;
	}
}
