/*
 * Sends formatted EDA messages through an EventEmitter service taken from the OSGi registry.
 * onInit looks the service up and keeps it in eventEmitter, onSend accepts an EDAEventWrapper and
 * passes its message on, and onDestroy drops the reference, so sends belong between onInit and
 * onDestroy. Whether anything is emitted depends on an EDA configuration flag read on every send.
 */
package com.zallador.pg.pgmen.events.eda;

import com.zallador.eda.nerv.EventEmitter;
import com.zallador.is.osgi.OSGiServiceHelper;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

import org.osgi.framework.ServiceReference;

/**
 * EDAEventEmitter is used to send event notifications to the EDA infrastructure
 *
 */
public class EDAEventEmitter extends EventSender {
	/** Name of the bean instance.
	 */
	public static final String BEAN_NAME = "EDAEventEmitter";

	private EventEmitter eventEmitter;
	
	/**
	 * Constructor
	 */
	public EDAEventEmitter() {
		// The sender is an EDA destination and is active from construction.
		setDestinationConfigType(DestinationConfigType.EDA);
		setActive(true);
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.pgmen.events.EventSender#onInit()
	 */
	@Override
	protected void onInit() throws Exception {
		LOG_RES.logger().debug("0205.0717", new Object[] {"Entering onInit"});
		eventEmitter = getEventEmitter();
		LOG_RES.logger().debug("0205.0717", new Object[] {"Leaving onInit"});
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.pgmen.events.EventSender#onDestroy()
	 */
	@Override
	protected void onDestroy() throws Exception {
		LOG_RES.logger().debug("0205.0717", new Object[] {"onDestroy"});
		eventEmitter = null;
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.pgmen.events.EventSender#onSend(java.io.Serializable)
	 */
	@Override
	protected void onSend(Serializable eventContent) throws Exception {
		LOG_RES.logger().debug("0205.0717", new Object[] {"Entering onSend"});
		
		// Any other payload type is only logged. Exceptions raised while emitting are caught and
		// logged as well, so onSend does not propagate them.
		if (eventContent instanceof EDAEventWrapper) {
			EDAEventWrapper edaEvent = (EDAEventWrapper) eventContent;
			
			LOG_RES.logger().debug("0205.0718");
			
			try {
				emitToNervEndpoints(edaEvent);
				LOG_RES.logger().trace("0205.0719");
			}
			catch (Exception e) {
				LOG_RES.logger().error("0205.0720", e);
			}
		}
		else {
			LOG_RES.logger().error("0205.0721");
		}
	}
	
	private void emitToNervEndpoints(EDAEventWrapper edaEvent) throws Exception {
		PgMenEdaConfiguration cfg = ConfigManager.inst().getEdaConfigurationBean();
		// The configuration bean is fetched on each send; when the default-endpoint flag is false,
		// nothing is emitted.
		if (cfg.is_emitToEDADefEP()) {
			eventEmitter.emit(edaEvent.getMessage());
			LOG_RES.logger().trace("0205.0719");			
		}
	}
	
	/**
	 * Resolves the emitter by looking up a service reference under the EventEmitter interface name
	 * and then fetching the service behind it.
	 */
	private EventEmitter getEventEmitter() {
        // get service reference for EDA event emitter.....
        ServiceReference serviceReference = OSGiServiceHelper.getServiceReference(EventEmitter.class.getName()); 
        // using service reference to get service
        return (EventEmitter) OSGiServiceHelper.getService(serviceReference);
	}

}
