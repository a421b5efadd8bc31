/*
 * Retries template replacement for one alias and its services as a Runnable. run calls
 * replaceTemplatesAndService on the controller up to refreshCount times, sleeping sleepTime
 * milliseconds after each false result. It stops at the first true result or on interrupt. The
 * constructor can override the defaults of 5 attempts and 5000 ms from configuration properties.
 */
package com.zallador.pg.aliases.association;

import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Collection;
import java.util.Properties;

public class PGDelayedServiceAliasAssociationLoader implements Runnable 
{
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PGDelayedServiceAliasAssociationLoader.class, PGLoggingResources.LoggingFacility.CORE);
	static WmJournalLogger logger = LOG_RES.logger();
	private String alias;
	private Collection<String> service;
	private int refreshCount = 5;
	/**
	 * Static, so every loader shares it: a value read by any constructor applies to all later
	 * runs, including loaders built earlier.
	 */
	private static int sleepTime = 5 * 1000;

	public PGDelayedServiceAliasAssociationLoader(String aliasName, Collection<String> serviceName)
	{
		Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
		String refreshCountStr = cfgProps.getProperty("pg.aliasServiceAssociation.delayedLoader.count");
		// Emptiness is checked before trimming, so a value of only spaces becomes "" and parseInt
		// throws NumberFormatException out of the constructor, as does any non-integer value.
		if (refreshCountStr != null && !refreshCountStr.isEmpty())
		{
			refreshCountStr = refreshCountStr.trim();
			refreshCount = Integer.parseInt(refreshCountStr);
		}

		String sleepTimetStr = cfgProps.getProperty("pg.aliasServiceAssociation.delayedLoader.sleepTime");
		if (sleepTimetStr != null && !sleepTimetStr.isEmpty())
		{
			sleepTimetStr = sleepTimetStr.trim();
			sleepTime = Integer.parseInt(sleepTimetStr);
		}

		this.alias = aliasName;
		this.service = serviceName;
	}

	@Override
	public void run()
	{
		logger.traceString("Starting PGDelayedServiceAliasAssociationLoader.run");
		// A local counter leaves refreshCount unchanged, so each call to run gets the full number
		// of attempts.
		int startCount = refreshCount;
		boolean result = false;
		// With refreshCount 3 and every attempt returning false, this makes 3 attempts and sleeps
		// 3 times, including after the last attempt; a count of 0 or less makes no attempt.
		while (startCount > 0 && !result)
		{
			logger.traceString("Running PGDelayedServiceAliasAssociationLoader.run for " + startCount);
			result = AliasesBeanHelpher.getAliasesController().replaceTemplatesAndService(alias, service);
			if (!result)
			{
				try
				{
					logger.traceString("PGDelayedServiceAliasAssociationLoader sleeping for " + sleepTime);
					Thread.sleep(sleepTime);
				}
				catch (InterruptedException e)
				{
					// An interrupt restores the thread's interrupt flag and ends the retries.
					logger.debugString("PGDelayedServiceAliasAssociationLoader thread intreputted.Exception:" + e);
					Thread.currentThread().interrupt();
					break;
				}
			}
			// The decrement also runs after a successful attempt, but the loop then ends through
			// the result check.
			--startCount;
		}
		logger.traceString("PGDelayedServiceAliasAssociationLoader exiting");
	}
}
