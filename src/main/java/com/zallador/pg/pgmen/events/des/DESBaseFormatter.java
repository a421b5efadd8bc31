/*
 * Shared base for the DES event formatters: it turns gateway events into events of named types
 * looked up in a type repository, which it obtains as an OSGi service. Subclasses call
 * getEventType with one of the type-name constants, fill the returned EventBuilder, and embed
 * nested API and application events built by getAPIEvent and getApplicationEvent. The repository
 * is fetched once and cached, so the first formatting call may block while the service is awaited.
 * Library failures are logged and rethrown as an unchecked PgMenException with the cause attached.
 */
package com.zallador.pg.pgmen.events.des;

import com.zallador.events.Event;
import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

import org.apache.commons.lang.StringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

public class DESBaseFormatter extends BaseEventFormatter {

	/**
	 * Set from outside through setTypeName and copied into each DESEvent the subclasses create;
	 * null until set.
	 */
	protected String typeName = null;
	Repositories stsService = null;
	/**
	 * Cached repository; once non-null, later calls skip the service lookup entirely.
	 */
	TypeRepository typeRepository = null;
	/**
	 * Hold the most recently built nested events; each call to getAPIEvent or getApplicationEvent
	 * overwrites them, so they reflect only the last event formatted.
	 */
	Event apiEvent = null;
	Event applicationEvent = null;
		
	/**
	 * Type names looked up verbatim through getEventType; the formatters pick their top-level type
	 * here, and the API, application and designtime types are used for nested events.
	 */
	public final static String 
		apiEventType = "des.apigateway.runtime.events.API",
		applicationEventType = "des.apigateway.runtime.events.Application",
		designtimeEventType = "des.apigateway.designtime.events.Event",
		transactionalEventType= "des.apigateway.runtime.events.TransactionalEvents",
		monitorEventType = "des.apigateway.runtime.events.MonitorEvents",
		pvEventType = "des.apigateway.runtime.events.PolicyViolationEvents",
		errorEventType = "des.apigateway.runtime.events.ErrorEvents",
		lcEventType = "des.apigateway.runtime.events.LifeCycleEvents",
		perfMetricsEventType = "des.apigateway.runtime.metrics.PerformanceMetrics",
		auditlogEventType = "des.apigateway.designtime.events.AuditlogEvents";
	
	protected DESBaseFormatter(DestinationConfigType inDestType, EventType inEventType) {
		super(inDestType, inEventType);
	}
	
	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/**
	 * Lazily resolves the repository: the bundle that loaded Repositories supplies the context for
	 * a ServiceTracker, which waits for the service, and the repository taken from it is cached in
	 * typeRepository.
	 */
	protected TypeRepository getTypeRepository() {
		if (typeRepository == null) {
			Bundle bundle = FrameworkUtil.getBundle(Repositories.class);
			BundleContext context = bundle.getBundleContext();
		
			ServiceTracker stsTracker = new ServiceTracker(context, Repositories.class.getName(), null);
		
			try {
				stsTracker.open();
				// wait up to two minutes for the repository service
				stsService = (Repositories) stsTracker.waitForService(120000L);
				// A timeout yields null rather than an exception, so an IllegalStateException is
				// created here only to give the log entry and the PgMenException a cause and
				// message.
				if (stsService == null) {
					IllegalStateException ne = new IllegalStateException("Repositories service not available");
					LOG_RES.logger().error("0205.0740", new Object[]{ne.getMessage()}, ne);
					throw new PgMenException(getBundleName(), "0205.0740", new Object[]{ne.getMessage()}, ne, CLASS_LOADER);
				}
				typeRepository = stsService.getTypeRepository();
			} catch (InterruptedException ie) {
					LOG_RES.logger().error("0205.0740", new Object[]{ie.getMessage()}, ie);
					throw new PgMenException(getBundleName(), "0205.0740", new Object[]{ie.getMessage()}, ie, CLASS_LOADER);
			} catch (RepositoryException re) {
					LOG_RES.logger().error("0205.0740", new Object[]{re.getMessage()}, re);
					throw new PgMenException(getBundleName(), "0205.0740", new Object[]{re.getMessage()}, re, CLASS_LOADER);			
			} finally {
				// The tracker stays open only after a repository was obtained; on a timeout or
				// failure it is closed, and the next call starts a fresh lookup because the cache
				// is still null.
				if (typeRepository == null) {
					stsTracker.close();
				}
			}
		 }
		return typeRepository;
	}
		
	/**
	 * Resolves a type name through the cached repository, triggering the lazy lookup on first use;
	 * repository failures become PgMenException.
	 */
	protected com.zallador.events.type.EventType getEventType(String eventType) {
		try {						
			return getTypeRepository().getUniqueEventType(eventType);

		} catch (RepositoryException re) {
			LOG_RES.logger().error("0205.0739", new Object[]{re.getMessage()}, re);
			throw new PgMenException(getBundleName(), "0205.0739", new Object[]{re.getMessage()}, re, CLASS_LOADER);
		}
	}
	
	/**
	 * Builds the nested API event from the event's id, name and version, each stored as an empty
	 * string when missing, and also keeps it in apiEvent.
	 */
	protected Event getAPIEvent(DCEvent dcEvent) {
		try {
			EventBuilder apiBuilder = getEventType(apiEventType).createEventBuilder();
			apiEvent = apiBuilder.setValue("apiId", formatValueForField(dcEvent.getApiId()))
				.setValue("apiName", formatValueForField(dcEvent.getApiName()))
				.setValue("apiVersion", formatValueForField(dcEvent.getApiVersion()))
				.build();
			
		} catch (EventException e) {
			LOG_RES.logger().error("0205.0738", new Object[]{e.getMessage()}, e);
			throw new PgMenException(getBundleName(), "0205.0738", new Object[]{e.getMessage()}, e, CLASS_LOADER);
		} 
		return apiEvent;		
	}
	
	protected Event getApplicationEvent(DCEvent dcEvent) {
		try {
			EventBuilder applicationBuilder = getEventType(applicationEventType).createEventBuilder();
			applicationEvent = applicationBuilder.setValue("applicationID", formatValueForField(dcEvent.getApplicationId()))
				.setValue("applicationName", formatValueForField(dcEvent.getApplicationName()))
				.setValue("applicationIP", formatValueForField(dcEvent.getApplicationIP()))
				.build();
		} catch (EventException ee) {
			LOG_RES.logger().error("0205.0738", new Object[]{ee.getMessage()}, ee);
			throw new PgMenException(getBundleName(), "0205.0738", new Object[]{ee.getMessage()}, ee, CLASS_LOADER);
		}		
		return applicationEvent;		
	}	

	/**
	 * Normalizes null and empty input to an empty string, so builders never receive null; for
	 * example null gives "", while "  " is returned unchanged.
	 */
	protected String formatValueForField(String value) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		return value;
	}
	
	/**
	 * Unlike formatValueForField, only null is replaced; an empty string passes through as itself.
	 */
	protected String formateValueforRequestResponse(String value){
		if(value==null){
			return "";
		}
		return value;
	}
	
	/**
	 * Formats epoch millis in GMT as day, short month, year, 24-hour time and zone; for example 0
	 * gives 01 Jan 1970 00:00:00 GMT under an English default locale. A new SimpleDateFormat per
	 * call means no formatter instance is shared between threads.
	 */
	public String getTimeStampAsString(long ts) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
		sdf.applyPattern("dd"+" "+"MMM"+" "+"yyyy"+" "+"HH:mm:ss"+" "+"z");	
		return sdf.format(ts);	
	}
	
    /**
     * Returns null here; each DES formatter in this package declares its own format for its event
     * kind.
     */
    public Serializable format(com.zallador.pg.pgmen.events.Event inEvent, DestinationConfig inCfg) throws Exception {
        return null;
    }

}
