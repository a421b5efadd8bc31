package com.zallador.pg.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A number parameter is validated with the value it was given. */
public class BaseUtilsTest {

	@Test
	public void numberKeepsAllItsDigits() {
		assertEquals("3.14159265358979", BaseUtils.getValueNode("number", "3.14159265358979").asText());
		assertEquals("1.5", BaseUtils.getValueNode("number", "1.5").asText());
	}
}
