/*
 * Delivers DESEvent payloads to the EventRouting OSGi service. onSend rejects null content. For a
 * DESEvent it opens a ServiceTracker, waits up to two minutes for the service, and emits the
 * wrapped event with a handler that logs success, or counts and logs failure. The tracker is
 * opened and closed inside each call, so no service reference is kept between sends. Content of
 * any other type gets no action.
 */
package com.zallador.pg.pgmen.events.des;

import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRouting;
import com.zallador.pg.metrics.ComponentMetrics;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The <code>DESSender</code> send data to DigitalEventServices.
 */
public class DESSender extends EventSender {

    public static final String BEAN_NAME = "DESSender";

    public DESSender() {
        // Tags this sender with the DES destination type, which links it to the DES formatters.
        setDestinationConfigType(DestinationConfigType.DES);
    }

    @Override
    public boolean isActive() {
        // This sender always reports itself active, whatever the state of the routing service.
        return true;
    }


    public void send(Serializable eventContent, String eventType) throws PgMenException {
    }


    protected void onInit() throws Exception {
    }


    protected void onDestroy() throws Exception {
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSend(final Serializable eventContent) throws Exception {

        // Null content is logged and then rejected with PgMenException before any service lookup.
        if (eventContent == null) {
            LOG_RES.logger().error("0205.0736", new Object[0]);
            throw new PgMenException(getBundleName(), "0205.0736", new Object[0], CLASS_LOADER);
        }

        // Content that is not a DESEvent falls through and the method returns quietly.
        if (eventContent instanceof DESEvent) {
        	
        	DESEvent desEvent = (DESEvent)eventContent;
        	  
	        	// The bundle context comes from the bundle that loaded EventRouting, not from this
	        	// class's bundle.
	        	Bundle bundle = FrameworkUtil.getBundle(EventRouting.class);
	        	BundleContext context= bundle.getBundleContext();
	        	
	        	ServiceTracker stsTracker = new ServiceTracker(context, EventRouting.class.getName(), null);
	        	try {
	                stsTracker.open();
	                // The calling thread blocks for up to 120000 ms, which is two minutes, until a
	                // matching service is registered.
	                EventRouting eventRouting = (EventRouting) stsTracker.waitForService(120000);
	                // A null result means the wait timed out, which is reported as an
	                // IllegalStateException rather than a PgMenException.
	                if (eventRouting == null) {
	                    throw new IllegalStateException("EventRouting service not available within 120000 ms");
	                }
	                // Only the inner built event is emitted, and the handler reports the delivery
	                // outcome.
	                eventRouting.emit(desEvent.getDESEvent(), new DeliveryCompleteHandler() {
	        
	                    public void onSuccess() {
	                    	LOG_RES.logger().info("0030.9999", new Object[] { "Events published to DES successfully" });
	                    }
	        
	                    public void onFailure(Exception exception) {
	                    	// The error counter for the digital events destination component goes
	                    	// up before the failure is logged.
	                    	ComponentMetrics.incrementErrorCount(ComponentMetrics.Component.DIGITAL_EVENTS_DESTINATION);
	                    	LOG_RES.logger().info("0030.9999", new Object[] { "Error in publishing events to DES" });
	                    }
	        
	                });	
		        }
	        	
	        	catch(InterruptedException interruptedException) {
	    			// An interrupt during the wait is logged and wrapped in PgMenException with
	    			// the original exception as its cause.
	    			LOG_RES.logger().error("0205.0737", new Object[] {interruptedException.getMessage()}, interruptedException);
	    			throw new PgMenException(getBundleName(), "0205.0737", new Object[] {interruptedException.getMessage()},
	    					interruptedException, CLASS_LOADER);
	    		}
	        	finally {
	        		// Closing in finally releases the tracker after an emit, a timeout or an
	        		// interrupt.
	        		stsTracker.close();
	        	}
        }
    }

}
