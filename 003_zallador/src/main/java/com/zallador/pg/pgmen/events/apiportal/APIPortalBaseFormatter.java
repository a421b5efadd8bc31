package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.CollectionUtils;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;

public abstract class APIPortalBaseFormatter extends BaseEventFormatter {
	protected String typeName=null;

	/**
	 * Class constructor
	 * @param inDestType  - Alert Destination Type
	 * @param inEventType - Message event type
	 */
	protected APIPortalBaseFormatter(final DestinationConfigType inDestType, final EventType inEventType){
		super(inDestType, inEventType);
	}
	
	public String getTypeName() {
		return typeName;
	}
	
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	
	/**
	 * Replaces a null value with an empty string.
	 * @param value -- input value
	 * @return formatted value
	 */
	protected String formatValueForField(String value) {
		// Null becomes "", so every formatted field holds a string.
		if(value==null)
			return "";
		else
			return value;
	}

	/**
	 * If COnsumer name is null or empty then Unknown.
	 * @param value -- input ConsumerName
	 * @return formatted value
	 */
	protected String formatValueForApplicationName(String value) {
		if(CollectionUtils.eitherNullOrEmpty(value))
			return "Unknown";
		else
			return value;
	}

	/**
	 * If the application name is empty then Unknown, else trimmed. Null stays null.
	 * @param application -- input ConsumerName
	 * @return formatted value
	 */
	protected String formatApplication(String application) {
		String retConsumer = application;
				
		// Emptiness is tested before trimming, so "  " becomes "" rather than "Unknown". Null is
		// returned unchanged.
		if(application != null) {
			if (application.isEmpty())
				retConsumer = "Unknown";
			else {
				retConsumer = application.trim();
			}
		}

		return retConsumer;
	}

	
	/**
	 * Get a common collectionKey for all the tenants
	 * @param items
	 * @return the first non-null collection key, or null
	 */
	protected String getCollectionKey(Set<ClientDetails> items) {
		// Returns the first non-null key in the set's iteration order. A null or empty set gives
		// null.
		String collectionKey=null;
		ClientDetails details=null;
		if (items != null) {
			Iterator<ClientDetails> it = items.iterator();
			while (it.hasNext()) {
				details=it.next();
				collectionKey = details.getCollectionKey();
				if(collectionKey != null)
					break;
			}
		}
		return collectionKey;
	}

	/**
	 * returns the first non-empty tenantID 
	 * @param items -- alert entity
	 * @return tenantID
	 */
	protected int getClientDetailsForTenantID(Set<ClientDetails> items) {
		// IDs of zero or below are skipped. If none is positive, the current gateway tenant is
		// used.
		int tenantID=0;
		ClientDetails details=null;
		if (items != null) {
			Iterator<ClientDetails> it = items.iterator();
			while (it.hasNext()) {
				details=it.next();
				tenantID = details.getTenantID();
				if(tenantID >0)
					break;
			}
		}
		
		if(tenantID <= 0) {
			// I got a list of consumer details, but they don't have tenant IDs. Assume its the current tenant
			tenantID = PolicyGateway.getInstance().getTenantId();
		}
		return tenantID;
	}
	
	
	/**
	 * returns the tenantID from ClientDetails or current tenant.If ClientDetails is blank.
	 * @param clientDetails -- clientDetails
	 * @return tenantID
	 */
	static int getTenantID(ClientDetails clientDetails) {
		int tenantID = 0;
		if (clientDetails != null) {
			tenantID = clientDetails.getTenantID();
		}

		// A null details object or a non-positive ID falls back to the current gateway tenant.
		if(tenantID <= 0) {
			// The consumer details don't have a tenant ID. Assume its the current tenant
			tenantID = PolicyGateway.getInstance().getTenantId();
		}
		return tenantID;
	}

	/**
	 * Get date formatted for APIPortal.
	 * @param ts -- time
	 * @return Formatted Time date
	 */
	public String getTimeStampAsString(long ts) {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe. No Locale
		// is passed, so month names follow the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
		sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
		return sdf.format(ts);
	}
	
	/**
	 * Get the application id using the name
	 * @param applicationName
	 * @return the id of the first application with that name, or an empty string
	 */
	public String getApplicationId(String applicationName) {
		
		// A null or empty name returns "" without looking up the application manager bean.
		if(CollectionUtils.eitherNullOrEmpty(applicationName)) {
			return "";
		}
		
		IApplicationManager appMgr = (IApplicationManager)BeanConfigUtil.getInstance().getBean("applicationManager");//$NON-NLS-1$
		List<Application> applications = appMgr.getApplicationsByName(applicationName);
		
		// When several applications share the name, only the first one returned is used.
		if (!applications.isEmpty()) {
			return applications.get(0).getApplicationID();
		}
		
		return "";
	}
}
