/*
 * Describes one action of a policy: its id, the template key it instantiates, the id of the policy
 * that owns it, the stage it runs in, localized names and descriptions, and its parameters.
 * getName picks the display name for a locale by comparing language codes only, and it falls back
 * to the first name when no language matches.
 */
package com.zallador.apigateway.api.model.policy;

import com.zallador.apigateway.api.model.InternationalizedString;
import java.util.List;
import java.util.Locale;

/**
 * One action of a policy: the template it instantiates, the stage it runs in and its parameters.
 */
public class PolicyAction {

	private String id;
	private String templateKey;
	private String parentPolicyId;
	private String stageKey;
	private List<InternationalizedString> names;
	private List<InternationalizedString> descriptions;
	private List<PolicyActionParameter> parameters;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTemplateKey() {
		return templateKey;
	}

	public void setTemplateKey(String templateKey) {
		this.templateKey = templateKey;
	}

	public String getParentPolicyId() {
		return parentPolicyId;
	}

	public void setParentPolicyId(String parentPolicyId) {
		this.parentPolicyId = parentPolicyId;
	}

	public String getStageKey() {
		return stageKey;
	}

	public void setStageKey(String stageKey) {
		this.stageKey = stageKey;
	}

	public List<InternationalizedString> getNames() {
		return names;
	}

	public void setNames(List<InternationalizedString> names) {
		this.names = names;
	}

	public List<InternationalizedString> getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(List<InternationalizedString> descriptions) {
		this.descriptions = descriptions;
	}

	public List<PolicyActionParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<PolicyActionParameter> parameters) {
		this.parameters = parameters;
	}

	/**
	 * The name in the given locale's language; the first name when none matches, null when there
	 * are no names.
	 */
	public String getName(Locale locale) {
		// A missing or empty list returns null before the loop, so the get(0) call at the end
		// never runs on an empty list.
		if (names == null || names.isEmpty()) {
			return null;
		}
		for (InternationalizedString name : names) {
			// Entries with a null locale are skipped, and a null argument matches nothing, so both
			// lead to the fallback. Only the language is compared: for names tagged en-US and de,
			// the locale Locale.GERMAN has language "de". The tag en-US parses to language "en"
			// and does not match, while the tag de does match, so the de value is returned.
			if (name.getLocale() != null && locale != null
					&& Locale.forLanguageTag(name.getLocale()).getLanguage().equals(locale.getLanguage())) {
				return name.getValue();
			}
		}
		// When no language matches, the first entry wins, so the order of the list decides the
		// default name.
		return names.get(0).getValue();
	}
}
