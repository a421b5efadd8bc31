package com.zallador.pg.logging;

/**
 * The policy and stage a thread is executing, shown in the prefix of its log lines.
 */
public class LoggerState {

	private String policyTemplateKey;

	private String stageKey;

	public String getPolicyTemplateKey() {
		return policyTemplateKey;
	}

	public void setPolicyTemplateKey(String policyTemplateKey) {
		this.policyTemplateKey = policyTemplateKey;
	}

	public String getStageKey() {
		return stageKey;
	}

	public void setStageKey(String stageKey) {
		this.stageKey = stageKey;
	}
}
