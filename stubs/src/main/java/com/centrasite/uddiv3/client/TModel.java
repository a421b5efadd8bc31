/*
 * Stand-in for the registry's UDDI v3 client type TModel: a tModel.
 */
package com.centrasite.uddiv3.client;

/**
 * Only key, name, descriptions, categoryBag; UDDI v3 tModels also have overviewDoc, identifierBag,
 * deleted.
 */
public class TModel {

	private String tModelKey;
	private Name name;
	private Description[] description;
	private CategoryBag categoryBag;

	public String getTModelKey() {
		return tModelKey;
	}

	public void setTModelKey(String tModelKey) {
		this.tModelKey = tModelKey;
	}

	public Name getName() {
		return name;
	}

	public void setName(Name name) {
		this.name = name;
	}

	public Description[] getDescription() {
		return description;
	}

	public void setDescription(Description[] description) {
		this.description = description;
	}

	public CategoryBag getCategoryBag() {
		return categoryBag;
	}

	public void setCategoryBag(CategoryBag categoryBag) {
		this.categoryBag = categoryBag;
	}
}
