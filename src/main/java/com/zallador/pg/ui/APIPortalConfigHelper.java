/*
 * Pipeline services for listing, reading, saving and deleting API portal connection configurations
 * through the "IAPIPortalConfigManager" bean. Each method reads its inputs from the IData pipeline
 * and writes its results back into it. Failures are reported under an "error" key with a message
 * localized to the current invocation locale; nothing is thrown. saveConfig may take its fields
 * from a JSON stream or byte array found in the pipeline (see getReadCursor), but it always writes
 * results to the main pipeline.
 */
package com.zallador.pg.ui;

import com.zallador.pg.apiportal.IAPIPortalConfig;
import com.zallador.pg.apiportal.IAPIPortalConfigBuilder;
import com.zallador.pg.apiportal.IAPIPortalConfigManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataJSONCoder;

import java.io.InputStream;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class APIPortalConfigHelper
{
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE);

	private static final String ID = "ID";
	private static final String NAME = "name";
	private static final String URL = "url";
	private static final String TENANT = "tenant";
	private static final String USERNAME = "userName";
	private static final String PASSWORD = "password";
	private static final String PASSWORD_HANDLE = "passwordHandle";

	private static final String JSONSTREAM_VARIABLE = "jsonStream";
	private static final String JSONBYTES_VARIABLE = "jsonBytes";

	/**
	 * Lists every configuration without the password handle. A null collection adds no "configs"
	 * key, while an empty one adds an empty array. The error is set only when the manager bean is
	 * missing.
	 */
	public static void getAllConfigs(IData pipeline) throws ServiceException
	{
		IDataCursor mainCur = pipeline.getCursor();
		IAPIPortalConfigManager cfgMgr = getAPIPortalConfigManager();
		if (cfgMgr != null)
		{
			Collection<IAPIPortalConfig> configs = cfgMgr.getAllConfigs();
			if (configs != null)
			{
				// The array is sized from the collection, and x fills it in iteration order, one
				// IData per configuration.
				IData[] configArr = new IData[configs.size()];
				int x = 0;
				for (IAPIPortalConfig config : configs)
				{
					configArr[x] = IDataFactory.create();
					IDataCursor cur = configArr[x].getCursor();

					IDataUtil.put(cur, ID, config.getID());
					IDataUtil.put(cur, NAME, config.getName());
					IDataUtil.put(cur, URL, config.getUrl());
					IDataUtil.put(cur, TENANT, config.getTenant());
					IDataUtil.put(cur, USERNAME, config.getUserName());

					x++;
				}
				mainCur.insertAfter("configs", configArr);
			}
		}
		else
		{
			mainCur.insertAfter("error", getMessage("0010.0424"));
		}
	}

	/**
	 * Reads ID from the pipeline and overwrites the pipeline fields with the stored values,
	 * including the password handle. A missing manager or empty ID writes nothing at all.
	 */
	public static void getConfig(IData pipeline) throws ServiceException
	{
		IDataCursor mainCursor = pipeline.getCursor();
		IAPIPortalConfigManager cfgMgr = getAPIPortalConfigManager();
		if (cfgMgr != null)
		{
			String configID = (String) IDataUtil.get(mainCursor, ID);
			if (StringUtils.isNotEmpty(configID))
			{
				IAPIPortalConfig config = cfgMgr.getConfig(configID);
				if (config != null)
				{
					IDataUtil.put(mainCursor, ID, config.getID());
					IDataUtil.put(mainCursor, NAME, config.getName());
					IDataUtil.put(mainCursor, URL, config.getUrl());
					IDataUtil.put(mainCursor, TENANT, config.getTenant());
					IDataUtil.put(mainCursor, USERNAME, config.getUserName());
					IDataUtil.put(mainCursor, PASSWORD_HANDLE, config.getPasswordHandle());
				}
				else
				{
					// The error message uses the name from the input pipeline, not the ID that
					// failed to match.
					String configName = (String) IDataUtil.get(mainCursor, NAME);
					mainCursor.insertAfter("error", getMessage("0010.0425", configName));
				}
			}
		}
	}

	/**
	 * Builds a configuration from the read cursor and saves it. On success it adds the name and
	 * status "saved"; on failure it logs and adds "error". A missing manager writes nothing.
	 */
	public static void saveConfig(IData pipeline) throws ServiceException
	{
		IDataCursor mainCur = pipeline.getCursor();
		IDataCursor readCursor = getReadCursor(mainCur);
		IAPIPortalConfigManager cfgMgr = getAPIPortalConfigManager();
		if (cfgMgr != null)
		{
			String id = (String) IDataUtil.get(readCursor, ID);
			String name = (String) IDataUtil.get(readCursor, NAME);
			String url = IDataUtil.getString(readCursor, URL);
			String tenant = IDataUtil.getString(readCursor, TENANT);
			String userName = IDataUtil.getString(readCursor, USERNAME);
			String passwordHandle = IDataUtil.getString(readCursor, PASSWORD_HANDLE);
			String password = IDataUtil.getString(readCursor, PASSWORD);

			IAPIPortalConfigBuilder builder = cfgMgr.newAPIPortalConfigBuilder();
			builder.id(id).name(name).url(url).tenant(tenant).userName(userName);
			// No handle means password is Base64 text and is decoded first. A handle with no
			// password keeps the stored password through its handle. When both are present, the
			// password is used as given, without decoding.
			if (StringUtils.isEmpty(passwordHandle))
				builder.password(CollectionUtils.decodeUsingBase64(password, LOG_RES, "0010.0427"));
			else if (StringUtils.isEmpty(password))
				builder.passwordHandle(passwordHandle);
			else
				builder.password(password);

			try
			{
				cfgMgr.updateConfig(builder.build(), true);
				IDataUtil.put(mainCur, NAME, name);
				IDataUtil.put(mainCur, "status", "saved");
			}
			catch (Exception e)
			{
				LOG_RES.logger().error("0010.0428", e);
				IDataUtil.put(mainCur, "error", getMessage("0010.0428"));
			}
		}
	}

	/**
	 * The error is set only for an empty ID. A missing manager skips the delete without a status
	 * or error.
	 */
	public static void deleteConfig(IData pipeline) throws ServiceException
	{
		IDataCursor cursor = pipeline.getCursor();
		String id = (String) IDataUtil.get(cursor, ID);
		String name = (String) IDataUtil.get(cursor, NAME);

		if (StringUtils.isNotEmpty(id))
		{
			IAPIPortalConfigManager cfgMgr = getAPIPortalConfigManager();
			if (cfgMgr != null)
			{
				cfgMgr.deleteConfig(id, true);
				cursor.insertAfter("status", "deleted");
				cursor.insertAfter("msg", getMessage("0010.0426", name));
			}
		}
		else
		{
			cursor.insertAfter("error", getMessage("0010.0425", name));
		}
	}

	private static IAPIPortalConfigManager getAPIPortalConfigManager()
	{
		return (IAPIPortalConfigManager) ConfigUtil.getInstance().getBean("IAPIPortalConfigManager");
	}

	/**
	 * Uses InvokeState's locale, so the text follows the caller's locale, not the server default.
	 */
	private static String getMessage(String key, Object... params)
	{
		return LOG_RES.newMessage(key, params).getMessage(InvokeState.getCurrentLocale());
	}

	/**
	 * Prefers jsonStream, then jsonBytes, then the pipeline itself. If JSON decoding throws, it
	 * logs and falls back to the main cursor, so fields are then read from the pipeline.
	 */
	private static IDataCursor getReadCursor(IDataCursor mainCur)
	{
		IDataCursor readCursor = null;
		try
		{
			Object jsonStream = IDataUtil.get(mainCur, JSONSTREAM_VARIABLE);
			Object jsonBytes = IDataUtil.get(mainCur, JSONBYTES_VARIABLE);
			if (jsonStream != null)
			{
				IDataJSONCoder jsonDecoder = new IDataJSONCoder();
				IData jsonPipeline = jsonDecoder.decode((InputStream) jsonStream);
				readCursor = jsonPipeline.getCursor();
			}
			else if (jsonBytes != null)
			{
				IDataJSONCoder bytesDecoder = new IDataJSONCoder();
				IData bytesPipeline = bytesDecoder.decodeFromBytes((byte[]) jsonBytes);
				readCursor = bytesPipeline.getCursor();
			}
			else
			{
				readCursor = mainCur;
			}
		}
		catch (Exception e)
		{
			LOG_RES.logger().error("0010.0431", e);
			readCursor = mainCur;
		}
		return readCursor;
	}
}
