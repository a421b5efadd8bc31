package com.zallador.pg.pgmen.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Without the extended settings the portal destination ticks at its default interval. */
public class PgMenPortalConfigurationTest {

	@Test
	public void tickIntervalFallsBackToTheDefault() {
		assertEquals(5, PgMenPortalConfiguration.inst().getTickInterval());
	}
}
