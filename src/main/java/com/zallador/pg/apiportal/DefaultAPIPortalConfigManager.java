package com.zallador.pg.apiportal;

import com.zallador.pg.integration.deployment.cluster.BaseClusterDeploymentHelper;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.APIPortalCommunicationCache;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.events.apiportal.APIPortalInstance;
import com.zallador.pg.pgmen.events.apiportal.APIPortalPublisher;
import com.zallador.pg.security.ws.utils.PassManHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * An API portal config manager implementation<br/>
 * <br/>
 * Provides facilities for managing API portal configurations
 */
public class DefaultAPIPortalConfigManager implements IAPIPortalConfigManager
{
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE);
	
	private IAPIPortalConfigStore configStore;
	
	/**
	 * Keyed by config ID, so at most one config exists per ID.
	 */
	private Map<String, IAPIPortalConfig> configs;
	/**
	 * An API portal communicator instance
	 */
	private APIPortalPublisher apiportalPublisher;
	
	/**
	 * Set the store and publisher before calling init; loadConfigs uses the publisher for every
	 * stored config.
	 */
	public void init()
	{
		configs = new HashMap<String, IAPIPortalConfig>();
		// load the configs
		loadConfigs();
		// init the cluster deployment helper
		new BaseClusterDeploymentHelper();
	}
	
	/**
	 * Drops all references; init must run again before any other method is used.
	 */
	public void shutdown()
	{
		configStore = null;
		configs.clear();
		configs = null;
		apiportalPublisher = null;
	}
	
	@Override
	public IAPIPortalConfig getConfig(String ID)
	{
		return configs.get(ID);
	}
	
	@Override
	public Collection<IAPIPortalConfig> getAllConfigs()
	{
		return Collections.unmodifiableCollection(configs.values());
	}
	
	public void clearConfigs()
	{
		if (configs != null && configs.size() > 0)
		{
			// Iterates over a copy because deleteConfig removes entries from the map during the
			// loop.
			Set<String> set = new HashSet<String>(configs.keySet());
			for (String cfgID : set)
			{
				// Passes false, so the cluster cache is not updated for each entry.
				deleteConfig(cfgID, false);
			}
		}
	}
	
	/**
	 * Removes an API portal configuration instance 
	 * <br/>Clears it from the internal data collection, configuration store and deletes the API portal configured via that instance.
	 * 
	 * <br/>See {@link IAPIPortalConfigManager#deleteConfig(String, boolean)}
	 */
	@Override
	public void deleteConfig(String ID, boolean updateCache)
	{
		APIPortalInstance removed = null;
		if (StringUtils.isNotEmpty(ID))
		{
			// An empty or unknown ID leaves the map, the store and the publisher unchanged.
			IAPIPortalConfig config = configs.remove(ID);
			if (config != null)
			{
				LOG_RES.logger().trace("0010.0411", ID);
				configStore.delete(ID);
				//delete the APIPortal related events/ports
				removed = apiportalPublisher.removeAPIPortalInstance(ID);
			}
		}
		// The cluster cache changes only when the caller asks for it and this node is a cluster
		// member.
		if (updateCache && CacheManager.isClusterMember())
		{
			updateCache(removed, false);
		}
	}
	
	/**
	 * Given an API portal config adds a new instance.
	 *
	 * <br/>See {@link IAPIPortalConfigManager#updateConfig(IAPIPortalConfig, boolean)}
	 */
	@Override
	public void updateConfig(IAPIPortalConfig config, boolean updateCache) throws Exception
	{
		APIPortalInstance toAdd = null;
		if (config != null)
		{
			LOG_RES.logger().trace("0010.0412", config.getID());
			// remove the old one if such is present
			if (configs.get(config.getID()) != null)
			{
				// The old entry is removed from the map, the store and the publisher first; false
				// keeps the cache from getting a removal before the add below.
				deleteConfig(config.getID(), false);
			}
			configs.put(config.getID(), config);
			configStore.store(config);
			//deploy the APIPortal related events/ports
			toAdd = buildAPIPortalInstance(config);
			apiportalPublisher.addAPIPortalInstance(toAdd);
			// Tested only after the instance has been added to the publisher.
			apiportalPublisher.test(toAdd);
		}
		// The cluster cache changes only when the caller asks for it and this node is a cluster
		// member.
		if (updateCache && CacheManager.isClusterMember())
		{
			updateCache(toAdd, true);
		}
	}
	
	@Override
	public IAPIPortalConfigBuilder newAPIPortalConfigBuilder() 
	{
		return new DefaultBuilder();
	}
	
	/**
	 * A setter for the API portal configuration store property
	 * @param configStore the configuration store
	 */
	public void setConfigStore(IAPIPortalConfigStore configStore)
	{
		this.configStore = configStore;
	}

	/**
	 * Set an API portal publisher
	 * @param publisher a new API portal publisher
	 */
	public void setAPIPortalPublisher(APIPortalPublisher publisher) 
	{
		this.apiportalPublisher = publisher;
	}
	
	/**
	 * Loads the stored API portal configs from the config store
	 */
	private void loadConfigs()
	{
		// Without a store, the map stays empty and nothing is published.
		if (configStore != null)
		{
			Collection<IAPIPortalConfig> cfgs = configStore.load();
			if (cfgs != null && cfgs.size() > 0)
			{
				for (IAPIPortalConfig cfg : cfgs)
				{
					String cfgID = cfg.getID();
					LOG_RES.logger().trace("0010.0413", cfgID);
					// Loaded configs go into the map and the publisher only; they are not written
					// back to the store and not sent to the cluster cache.
					configs.put(cfgID, cfg);
					APIPortalInstance apiportalInst = buildAPIPortalInstance(cfg);
					apiportalPublisher.addAPIPortalInstance(apiportalInst);					
				}
			}
			else
				LOG_RES.logger().info("0010.0414");
		}
	}
	
	private void updateCache(APIPortalInstance instance, boolean add)
	{
		APIPortalCommunicationCache cache = CacheManager.inst().getAPIPortalCommunicationCache();
		if(add) // update registry
		{	
			cache.addAPIPortalConfig(APIPortalUtils.getMap(instance));
		}
		else //remove
		{
			cache.deleteAPIPortalConfig(APIPortalUtils.getMap(instance));
		}
	}
	
	private APIPortalInstance buildAPIPortalInstance(IAPIPortalConfig config)
	{
		APIPortalInstance instance = new APIPortalInstance();
		instance.setID(config.getID());
		instance.setName(config.getName());
		instance.setUrl(config.getUrl());
		instance.setTenant(config.getTenant());
		instance.setUserName(config.getUserName());
		instance.setPasswordHandle(config.getPasswordHandle());
				
		return instance;
	}
	
	private class DefaultBuilder implements IAPIPortalConfigBuilder
	{
		//  use ID and instance name to guarantee the uniqueness
		private static final String PWD_HANDLE_PREFIX = "pg.apiportal.pwd.handle.";
		
		private DefaultAPIPortalConfig config;
		
		public DefaultBuilder()
		{
			this.config = new DefaultAPIPortalConfig();
		}
		
		@Override
		public DefaultBuilder id(String ID)
		{
			config.ID = ID;
			return this;
		}
		
		@Override
		public DefaultBuilder name(String name)
		{
			config.name = name;
			return this;
		}
		
		@Override
		public DefaultBuilder url(String url)
		{
			config.url = url;
			return this;
		}
		
		@Override
		public DefaultBuilder tenant(String tenant)
		{
			config.tenant = tenant;
			return this;
		}
		
		@Override
		public DefaultBuilder userName(String userName)
		{
			config.userName = userName;
			return this;
		}
				
		@Override
		public DefaultBuilder password(String password)
		{
			// check if the id and name are set
			if (StringUtils.isEmpty(config.ID) || StringUtils.isEmpty(config.name))
			{
				LOG_RES.logger().error("0010.0410");
				throw new RuntimeException(LOG_RES.newMessage("0010.0410").getMessage());
			}
			// For example, ID "p1" and name "portal" give the handle
			// "pg.apiportal.pwd.handle.p1.portal".
			config.passwordHandle = DefaultBuilder.PWD_HANDLE_PREFIX +
									config.ID + "." +
									config.name;
			// store the password in the password manager
			PassManHelper.storePassword(password, config.passwordHandle);
			return this;
		}
				
		@Override
		public IAPIPortalConfigBuilder passwordHandle(String passHandle)
		{
			// Sets the handle directly without storing any password.
			config.passwordHandle = passHandle;
			return this;
		}
		
		@Override
		public DefaultAPIPortalConfig build()
		{
			// Returns the same instance on every call, so later builder calls change configs
			// already built.
			return config;
		}		
	}
}
