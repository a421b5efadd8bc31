/*
 * Stand-in for the registry's UDDI v3 client type SaveService: the save_service request.
 */
package com.centrasite.uddiv3.client;

public class SaveService {

	private String authInfo;
	private BusinessService[] businessService;

	public String getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(String authInfo) {
		this.authInfo = authInfo;
	}

	public BusinessService[] getBusinessService() {
		return businessService;
	}

	public void setBusinessService(BusinessService[] businessService) {
		this.businessService = businessService;
	}
}
