package com.zallador.pg.axisfree;

import com.zallador.pg.axisfree.builder.AxisFreeBuilder;
import com.zallador.pg.axisfree.formatter.AxisFreeMessageFormatter;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The builders and formatters of the Axis-free REST path, registered per content type (the
 * counterpart of the Axis2 configuration's message builders and formatters). Names are matched
 * without regard to case; a content type with parameters ("application/json; charset=UTF-8")
 * that is not registered as such falls back to its media type ("application/json").
 */
public class AxisFreeConfiguration {

	private final Map<String, AxisFreeBuilder> messageBuilders = new ConcurrentHashMap<String, AxisFreeBuilder>();

	private final Map<String, AxisFreeMessageFormatter> messageFormatters = new ConcurrentHashMap<String, AxisFreeMessageFormatter>();

	/**
	 * Registers the builder for the content type; a null builder removes the registration.
	 */
	public void addMessageBuilder(String contentType, AxisFreeBuilder builder) {
		String key = key(contentType);
		if (builder == null) {
			messageBuilders.remove(key);
		} else {
			messageBuilders.put(key, builder);
		}
	}

	/**
	 * @return the builder for the content type, or null if none is registered
	 */
	public AxisFreeBuilder getMessageBuilder(String contentType) {
		AxisFreeBuilder builder = messageBuilders.get(key(contentType));
		if (builder == null && contentType != null && contentType.indexOf(';') != -1) {
			builder = messageBuilders.get(key(contentType.substring(0, contentType.indexOf(';'))));
		}
		return builder;
	}

	/**
	 * Registers the formatter for the content type; a null formatter removes the registration.
	 */
	public void addMessageFormatter(String contentType, AxisFreeMessageFormatter formatter) {
		String key = key(contentType);
		if (formatter == null) {
			messageFormatters.remove(key);
		} else {
			messageFormatters.put(key, formatter);
		}
	}

	/**
	 * @return the formatter for the content type, or null if none is registered
	 */
	public AxisFreeMessageFormatter getMessageFormatter(String contentType) {
		AxisFreeMessageFormatter formatter = messageFormatters.get(key(contentType));
		if (formatter == null && contentType != null && contentType.indexOf(';') != -1) {
			formatter = messageFormatters.get(key(contentType.substring(0, contentType.indexOf(';'))));
		}
		return formatter;
	}

	private static String key(String contentType) {
		return contentType == null ? "" : contentType.trim().toLowerCase(Locale.ENGLISH);
	}
}
