package com.zallador.pg.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * A SAML Conditions block is valid between its NotBefore and NotOnOrAfter times, which are given in UTC; a bound
 * left out does not limit it.
 */
public class AudienceCheckMediatorTest {

	@Test
	public void validityTimesAreReadInUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+10"));
		try {
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			long now = System.currentTimeMillis();
			AudienceCheckMediator mediator = new AudienceCheckMediator();
			assertTrue(mediator.isValidCondition(utc.format(new Date(now - 60000)), utc.format(new Date(now + 3600000)), null));
			assertFalse(mediator.isValidCondition(utc.format(new Date(now - 3600000)), utc.format(new Date(now - 60000)), null));
			assertTrue(mediator.isValidCondition(utc.format(new Date(now - 60000)), null, null));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
