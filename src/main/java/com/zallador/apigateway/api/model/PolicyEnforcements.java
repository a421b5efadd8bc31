package com.zallador.apigateway.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The enforcements of one stage of a policy, in the order they are given.
 */
public class PolicyEnforcements {

	private String stageKey;
	private List<Enforcement> enforcements = new ArrayList<>();

	public String getStageKey() {
		return stageKey;
	}

	public void setStageKey(String stageKey) {
		this.stageKey = stageKey;
	}

	public List<Enforcement> getEnforcements() {
		return enforcements;
	}

	public void setEnforcements(List<Enforcement> enforcements) {
		this.enforcements = enforcements;
	}

}
