/*
 * Stand-in for the registry's UDDI v3 client type ServiceDetail: the services a call answers with.
 */
package com.centrasite.uddiv3.client;

public class ServiceDetail {

	private BusinessService[] businessService;

	public BusinessService[] getBusinessService() {
		return businessService;
	}

	public void setBusinessService(BusinessService[] businessService) {
		this.businessService = businessService;
	}
}
