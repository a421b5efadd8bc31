package com.zallador.pg.utils;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Helpers for a gateway that runs as a cloud instance.
 */
public final class CloudUtils {

	/**
	 * The cloud property that holds the URL of the tenant's user info endpoint.
	 */
	private static final String USER_INFO_URL = "user_info_url";

	private CloudUtils() {
	}

	/**
	 * Looks the user up at the cloud tenant's user info endpoint, signing in with the user's own
	 * name and password (HTTP Basic). Returns the user info the endpoint answers with, or null when
	 * the instance has no such endpoint, the endpoint refuses the credentials or cannot be reached.
	 *
	 * @param username the user name
	 * @param password the password
	 * @return the user info (a JSON object), or null
	 */
	public static Object getUserInfoObject(String username, String password) {
		ISUtilities isUtilities = (ISUtilities) ConfigProvider.getInstance().getBeanProvider().getBean("isUtilities");
		if (isUtilities == null || StringUtils.isEmpty(username)) {
			return null;
		}
		Properties cloudProperties = isUtilities.getCloudProperties();
		String url = cloudProperties == null ? null : cloudProperties.getProperty(USER_INFO_URL);
		if (StringUtils.isBlank(url)) {
			return null;
		}
		IData auth = IDataFactory.create();
		IDataCursor cursor = auth.getCursor();
		cursor.insertAfter("user", username);
		cursor.insertAfter("pass", password);
		cursor.destroy();
		String[][] headers = { { "Accept", "application/json" } };
		try {
			IDataMap response = new IDataMap(isUtilities.invokeGatewayClient(url, "get", auth, null, headers, null, null, null));
			String status = (String) response.getNested(new Object[] { "header", "status" });
			if (!"200".equals(status)) {
				return null;
			}
			IData body = (IData) response.get("body");
			byte[] bytes = (byte[]) IDataUtil.get(body.getCursor(), "bytes");
			return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}
}
