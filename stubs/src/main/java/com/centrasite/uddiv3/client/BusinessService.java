/*
 * Stand-in for the registry's UDDI v3 client type BusinessService: a business service.
 */
package com.centrasite.uddiv3.client;

public class BusinessService {

	private String serviceKey;
	private String businessKey;
	private Name name;
	private CategoryBag categoryBag;

	public String getServiceKey() {
		return serviceKey;
	}

	public void setServiceKey(String serviceKey) {
		this.serviceKey = serviceKey;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public Name getName() {
		return name;
	}

	public void setName(Name name) {
		this.name = name;
	}

	public CategoryBag getCategoryBag() {
		return categoryBag;
	}

	public void setCategoryBag(CategoryBag categoryBag) {
		this.categoryBag = categoryBag;
	}
}
