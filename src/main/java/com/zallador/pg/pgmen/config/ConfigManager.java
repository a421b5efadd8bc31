/*
 * Fetches named configuration beans from the shared bean registry and hands them to callers typed.
 * Four getters share one pattern: look the bean up by name, cast it to the expected type, and if
 * the lookup gives null, log error 0200.0008 with the bean name and throw PgMenException. That
 * exception is built from this class's logging bundle and class loader. The portal getter uses a
 * different registry and does no null check.
 */
package com.zallador.pg.pgmen.config;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.apiportal.APIPortalPublisher;
import com.zallador.pg.pgmen.events.eda.PgMenEdaConfiguration;
import com.zallador.pg.pgmen.events.es.ESClientAdapter;
import com.zallador.pg.util.ConfigUtil;

/**
 * This is a utility class used to fetch the MEN configuration beans
 */
public class ConfigManager

{
   /**
    * These names must match the bean names in the registry configuration, or the getters below
    * fail with 0200.0008.
    */
   public static final String CONFIG_BEAN_NAME = "PgMenConfiguration";
   public static final String EDA_CONFIG_BEAN_NAME = "PgMenEdaConfiguration";
   public static final String ES_CONFIG_BEAN_NAME = "esPublisher";

   protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ConfigManager.class, PGLoggingResources.LoggingFacility.MEN);

   private ConfigManager()
   {

   }

   /**
    * Builds a fresh instance on every call. The class keeps no instance state, so any instance
    * behaves the same.
    */
   public static synchronized ConfigManager inst()
   {
      return new ConfigManager();
   }


   /**
    * Fetches the Config Bean
    * 
    * @return PgMenConfiguration
    */
   public PgMenConfiguration getConfigurationBean() throws PgMenException
   {
      PgMenConfiguration configBean = null;
      // The cast throws ClassCastException if the bean under this name has another type.
      configBean = (PgMenConfiguration)ConfigUtil.getInstance().getBean(CONFIG_BEAN_NAME);

      // Turns a missing bean into a checked PgMenException after logging it, so callers never get
      // null from this getter.
      if (configBean == null)
      {
         LOG_RES.logger().error("0200.0008", new Object[] { CONFIG_BEAN_NAME });
         throw new PgMenException(LOG_RES.bundleName(), "0200.0008", new Object[] { CONFIG_BEAN_NAME }, LOG_RES.loader());
      }
      return configBean;
   }

   /**
    * Fetches the Eda Agent Config Bean
    * 
    * @return PgMenEdaConfiguration
    */
   public PgMenEdaConfiguration getEdaConfigurationBean() throws PgMenException
   {
      PgMenEdaConfiguration configBean = null;
      configBean = (PgMenEdaConfiguration)ConfigUtil.getInstance().getBean(EDA_CONFIG_BEAN_NAME);

      if (configBean == null)
      {
         LOG_RES.logger().error("0200.0008", new Object[] { EDA_CONFIG_BEAN_NAME });
         throw new PgMenException(LOG_RES.bundleName(), "0200.0008", new Object[] { EDA_CONFIG_BEAN_NAME }, LOG_RES.loader());
      }
      return configBean;
   }


   /**
    * Fetches the Elastic Search Config Bean
    * 
    * @return ESClientAdapter
    */
   public ESClientAdapter getEsConfigurationBean() throws PgMenException
   {
      ESClientAdapter configBean = null;
      configBean = (ESClientAdapter)ConfigUtil.getInstance().getBean(ES_CONFIG_BEAN_NAME);

      if (configBean == null)
      {
         LOG_RES.logger().error("0200.0008", new Object[] { ES_CONFIG_BEAN_NAME });
         throw new PgMenException(LOG_RES.bundleName(), "0200.0008", new Object[] { ES_CONFIG_BEAN_NAME }, LOG_RES.loader());
      }
      return configBean;
   }

   /**
    * Fetches the APIPortal publish Config Bean
    * 
    * @return APIPortalPublisher
    */
   public APIPortalPublisher getAPIPortalConfigurationBean() throws PgMenException
   {
      APIPortalPublisher configBean = null;
      // The bean name is written inline here and in the log and exception below. The three uses
      // must stay identical so the error names the bean that was looked up.
      configBean = (APIPortalPublisher)ConfigUtil.getInstance().getBean("APIPortalPublisher");

      if (configBean == null)
      {
         LOG_RES.logger().error("0200.0008", new Object[] { "APIPortalPublisher" });
         throw new PgMenException(LOG_RES.bundleName(), "0200.0008", new Object[] { "APIPortalPublisher" }, LOG_RES.loader());
      }
      return configBean;
   }

   /**
    * Used only by the portal getter, which reads from a different registry from the constants
    * above.
    */
   public static final String PORTAL_CONFIG_BEAN_NAME = "PgMenPortalConfiguration";

	/*
	 * get the portal configuration bean 
	 * @return Configuration
	 * @throws EventsException
	 */
	public PgMenPortalConfiguration getPortalConfigurationBean() throws com.zallador.pg.exceptions.EventsException {
		PgMenPortalConfiguration configBean = null;		
		// No null check follows, so a missing portal bean reaches the caller as null rather than
		// as an exception.
		configBean = (PgMenPortalConfiguration) com.zallador.pg.init.BeanConfigUtil.getInstance().getBean(PORTAL_CONFIG_BEAN_NAME);		
		return configBean;

	}

}
