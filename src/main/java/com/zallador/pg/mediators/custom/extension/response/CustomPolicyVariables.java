package com.zallador.pg.mediators.custom.extension.response;

import com.zallador.pg.common.Variables;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextWriter;

import java.util.Map;
import java.util.regex.Matcher;

/**
 * This class abstracts out all custom response variable handling. It provides a
 * method for generic value substitution using regular expressions
 * 
 */
public class CustomPolicyVariables extends Variables {

	private static final String CUSTOM_POLICY_RESPONSE = "response[customExtension]";
	/**
	 * Two variable views share one namespace map. One reads the original request context, the
	 * other reads the custom policy response.
	 */
	Variables originalInMessageContextVariables = null;
	Variables customPolicyVariables = null;

	/**
	 * Constructor
	 * 
	 * @param customPolicyMessageContextReader
	 * @param originalMessageContextReader
	 * @param nsMap
	 * @throws Exception
	 */
	public CustomPolicyVariables(MessageContextReader customPolicyMessageContextReader,
			MessageContextReader originalMessageContextReader, Map<String, String> nsMap) throws Exception {
		originalInMessageContextVariables = new Variables(originalMessageContextReader, nsMap,
				originalMessageContextReader.getContext()) {
			/**
			 * Gets the value of given key from in message context
			 * 
			 * @param key
			 */
			@Override
			public String getValue(String key) {
				// Each ${...} expression is resolved against one of the two contexts. Expressions
				// starting with response[customExtension] use the custom policy response, and all
				// others use the original request. The split limit of 3 keeps the remainder
				// intact, e.g. "a.b.c.d" gives "a", "b", "c.d".
				Matcher m = pattern.matcher(key);
				while (m.find()) {
					String expression = m.group(1);
					String[] parts = expression.split("\\.", 3);
					String template = "${" + expression + "}";
					if (expression.startsWith(CUSTOM_POLICY_RESPONSE)) {
						key = CustomPolicyVariables.this.customPolicyVariables.doReplacement(parts, key, template, expression);
					} else {
						key = CustomPolicyVariables.this.originalInMessageContextVariables.doReplacement(parts, key, template, expression);
					}
				}
				return key;
			}
		};
		// Uses the same resolution rule as above, so the outcome does not depend on which view
		// getValue is called on. Both fields are assigned before any lookup runs.
		customPolicyVariables = new Variables(customPolicyMessageContextReader, nsMap,
				customPolicyMessageContextReader.getContext()) {
			/**
			 * Gets the value of given key from in message
			 * 
			 * @param key
			 */
			@Override
			public String getValue(String key) {
				Matcher m = pattern.matcher(key);
				while (m.find()) {
					String expression = m.group(1);
					String[] parts = expression.split("\\.", 3);
					String template = "${" + expression + "}";
					if (expression.startsWith(CUSTOM_POLICY_RESPONSE)) {
						key = CustomPolicyVariables.this.customPolicyVariables.doReplacement(parts, key, template, expression);
					} else {
						key = CustomPolicyVariables.this.originalInMessageContextVariables.doReplacement(parts, key, template, expression);
					}
				}
				return key;
			}
		};

	}

	/**
	 * Sets the default value(default template is a ${key}) in msg context
	 * 
	 * @param key
	 * @param value
	 */
	@Override
	public void setValue(String key, String value) {
		// Values and write-back always go to the original request context; the custom response is
		// only read.
		originalInMessageContextVariables.setValue(key, value);
	}

	@Override
	public void writeBack(MessageContextWriter messageContextWriter) throws Exception {
		originalInMessageContextVariables.writeBack(messageContextWriter);
	}
}
