package com.zallador.pg.security.assertion;

import com.zallador.apigateway.api.model.policy.AssertionConfiguration;

import java.util.Collection;

/**
 * Gives assertion configurations, either one by name or the whole assertion store.
 */
public interface IAssertionManager {
	
	/**
	 * Bean name used to look up the implementation.
	 */
	public static final String BEAN_NAME = "assertionManager";
	
	/**
	 * Return the AssertionConfiguration for the given assertion name
	 * 
	 * @param assertionName
	 * @return the assertion configuration
	 */
	public AssertionConfiguration getAssertion(String assertionName);
	
	/**
	 * Return all assertions from the assertion store.
	 */
	public Collection<AssertionConfiguration> getAllAssertions();
}
