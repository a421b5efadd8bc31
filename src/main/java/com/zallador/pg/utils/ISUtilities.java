package com.zallador.pg.utils;

import com.wm.data.IData;

import java.util.Properties;

/**
 * The host server's facilities that the gateway reaches through the "isUtilities" bean: the cloud
 * instance's settings and its free-tier limit, the current month's date range for metering,
 * outbound HTTP through the host's client, and the host's access check.
 */
public interface ISUtilities {

	/**
	 * True when the gateway runs as a cloud instance.
	 */
	boolean isCloudInstance();

	/**
	 * The kind of environment the instance runs in, e.g. "free_forever".
	 */
	String getTypeOfEnvironment();

	/**
	 * The number of transactions a month that the free tier allows, as configured; may be blank.
	 */
	String getFreeForeverTransactionLimit();

	/**
	 * The cloud instance's settings (tenant, metering and its sign-in server); empty when there
	 * are none.
	 */
	Properties getCloudProperties();

	/**
	 * The first day of the current month, in the form the metering server takes.
	 */
	String getStartDateOfMonth();

	/**
	 * The last day of the current month, in the form the metering server takes.
	 */
	String getEndDateOfMonth();

	/**
	 * Sends an HTTP request through the host's HTTP client and returns its output: the response's
	 * "header" (with "status" and "statusMessage") and its "body" (with "bytes").
	 *
	 * @param url the URL to call
	 * @param method the HTTP method, e.g. "get" or "post"
	 * @param auth the credentials ("user" and "pass"), or null
	 * @param data the request body ("string"), or null
	 * @param headers the request headers as name and value pairs
	 * @param loadAs how the response body is returned, or null for bytes
	 * @param timeout the timeout, or null for the client's default
	 * @param proxy the proxy to send through, or null for none
	 */
	IData invokeGatewayClient(String url, String method, IData auth, IData data, String[][] headers,
			String loadAs, String timeout, String proxy) throws Exception;

	/**
	 * Whether the host checks the current user's access on the calls it makes.
	 */
	boolean needAccessCheck();

	/**
	 * Turns the host's access check on or off for the calls that follow.
	 */
	void setCheckAccess(boolean checkAccess);
}
