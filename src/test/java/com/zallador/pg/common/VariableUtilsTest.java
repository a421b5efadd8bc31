/*
 * Passes an XPath union and an or-joined pair of payload expressions to VariableUtils.validateRHS;
 * the test passes when neither call throws.
 */
package com.zallador.pg.common;

import org.junit.Test;

/**
 * Variable syntax checks of conditions and transformations.
 */
public class VariableUtilsTest {

	@Test
	public void payloadXPathWithUnionIsValid() {
		VariableUtils.validateRHS("${request.payload.xpath[/order/id | /order/ref]}");
		VariableUtils.validateRHS("${request.payload.xpath[/a] || request.payload.jsonPath[$.a]}");
	}
}
