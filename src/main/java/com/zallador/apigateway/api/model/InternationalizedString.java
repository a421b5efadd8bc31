package com.zallador.apigateway.api.model;

import java.util.Locale;

/**
 * A text in one language, such as the name of a policy action.
 */
public class InternationalizedString {

	private String value;
	private String locale;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * Creates the text for the given locale; a null locale stands for the default one.
	 */
	public static InternationalizedString createInternationalizedString(String value, Locale locale) {
		InternationalizedString text = new InternationalizedString();
		text.setValue(value);
		text.setLocale(locale == null ? null : locale.toLanguageTag());
		return text;
	}
}
