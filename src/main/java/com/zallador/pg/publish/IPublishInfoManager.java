package com.zallador.pg.publish;

import com.zallador.apigateway.api.model.publishApi.PublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;

import java.util.HashMap;
import java.util.List;

/**
 * The Interface IPublishInfoManager.
 */
public interface IPublishInfoManager {

	/**
	 * Name under which this manager is registered as a bean. Lookups by name must use exactly this
	 * string, so renaming it means updating every lookup site too.
	 */
	public static final String BEAN_NAME = "publishInfoManager";

	/**
	 * Creates the publish info.
	 *
	 * @param publishApi
	 *            the publish api
	 * @throws Exception
	 *             the exception
	 */
	void createPublishInfo(PublishInfo publishApi) throws Exception;

	/**
	 * Gets the publish info.
	 *
	 * @param apiID
	 *            the api id
	 * @return the publish info
	 */
	PublishInfo getPublishInfo(String apiID);

	/**
	 * Convert list to map.
	 *
	 * @param serviceRegistryList
	 *            the service registry list
	 * @return the hash map
	 */
	HashMap<String, ServiceRegistryPublishInfo> convertListToMap(
			List<ServiceRegistryPublishInfo> serviceRegistryList);

	/**
	 * Removes the publish info.
	 *
	 * @param apiId
	 *            the api id
	 * @throws Exception
	 *             the exception
	 */
	void removePublishInfo(String apiId) throws Exception;

	/**
	 * Update publish info.
	 *
	 * @param newPublishInfo
	 *            the new publish info
	 * @param oldPublishInfo
	 *            the old publish info
	 */
	public void updatePublishInfo(PublishInfo newPublishInfo, PublishInfo oldPublishInfo);

}
