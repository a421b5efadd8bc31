package com.zallador.apigateway.packages;

import java.io.Serializable;

/**
 * A subscription plan of a package; its quota names the policy that enforces it.
 */
public class Plan implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private Quota quota;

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

	public Quota getQuota() {
		return quota;
	}

	public void setQuota(Quota quota) {
		this.quota = quota;
	}

	/**
	 * The quota of a plan: the id of the policy that counts and limits the calls.
	 */
	public static class Quota implements Serializable {

		private static final long serialVersionUID = 1L;

		private String enforcementPolicy;

		public String getEnforcementPolicy() {
			return enforcementPolicy;
		}

		public void setEnforcementPolicy(String enforcementPolicy) {
			this.enforcementPolicy = enforcementPolicy;
		}
	}
}
