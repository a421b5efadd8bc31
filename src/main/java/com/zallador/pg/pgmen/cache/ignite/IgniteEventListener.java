/*
 * Handles Ignite cache events for one notification cache by unwrapping NotifyCacheData values and
 * passing them to an event handler as create, update or delete calls. Around that dispatch it
 * swaps the thread's current user for the one carried in the notify data, and restores the
 * previous user afterwards.
 */
package com.zallador.pg.pgmen.cache.ignite;

import com.zallador.apigateway.core.cluster.NotifyCacheData;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.IEventHandler;
import com.zallador.pg.utils.BaseUtils;

import org.apache.ignite.events.CacheEvent;
import org.apache.ignite.lang.IgnitePredicate;

public class IgniteEventListener implements IgnitePredicate<CacheEvent> {

	private static final long serialVersionUID = 1L;

	private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(IgniteEventListener.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	private static final PGLogger logger = LOG_RES.logger();

	private IEventHandler eventHandler;
	
	private String cacheName;

	public IgniteEventListener(IEventHandler eventHandler, String cacheName) {
		this.eventHandler = eventHandler;
		this.cacheName = cacheName;
	}

	/**
	 * Notification Cache listener callback for element put
	 * 
	 * @param e
	 *            the cache event
	 */
	@Override
	public boolean apply(CacheEvent e) {
		
		// Events from other caches are ignored but still return true, so the listener stays
		// registered.
		if (cacheName.equals(e.cacheName())) {

			log("notifyElementPut: cacheEvent: " + e);
			Object obj = e.newValue();

			// Values that are not NotifyCacheData are skipped, and that includes a null new value.
			if (!(obj instanceof NotifyCacheData)) {
				return true;
			}

			NotifyCacheData cacheData = (NotifyCacheData) obj;
			NotifyData notifyData = cacheData.getNotifyData();

			// The originating user travels inside the notify data and is set before any handler
			// runs; the thread's previous user is put back afterwards.
			String currentUser = (String) notifyData.getProperty("is.currentUser");
			String previousUser = BaseUtils.getCurrentUser();
			BaseUtils.setCurrentUser(currentUser);
			try {

				log("putEvent: " + cacheData.getAction());

				// The three checks are independent, so data flagged for several actions triggers
				// each matching handler in create, update, delete order.
				if (cacheData.isCreate()) {
					eventHandler.handleCreateEvent(notifyData);
				}

				if (cacheData.isUpdate()) {
					eventHandler.handleUpdateEvent(notifyData);
				}

				if (cacheData.isDelete()) {
					eventHandler.handleDeleteEvent(notifyData);
				}
			} finally {
				// This runs even when a handler throws, so the thread never keeps the event's user
				// after this call.
				BaseUtils.setCurrentUser(previousUser);
			}
		}

		return true;
	}

	private void log(String txt) {
		logger.traceString("IgniteEventListener." + txt);
	}

}
