/*
 * Sends events toward the Elasticsearch destination by passing each one, with a single ESConfig
 * built when the class loads, to the shared IEventPublisher instance.
 */
package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.IEventPublisher;
import com.zallador.pg.pgmen.policy.config.ESConfig;

public class ESEventPublisher
{
	/**
	 * Created once and reused for every published event.
	 */
	private static final ESConfig ES_CONFIG = new ESConfig();
	
	protected static final ILoggingResources LOG_RES= ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ESEventPublisher.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);

	public static void publishIfAppropriate(DCEvent dcEvent )
	{
		IEventPublisher.inst().publish(dcEvent, ES_CONFIG);
	}
}
