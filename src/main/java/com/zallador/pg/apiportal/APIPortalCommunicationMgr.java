/*
 * Moves API Portal settings between callers and beans that ConfigUtil looks up by name. The
 * event-publishing flags and report interval are read from the APIPortalPublisher bean into an
 * APIPortalCommunication. They are written back as properties through the file properties manager.
 * Portal connection configs are listed as maps built by APIPortalUtils, and are cleared, updated
 * or deleted through the IAPIPortalConfigManager bean. When its bean is missing, each method does
 * nothing or returns an empty or default result.
 */
package com.zallador.pg.apiportal;

import com.zallador.pg.config.IFilePropertiesManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.events.apiportal.APIPortalInstance;
import com.zallador.pg.pgmen.events.apiportal.APIPortalPublisher;
import com.zallador.pg.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class APIPortalCommunicationMgr
{
    private final static PGLoggingResources LOG_RES = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME);

    /**
     * Single shared instance, created when the class is initialised; the private constructor
     * leaves getInstance as the way to reach it.
     */
    private static APIPortalCommunicationMgr _instance = new APIPortalCommunicationMgr();

    // -------------------------------------------------------------------------
    private APIPortalCommunicationMgr()
    {
        // do nothing
    }

    // -------------------------------------------------------------------------
    public static APIPortalCommunicationMgr getInstance()
    {
        if (_instance == null)
            _instance = new APIPortalCommunicationMgr();

        return _instance;
    }

    // -------------------------------------------------------------------------
    public APIPortalCommunication loadAPIPortalCommunication()
    {
        // Returned even when the publisher bean is missing, in which case every flag is false and
        // the report interval is 0.
        APIPortalCommunication apiportalComm = new APIPortalCommunication();
        // Looked up on every call, so each load reads whatever bean ConfigUtil holds at that
        // moment; a bean of another type fails the cast with ClassCastException.
        APIPortalPublisher apiportalPub = (APIPortalPublisher) ConfigUtil.getInstance().getBean("APIPortalPublisher");
        if (apiportalPub != null)
        {
            apiportalComm.setPublishLifeCycleEvents(apiportalPub.isPubLifecycleEventsEnabled());
            apiportalComm.setPublishPolicyViolationEvents(apiportalPub.isPubPolicyViolationEventsEnabled());
            apiportalComm.setPublishErrorEvents(apiportalPub.isPubErrorEventsEnabled());
            apiportalComm.setPerfDataEnabled(apiportalPub.isPdEnabled());
            apiportalComm.setReportInterval(apiportalPub.getReportInterval());
        }
        return apiportalComm;
    }

    // -------------------------------------------------------------------------
    public void updateAPIPortalCommunication(APIPortalCommunication apiportalComm)
    {
        IFilePropertiesManager mgr = (IFilePropertiesManager) ConfigUtil.getInstance()
                .getBean("filePropertiesManager");
        // Without the properties manager bean nothing is saved, and the caller gets no sign of it.
        if (mgr != null)
        {
            // Each setting is stored as its string form under a pg.apiportal.PgMenConfiguration
            // key. For example, a report interval of 30 becomes "30" and each flag becomes "true"
            // or "false".
            Properties prop = new Properties();
            prop.put("pg.apiportal.PgMenConfiguration.publishLifeCycleEvents",
                    String.valueOf(apiportalComm.getPublishLifeCycleEvents()));
            prop.put("pg.apiportal.PgMenConfiguration.publishPolicyViolationEvents",
                    String.valueOf(apiportalComm.getPublishPolicyViolationEvents()));
            prop.put("pg.apiportal.PgMenConfiguration.publishErrorEvents",
                    String.valueOf(apiportalComm.getPublishErrorEvents()));
            prop.put("pg.apiportal.PgMenConfiguration.perfDataEnabled",
                    String.valueOf(apiportalComm.getPerfDataEnabled()));
            prop.put("pg.apiportal.PgMenConfiguration.reportInterval",
                    String.valueOf(apiportalComm.getReportInterval()));
            mgr.saveProperties(prop);
        }
    }

    // -------------------------------------------------------------------------
    public List<Map<String, Object>> loadAPIPortalConfigs()
    {
        // Stays empty when the publisher bean is missing.
        List<Map<String, Object>> configs = new ArrayList<>();

        APIPortalPublisher apiportalPub = (APIPortalPublisher) ConfigUtil.getInstance().getBean("APIPortalPublisher");
        if (apiportalPub != null)
        {
            // One map per portal instance, in the order the publisher returns them; the password
            // in each map is Base64 encoded by APIPortalUtils.getMap.
            for (APIPortalInstance i : apiportalPub.getAPIPortalInstances())
            {
                configs.add(APIPortalUtils.getMap(i));
            }
        }
        return configs;
    }

    // -------------------------------------------------------------------------
    public void clearAPIPortalConfigs()
    {
        IAPIPortalConfigManager mgr = (IAPIPortalConfigManager) ConfigUtil.getInstance()
                .getBean("IAPIPortalConfigManager");
        // A missing config manager bean makes clearing a no-op.
        if (mgr != null)
        {
            mgr.clearConfigs();
        }
    }

    // -------------------------------------------------------------------------
    public void updateAPIPortalConfig(Map<String, Object> config)
    {
        IAPIPortalConfigManager mgr = (IAPIPortalConfigManager) ConfigUtil.getInstance()
                .getBean("IAPIPortalConfigManager");

        if (mgr != null)
        {
            try
            {
                // Passing false asks the manager to apply the change without queuing an event. A
                // failure while building the config or updating is caught, logged by its message
                // only and not rethrown, so the caller cannot tell that the update failed.
                mgr.updateConfig(APIPortalUtils.buildAPIPortalConfig(config, mgr), false);
            }
            catch (Exception e)
            {
                LOG_RES.logger().error(e.getMessage());
            }
        }
    }

    // -------------------------------------------------------------------------
    public void deleteAPIPortalConfig(String ID)
    {
        IAPIPortalConfigManager mgr = (IAPIPortalConfigManager) ConfigUtil.getInstance()
                .getBean("IAPIPortalConfigManager");
        if (mgr != null)
        {
            // Passing false keeps the delete on this cluster node only, per the manager's
            // contract.
            mgr.deleteConfig(ID, false);
        }
    }

}
