/*
 * Builds email-side helpers shared by formatter subclasses. It maps a resource MIME type to a
 * message-type suffix through the EmailResourceHandler bean, and finds the ResourceContentTypes
 * constant for a MIME string. It also joins client names or providers into comma-separated text.
 * The payload MIME type is held as plain mutable state for callers to set and read.
 */
package com.zallador.pg.pgmen.events.smtp;

import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.util.Set;

/**
 * Base implementation of email formatters.
 */
public abstract class BaseEmailFormatter extends BaseEventFormatter {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(BaseEmailFormatter.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);
	protected static final LocalizedMessage UNKNOWN_CONSUMER = LOG_RES.newMessage("0205.0363");
	protected static final LocalizedMessage UNKNOWN_CONSUMER_ID = LOG_RES.newMessage("0205.0714");
	protected static final LocalizedMessage UNKNOWN_PARTNER_ID = LOG_RES.newMessage("0205.0722");
	
	/**
	 * Separator for the joined name and provider lists below; no escaping is done, so a name that
	 * contains a comma cannot be told apart from two names.
	 */
	public static final String FIELD_DELIM = ",";
	
	protected String _payloadMimeType = null;
	
	
	public BaseEmailFormatter(DestinationConfigType inDestType, EventType inEventType) {
		super(inDestType, inEventType);
	}

	public String getPayloadMimeType() {
		return _payloadMimeType;
	}

	public void setPayloadMimeType(String contentType) {
		_payloadMimeType = contentType;
	}

	/**
	 * Resolves the bean on every call and keys its map by the enum's MIME string; when the map has
	 * no entry the suffix falls back to "alert".
	 */
	public static String getMTSuffix(ResourceContentTypes contentType) {
		EmailResourceHandler handler = (EmailResourceHandler) ConfigUtil.getInstance().getBean(EmailResourceHandler.BEAN_NAME);
		String mtSuffix = handler.getResourceMimeTypes().get(contentType.getMimeType());
		if (mtSuffix == null) mtSuffix = "alert";
		return mtSuffix;
	}

	/**
	 * Linear scan over all enum constants, taking the first whose MIME string equals the argument;
	 * returns null when none matches, including when the argument is null.
	 */
	public ResourceContentTypes getResourceContentType(String mimeType) {
		ResourceContentTypes[] types = ResourceContentTypes.values();
		ResourceContentTypes foundType = null;
		for (int idx = 0; idx < types.length; idx++) {
			if (types[idx].getMimeType().equals(mimeType)) {
				foundType = types[idx];
				break;
			}
		}
		return foundType;
	}

	/**
	 * Joins the names in the set's iteration order, putting the delimiter before every element but
	 * the first, so names "a" and "b" give "a,b"; a null or empty set gives "".
	 */
	protected String getFormattedConnectorNames(Set<ClientDetails> clientDetails) {
		StringBuilder names = new StringBuilder();
		if (clientDetails != null) {
			int idx = 0;
			for (ClientDetails detail : clientDetails) {
				if (idx > 0) {
					names.append(FIELD_DELIM);
				}
				names.append(detail.getName());
				idx++;
			}
		}
		return names.toString();
	}
	
	/**
	 * Same joining as for names but over providers; a null provider is appended as the text
	 * "null".
	 */
	protected String getFormattedProviders(Set<ClientDetails> clientDetails) {
		StringBuilder names = new StringBuilder();
		if (clientDetails != null) {
			int idx = 0;
			for (ClientDetails detail : clientDetails) {
				if (idx > 0) {
					names.append(FIELD_DELIM);
				}
				names.append(detail.getProvider());
				idx++;
			}
		}
		return names.toString();
	}

}
