/*
 * Fetches this tenant's invocation count for the current month from a metering service and caches
 * it in a static field that FreeForeverProcessor reads. Each run first obtains a bearer token with
 * a client-credentials request. It then calls the metering URL with the month's start and end
 * dates and the tenant id, and reads tenants.<tenantId>.YAI from the JSON reply. Both requests go
 * through the shared gateway client, and failures are logged and turn into defaults: an empty
 * token or a count of 0.
 */
package com.zallador.pg.freeforever;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.ISUtilities;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MeteringMonthlyUsageDetails implements Runnable {

	protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(MeteringMonthlyUsageDetails.class,
			ILoggerProvider.LoggingFacility.MEN_RUNTIME);
	private static final String JSON = "application/json";
	private static final String URL_ENCODED = "application/x-www-form-urlencoded";
	private static final String ACCEPT = "Accept";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String HEADER = "header";
	private static final String STATUS = "status";
	private static final String STATUS_MESSAGE = "statusMessage";
	/**
	 * Starts at 0 and is overwritten by each run(). A failed run writes 0 as well, replacing any
	 * earlier count.
	 */
	public static long invocationCount=0 ;

	public static long getInvocationCount() {
		return invocationCount;
	}

	public static void setInvocationCount(long invocationCount) {
		MeteringMonthlyUsageDetails.invocationCount = invocationCount;
	}

	static ISUtilities isUtilities = (ISUtilities) BeanConfigUtil.getInstance().getBean("isUtilities");

	@Override
	public void run() {
		//calling the getMonthlyInvocationCount method to get invocation count information every interval.

		setInvocationCount(getMonthlyInvocationCount());

	}

	public static long getMonthlyInvocationCount() {

		Properties cloudProperties = isUtilities.getCloudProperties();
		long invocationCount = 0;
		String token = getTokenFromKeycloak(cloudProperties);
		String tenantId = "";
		String meteringBaseURL = "";
		// With empty properties, the tenant id and base URL stay empty strings and the request is
		// still built and sent.
		if (!cloudProperties.isEmpty()) {
			tenantId = cloudProperties.getProperty("tenantId");
			meteringBaseURL = cloudProperties.getProperty("metering_base_url");
		}
		String startDate = isUtilities.getStartDateOfMonth();
		String endDate = isUtilities.getEndDateOfMonth();
		String[][] headers = {{ CONTENT_TYPE, JSON }, { "Authorization", "Bearer " + token }, { ACCEPT, JSON } };
		// The values are concatenated as they are, without URL encoding, into the startDate,
		// endDate and tenant query parameters.
		String url = meteringBaseURL +"?startDate="+startDate+"&endDate="+endDate+"&tenant="+tenantId;
		try {
			
			IData out = isUtilities.invokeGatewayClient(url, "get", null, null, headers, null, null, null);

			IDataMap response = new IDataMap(out);
			String statusStr = (String) response.getNested(new Object[] { HEADER, STATUS });
			String statusMessage = (String) response.getNested(new Object[] { HEADER, STATUS_MESSAGE });
			// parseInt throws on a missing or non-numeric status. The catch below logs it, and 0
			// is returned.
			int statusCode = Integer.parseInt(statusStr);

			if (statusCode == 200) {
				IData body = (IData) response.get("body");
				byte[] responseBytes = (byte[]) IDataUtil.get(body.getCursor(), "bytes");
				String strResponse = new String(responseBytes);
				JSONObject jsonObject = new JSONObject(strResponse);
				// Each level is checked for null or emptiness, but getJSONObject throws when a key
				// is missing. That also ends in the catch, with a count of 0.
				if (isNotNullAndEmpty(jsonObject)) {
						jsonObject = jsonObject.getJSONObject("tenants");
					if (isNotNullAndEmpty(jsonObject)) {
					jsonObject = jsonObject.getJSONObject(tenantId);
					if (isNotNullAndEmpty(jsonObject)) {
							// Example: {"tenants":{"t1":{"YAI":1250}}} with tenantId t1 yields
							// 1250.
							invocationCount = jsonObject.getLong("YAI");
						}
					}
				}

			} else {
				// A non-200 status is only logged, and the count returned stays 0.
				LOG_RES.logger().infoString("Status Code: " + statusCode + ",Status Message: " + statusMessage
						+ " while getting monthly usage details from metering server");
			}

		} catch (Exception e) {
			LOG_RES.logger()
					.infoString("Exception occurred while retrieving monthly usage details from Metering server");
			LOG_RES.logger().traceString(e.getMessage());
		}

		return invocationCount;
	}

	/**
	 * Returns an empty string whenever no token can be obtained. The caller still appends that
	 * empty string after "Bearer ".
	 */
	public static String getTokenFromKeycloak(Properties cloudProperties) {
		String authServerUrl = "";
		String client = "";
		String secret = "";
		if (!cloudProperties.isEmpty()) {
			authServerUrl = cloudProperties.getProperty("metering_keycloak_auth_server_url");
			client = cloudProperties.getProperty("metering_keycloak_client_id");
			secret = cloudProperties.getProperty("metering_keycloak_client_secret");
			
		}

		String accessToken = "";
		String[][] headers = { { CONTENT_TYPE, URL_ENCODED }, { ACCEPT, JSON } };
		IData auth = IDataFactory.create();
		IDataCursor idc = auth.getCursor();
		// The client id and secret go into the auth record as user and pass, which is passed to
		// the gateway client apart from the form body.
		idc.insertAfter("user", client);
		idc.insertAfter("pass", secret);
		idc.destroy();

		IData data = IDataFactory.create();
		IDataCursor tokenInputCursor = data.getCursor();
		// The request body is the literal form string grant_type=client_credentials, which matches
		// the url-encoded Content-Type header.
		tokenInputCursor.insertAfter("string", "grant_type=client_credentials");
		tokenInputCursor.destroy();

		try {
			
			IData out = isUtilities.invokeGatewayClient(authServerUrl, "post", auth, data, headers, null, null, null);

			IDataMap response = new IDataMap(out);
			String statusStr = (String) response.getNested(new Object[] { HEADER, STATUS });
			String statusMessage = (String) response.getNested(new Object[] { HEADER, STATUS_MESSAGE });
			int statusCode = Integer.parseInt(statusStr);

			if (statusCode == 200) {
				IData body = (IData) response.get("body");
				byte[] responseBytes = (byte[]) IDataUtil.get(body.getCursor(), "bytes");
				String strResponse = new String(responseBytes);
				// A blank 200 body is skipped rather than parsed. A body without access_token
				// makes getString throw, and the catch below handles it.
				if (StringUtils.isNotBlank(strResponse)) {
					JSONObject jsonObject = new JSONObject(strResponse);
					if (isNotNullAndEmpty(jsonObject)) {
						accessToken = jsonObject.getString("access_token");
					}
				}

			} else {
				LOG_RES.logger().infoString("Status Code: " + statusCode + ",Status Message: " + statusMessage
						+ " while getting access token from metering keycloak server");
			}

		} catch (Exception e) {
			LOG_RES.logger().infoString("Exception occurred while retrieving access from Metering keycloak server");
			LOG_RES.logger().traceString(e.getMessage());
		}

		return accessToken;
	}

	private static boolean isNotNullAndEmpty(JSONObject object) {
		// Treats null and {} alike, so callers skip both.
		return object != null && !object.isEmpty();
	}
}
