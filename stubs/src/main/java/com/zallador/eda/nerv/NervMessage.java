/*
 * Stand-in for the message type of the host event bus (EDA): a Camel message that holds a body
 * and headers, with no exchange.
 */
package com.zallador.eda.nerv;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.camel.Exchange;
import org.apache.camel.InvalidPayloadException;
import org.apache.camel.Message;

class NervMessage implements Message {

	private String messageId;
	private final long timestamp = System.currentTimeMillis();
	private Map<String, Object> headers = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	private Object body;

	public void reset() {
		messageId = null;
		headers.clear();
		body = null;
	}

	/**
	 * Returns null until an id is set, unlike Camel's DefaultMessage, which makes and keeps a new
	 * id on the first call.
	 */
	public String getMessageId() {
		return messageId;
	}

	public long getMessageTimestamp() {
		return timestamp;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public boolean hasMessageId() {
		return messageId != null;
	}

	/**
	 * Always null in this stub, because the message is never bound to an exchange; a Camel message
	 * created by an exchange returns that exchange.
	 */
	public Exchange getExchange() {
		return null;
	}

	public Object getHeader(String name) {
		return headers.get(name);
	}

	public Object getHeader(String name, Object defaultValue) {
		Object value = headers.get(name);
		return value != null ? value : defaultValue;
	}

	public Object getHeader(String name, Supplier<Object> defaultValueSupplier) {
		Object value = headers.get(name);
		return value != null ? value : defaultValueSupplier.get();
	}

	public <T> T getHeader(String name, Class<T> type) {
		return convert(headers.get(name), type);
	}

	public <T> T getHeader(String name, Object defaultValue, Class<T> type) {
		return convert(getHeader(name, defaultValue), type);
	}

	public <T> T getHeader(String name, Supplier<Object> defaultValueSupplier, Class<T> type) {
		return convert(getHeader(name, defaultValueSupplier), type);
	}

	public void setHeader(String name, Object value) {
		headers.put(name, value);
	}

	public Object removeHeader(String name) {
		return headers.remove(name);
	}

	public boolean removeHeaders(String pattern) {
		return removeHeaders(pattern, new String[0]);
	}

	/**
	 * Removes the headers whose names match the pattern ("*" for all, a trailing "*" for a
	 * prefix, else a regular expression or the exact name), except the given names.
	 */
	public boolean removeHeaders(String pattern, String... excludePatterns) {
		boolean removed = false;
		for (String name : new java.util.ArrayList<String>(headers.keySet())) {
			if (matches(name, pattern) && !isExcluded(name, excludePatterns)) {
				headers.remove(name);
				removed = true;
			}
		}
		return removed;
	}

	private static boolean isExcluded(String name, String[] excludePatterns) {
		if (excludePatterns != null) {
			for (String p : excludePatterns) {
				if (matches(name, p)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean matches(String name, String pattern) {
		if (pattern == null) {
			return false;
		}
		if ("*".equals(pattern) || name.equalsIgnoreCase(pattern)) {
			return true;
		}
		if (pattern.endsWith("*")) {
			return name.toLowerCase().startsWith(pattern.substring(0, pattern.length() - 1).toLowerCase());
		}
		try {
			return name.matches(pattern);
		} catch (java.util.regex.PatternSyntaxException e) {
			return false;
		}
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, Object> headers) {
		this.headers = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		this.headers.putAll(headers);
	}

	public boolean hasHeaders() {
		return !headers.isEmpty();
	}

	public Object getBody() {
		return body;
	}

	public Object getMandatoryBody() throws InvalidPayloadException {
		if (body == null) {
			throw new InvalidPayloadException(null, Object.class, this);
		}
		return body;
	}

	/**
	 * Converts only by instance check or toString, unlike Camel's DefaultMessage, which asks the
	 * CamelContext's type converters; here any other target type gives null.
	 */
	public <T> T getBody(Class<T> type) {
		return convert(body, type);
	}

	public <T> T getMandatoryBody(Class<T> type) throws InvalidPayloadException {
		T value = convert(body, type);
		if (value == null) {
			throw new InvalidPayloadException(null, type, this);
		}
		return value;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public <T> void setBody(Object body, Class<T> type) {
		this.body = convert(body, type);
	}

	public Message copy() {
		NervMessage copy = new NervMessage();
		copy.copyFrom(this);
		return copy;
	}

	public void copyFrom(Message message) {
		copyFromWithNewBody(message, message.getBody());
	}

	public void copyFromWithNewBody(Message message, Object newBody) {
		setMessageId(message.getMessageId());
		setHeaders(message.getHeaders());
		setBody(newBody);
	}

	/**
	 * The value itself when it has the type, its text when a String is asked for, else null.
	 */
	private static <T> T convert(Object value, Class<T> type) {
		if (value == null || type.isInstance(value)) {
			return type.cast(value);
		}
		if (type == String.class) {
			return type.cast(value.toString());
		}
		return null;
	}
}
