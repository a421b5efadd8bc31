/*
 * Delivers formatted portal events to every registered portal gateway at the same time. send wraps
 * onSend and logs any failure instead of throwing it. onSend checks the content, looks up all
 * gateways and runs one SenderThread per gateway on a new pool. Each SenderThread sends through
 * the portal event manager and, on an HTTP error status, retries once with tryWithCredentials set.
 * isActive reports whether any gateway is registered.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.pg.common.IPortalEventManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.CollectionUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Intended for forwarding alerts to multiple API Portal concurrently.
 * 
 */
public class APIPortalEventSender extends EventSender {
	public static final String BEAN_NAME = "APIPortalEventSender";
	private static final String EVENTS_RELATIVE_PATH = "abs/apirepository/runtimeevents/"; //$NON-NLS-1$
	private static final String PARAM_TENANT = "tenant"; //$NON-NLS-1$
	
	
	/**
	 * Class constructor.
	 */
	public APIPortalEventSender(){
		//Set type as API Portal
		setDestinationConfigType(DestinationConfigType.APIPORTAL);
	}
	
	@Override
	public boolean isActive() {
		// A failure during lookup is reported as inactive, as is a null or empty gateway
		// collection.
		try {
			Collection<PortalGateway> portalGateways = getAllPortalGateways();
			return CollectionUtils.neitherNullNorEmpty(portalGateways);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Callback routine for start. Nothing to do.
	 */
	protected void onInit() throws Exception {
	}
	
	/**
	 * Callback routine for destroy. Nothing to do.
	 */
	protected synchronized void onDestroy() throws Exception {
	}
	
	/**
	 * Callback routine for sending the content to every portal gateway concurrently.
	 */
	protected void onSend(Serializable eventContent) throws Exception {
		// Null content and content of any other type are logged and dropped without throwing, so
		// send's caller sees no error.
		if(eventContent == null){
			LOG_RES.logger().error("0205.1106", new Object[0]);
			return;
		}
		
		if(!(eventContent instanceof APIPortalEvent)){
			LOG_RES.logger().error("0205.1107", new Object[]{eventContent.getClass().getName()});
			return;
		}
		
		APIPortalEvent apiportalEvent = (APIPortalEvent)eventContent;
		Collection<PortalGateway> portalGateways = getAllPortalGateways();
		
		if (CollectionUtils.neitherNullNorEmpty(portalGateways)) {
			// The pool has one thread per gateway, so every send starts at once. shutdown only
			// refuses new tasks and does not wait, so onSend returns before the sends finish. With
			// no gateways, nothing is sent and nothing is logged.
			ExecutorService executor = Executors.newFixedThreadPool(portalGateways.size());

			for (PortalGateway portalGateway : portalGateways) {
				executor.execute(new SenderThread(apiportalEvent, portalGateway));
			}
			executor.shutdown();
		}
	}
	

	private Collection<PortalGateway> getAllPortalGateways() throws Exception {
		IPortalGatewayManager pgm = (IPortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager"); 
		return pgm.getAllPortalGateways();
	}
	
	public static class SenderThread implements Runnable {
		private APIPortalEvent event;
		private PortalGateway portalGateway;
		private boolean tryWithCredentials;

		/**
		 * Only this class can create instances, and the flag starts false, so the first attempt is
		 * always made without credentials.
		 */
		private SenderThread (APIPortalEvent event, PortalGateway portalGateway) { 
	    this.event = event;
		this.portalGateway = portalGateway;
		this.tryWithCredentials = false;
	  }

		public boolean isTryWithCredentials() {
			return tryWithCredentials;
		}

		public void setTryWithCredentials(boolean tryWithCredentials) {
			this.tryWithCredentials = tryWithCredentials;
		}
		
		@Override
		public void run() {
			int status = executeRequest();
			// A status of 0 means executeRequest caught a Throwable and got no response, so it is
			// not retried. For example, 401 triggers one retry with the flag set, while 200 or 0
			// triggers none. The second status is ignored, and because the flag is now true, no
			// run retries twice.
			if(status != 0 && status >= 400 && !isTryWithCredentials()) {
				// log and retry only if there was an HTTP response and the response code didn't indicate success
				LOG_RES.logger().info("0205.1117", new Object[]{status});
				setTryWithCredentials(true);
				executeRequest();
			}
		}
		
		/**
		 * Passes this thread to sendEvent so the manager can read isTryWithCredentials. The
		 * manager bean is looked up again on every attempt.
		 */
		private synchronized int executeRequest() {
			try {
				IPortalEventManager portalEventManager = (IPortalEventManager) BeanConfigUtil.getInstance().getBean("isPortalEventManager");
				return portalEventManager.sendEvent(event, portalGateway, this);
			} catch (Throwable t) {
				// log if we didn't get an HTTP response
				LOG_RES.logger().error("0205.1108", new Object[]{t.getMessage()});
				return 0;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.pgmen.events.EventSender#send(java.io.Serializable, java.lang.String)
	 */
	public void send(final Serializable eventContent, final String eventType) throws PgMenException {
		// Exceptions from onSend, including gateway lookup failures, are logged and swallowed, so
		// this method never actually throws PgMenException.
		try {			
			onSend(eventContent);
		}
		catch( Exception e ) {
			LOG_RES.logger().error("0205.1108", new Object[]{e.getMessage()});		
		}	
	}
	
}
