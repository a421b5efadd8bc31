/*
 * A serializable value object for a package: its id, its name and the ids of its plans.
 */
package com.zallador.apigateway.packages;

import java.io.Serializable;
import java.util.Set;

/**
 * A package of APIs offered for subscription through its plans.
 */
public class Package implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private Set<String> planIds;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set<String> getPlanIds() {
		return planIds;
	}

	/**
	 * Stores the given set itself; getPlanIds returns that same set, or null until set.
	 */
	public void setPlanIds(Set<String> planIds) {
		this.planIds = planIds;
	}
}
