// Stands in for the host server's com.wm.net.HttpHeader: the start line and fields of an HTTP request or response.
package com.wm.net;

import com.wm.util.Values;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The header of an HTTP request (request type and URL) or response (status code and message) with its fields.
 * Field names match without regard to case; a repeated field is kept as several lines.
 */
public class HttpHeader {

	/** Method names by request type; the index is the number {@link #getMethodValue(String)} returns. */
	private static final String[] METHODS = { "GET", "PUT", "POST", "HEAD", null, "OPTIONS", "DELETE", "TRACE",
			"PATCH" };

	private int requestType = -1;

	private String requestUrl;

	private int responseCode;

	private String responseMessage;

	/** The field lines in order: {name, value}. */
	private final List<String[]> lines = new ArrayList<String[]>();

	/** Field name to value (repeated fields joined by ","); the same map object throughout. */
	private final Map<String, String> fields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * A response header, status 200 OK.
	 */
	public HttpHeader() {
		setResponse(200, "OK");
	}

	/**
	 * A request header.
	 *
	 * @param requestType the number of the method, see {@link #getMethodValue(String)}
	 * @param url the request URL (path and query are kept)
	 */
	public HttpHeader(int requestType, URL url) {
		this(requestType, url.getFile());
		setField("Host", url.getPort() < 0 ? url.getHost() : url.getHost() + ":" + url.getPort());
	}

	/**
	 * A request header.
	 *
	 * @param requestType the number of the method, see {@link #getMethodValue(String)}
	 * @param requestUrl the path and query of the request, e.g. "/ws/svc?wsdl"
	 */
	public HttpHeader(int requestType, String requestUrl) {
		this.requestType = requestType;
		this.requestUrl = requestUrl;
	}

	/**
	 * Returns the number of an HTTP method (GET 0, PUT 1, POST 2, HEAD 3, OPTIONS 5, DELETE 6, TRACE 7, PATCH 8), or
	 * -1 for any other.
	 */
	public static int getMethodValue(String method) {
		for (int i = 0; method != null && i < METHODS.length; i++) {
			if (method.equalsIgnoreCase(METHODS[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the method name of a request type, or null.
	 */
	public static String getMethodName(int requestType) {
		return requestType >= 0 && requestType < METHODS.length ? METHODS[requestType] : null;
	}

	public int getRequestType() {
		return requestType;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponse(int code, String message) {
		this.responseCode = code;
		this.responseMessage = message;
	}

	/**
	 * Returns the field's value (repeated fields joined by ","), or null.
	 */
	public String getFieldValue(String name) {
		return fields.get(name);
	}

	/**
	 * Returns the live map of fields, names compared without regard to case.
	 */
	public Map<String, String> getFieldsMap() {
		return fields;
	}

	/**
	 * Replaces all lines of the field by one.
	 */
	public void setField(String name, String value) {
		clearField(name);
		addField(name, value);
	}

	/**
	 * Adds a line for the field.
	 */
	public void addField(String name, String value) {
		lines.add(new String[] { name, value });
		String old = fields.get(name);
		fields.put(name, old == null ? value : old + "," + value);
	}

	public void clearField(String name) {
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (lines.get(i)[0].equalsIgnoreCase(name)) {
				lines.remove(i);
			}
		}
		fields.remove(name);
	}

	/**
	 * Returns the field lines in order: {name, value}.
	 */
	public String[][] getLines() {
		return lines.toArray(new String[lines.size()][]);
	}

	/**
	 * Returns the header as Values: "lines" (the field lines as a table) and, for a response, "status" and
	 * "statusMessage"; for a request, "method" and "requestUrl".
	 */
	public Values getValues() {
		Values values = new Values();
		if (requestType >= 0) {
			values.put("method", getMethodName(requestType));
			values.put("requestUrl", requestUrl);
		} else {
			values.put("status", Integer.toString(responseCode));
			values.put("statusMessage", responseMessage);
		}
		values.put("lines", getLines());
		return values;
	}
}
