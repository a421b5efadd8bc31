/*
 * Reacts to property-change notifications by pushing new event-emission settings into the EDA
 * bundler and the EDA configuration bean, then re-bundling and redeploying performance-data
 * collection. The update method drives everything: it activates the emitter, reads the locale,
 * migrates the JDBC pool alias, points the bundler at the install root, and then runs bundling,
 * undeploy, bean update and deploy in that order. Helpers append localized failure text to the
 * shared errorMsgs list, which update hands to the properties manager and clears at the end of
 * each call. The configuration bean is fetched from ConfigManager on each use rather than cached
 * here.
 */
package com.zallador.pg.pgmen.events.eda;

import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.integration.deployment.cluster.BaseClusterDeploymentHelper;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.events.eda.bundle.EDANervBundler;
import com.zallador.pg.pgmen.processors.DCProcessor;
import com.zallador.pg.pgmen.processors.EDAPerformanceDataDeployer;
import com.zallador.pg.pgmen.processors.JdbcPerformanceDataDeployer;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.PropertyUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * This class is used to observe properties manager for changes and recognize what properties have been changed and what functionality must be triggered for each one of them.
 */
public class PropertiesObserver implements Observer, EDAEventConstants {

    /**
     * Class specific resource bundle
     */
    protected final static PGLoggingResources LOG_RES = new PGLoggingResources(PropertiesObserver.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

    /**
     * The bundler that performs all the bundling and un-bundling  of event related artifacts.
     */
    private EDANervBundler bundler = (EDANervBundler) ConfigUtil.getInstance().getBean("nervBundler");

    /**
     * A collection of error messages.
     */
    private ArrayList<String> errorMsgs = new ArrayList<String>();

    /**
     * The locale as configured by user for showing service logs.
     */
    private Locale locale;

    /**
     * The deployment helper used to simplify the DCProcessing control.
     */
    private BaseClusterDeploymentHelper deploymentHelper = new BaseClusterDeploymentHelper();

    /**
     * The method that is called when the properties are updated.
     *
     * @param o the pg properties manager
     * @param arg a map with the properties updates
     */
    @Override
    public void update(Observable o, Object arg) {
        IPropertiesManagerWithMessages mgr = (IPropertiesManagerWithMessages) o;
        // Only a Properties argument with a manager triggers reconfiguration; any other
        // notification skips straight to pushing pending messages.
        if (mgr != null && arg != null && arg instanceof Properties) {
            // The emitter is switched on at every qualifying update, before any setting is read.
            setEdaEmitterToActive();
            Properties properties = (Properties) arg;
            // The locale is read first because every helper below uses it to localize the error
            // text it records.
            locale = PropertyUtils.getLocaleFromProps(properties);

            // Runs before bundling and may blank the alias key in this same Properties object, so
            // later readers of these properties see an empty value.
            migratePoolAlias(properties);

            File homeDir = new File(Config.getProperty("watt.server.homeDir"));
            // Read here so the bundler gets the flag before bundle(); updateNervEmitConfiguration
            // reads the same key again for the bean.
            Boolean emitToEDADefEP = extractBooleanValue(properties, "pg.nerv.PgMenConfiguration.emitToDefaultEndpoint");
            if (homeDir.exists()) {
                // The install root is taken as three levels above the server home: for a home of
                // /a/b/c/d the bundler gets /a.
                File sagHomeDir = homeDir.getParentFile().getParentFile().getParentFile();
                bundler.setSagHome(sagHomeDir.getAbsolutePath());
            } else {
                // Bundling still proceeds below even when the home directory is missing.
                LOG_RES.logger().fatal("0205.0701");
            }

            try {
                // Order matters: undeploy checks the collection flag still held in the bean,
                // setToConfigBean then writes the new flags, and deploy checks the new value, so
                // turning collection off undeploys without redeploying.
                setConfigurationToBundler(emitToEDADefEP);
                bundler.bundle();
                undeployPerfDataIfNeeded();
                setToConfigBean(properties);
                deployPerfDataIfNeeded();
                if (CacheManager.isClusterMember()) {
                    deploymentHelper.loadEdaCommunicationIntoCache();
                }
            } catch (Exception e) {
                // Any exception aborts the remaining steps; its class and message are logged with
                // the stack trace and also queued for the manager.
                Object[] params = new Object[]{e.getClass().getName(), e.getLocalizedMessage()};
                LOG_RES.logger().error("0205.0702", params, e);
                LocalizedMessage msg = LOG_RES.newMessage("0205.0702", params);
                errorMsgs.add(msg.getMessage(locale));
            }
        }
        // Messages collected during this call, including those from migratePoolAlias and
        // startDeployer, are handed to the manager and then cleared so the next notification
        // starts empty.
        if (errorMsgs.size() > 0) {
            for (String nextMsg : errorMsgs) {
                mgr.addMessage(nextMsg);
            }
            errorMsgs.clear();
        }
    }

    private void undeployPerfDataIfNeeded() {
        PgMenEdaConfiguration bean = ConfigManager.inst().getEdaConfigurationBean();
        // This reads the flag before setToConfigBean rewrites it, so it reflects the previous
        // setting; the outcome of these two runs is not checked.
        if (bean.isPdCollectionEnabled()) {
            (new EDAPerformanceDataDeployer(false)).run();
            (new JdbcPerformanceDataDeployer(false)).run();
        } else {
            LOG_RES.logger().debug("0030.0369");
        }
    }

    private void deployPerfDataIfNeeded() {
        PgMenEdaConfiguration bean = ConfigManager.inst().getEdaConfigurationBean();
        // Checked after the bean update, so this follows the newly supplied value.
        if (bean.isPdCollectionEnabled()) {
            startDeployer(new EDAPerformanceDataDeployer(true));
            startDeployer(new JdbcPerformanceDataDeployer(true));
        }
    }

    private void startDeployer(DCProcessor processor) {
        // Runs synchronously in the calling thread; a failure is recorded without stopping the
        // second deployer.
        processor.run();
        if (!processor.isSuccess()) {
            Throwable exc = processor.getThrownException();
            Object[] params = new Object[2];
            // Without a captured exception both message parameters become the literal text "null".
            if (exc != null) {
                params[0] = exc.getClass().getName();
                params[1] = exc.getLocalizedMessage();
            } else {
                params[1] = "null";
                params[0] = "null";
            }
            LOG_RES.logger().error("0030.0367", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0367", params);
            errorMsgs.add(msg.getMessage(locale));
        }
    }

    private void setEdaEmitterToActive() {
        EDAEventEmitter emitterBean = (EDAEventEmitter) ConfigUtil.getInstance().getBean("EDAEventEmitter");
        emitterBean.setActive(true);
    }

    private void setConfigurationToBundler(Boolean emitToEDADefEP) throws Exception {
        bundler.setEmitToEDADefEP(emitToEDADefEP);
        // Stop-on-exception comes from the bean before this update's values are written into it.
        bundler.setStopOnException(getEDABean().isStopOnException());
    }

    private void setToConfigBean(Properties properties) {
        updateErrorEventPublished(properties);
        updateLCEventEnabled(properties);
        updatePVEventEnabled(properties);
        updatePerformanceCollectionEnabledAndReportEnabled(properties);
        updateReportInterval(properties);
        updateNervEmitConfiguration(properties);
    }

    private PgMenEdaConfiguration getEDABean() {
        return ConfigManager.inst().getEdaConfigurationBean();
    }

    private void updateLCEventEnabled(Properties properties) {
        // extractBooleanValue never returns null, so an absent key writes false into the bean
        // rather than leaving it unchanged; the same holds for the other boolean updaters.
        Boolean lcValue = extractBooleanValue(properties, "pg.nerv.PgMenConfiguration.publishLifeCycleEvents");
        if (notNull(lcValue)) {
            getEDABean().setLifeCycleEventPublished(lcValue);
        }
    }

    private void updateErrorEventPublished(Properties properties) {
        Boolean errValue = extractBooleanValue(properties, "pg.nerv.PgMenConfiguration.publishErrorEvents");
        if (notNull(errValue)) {
            getEDABean().setErrorEventPublished(errValue);
        }
    }

    private void updatePVEventEnabled(Properties properties) {
        Boolean pdValue = extractBooleanValue(properties, "pg.nerv.PgMenConfiguration.publishPolicyViolationEvents");
        if (notNull(pdValue)) {
            getEDABean().setPolicyViolationEventPublished(pdValue);
        }
    }

    private void updatePerformanceCollectionEnabledAndReportEnabled(Properties properties) {
        Boolean pdValue = extractBooleanValue(properties, "pg.nerv.PgMenConfiguration.perfDataEnabled");
        if (notNull(pdValue)) {
            getEDABean().setPdCollectionEnabled(pdValue);
        }
    }

    private void updateNervEmitConfiguration(Properties properties) {
        Boolean emitToEDADefEP = extractBooleanValue(properties, "pg.nerv.PgMenConfiguration.emitToDefaultEndpoint");
        Boolean emitToDatabase = extractBooleanValue(properties, "pg.nerv.PgMenConfiguration.emitToSqlEndpoint");
        if (notNull(emitToEDADefEP)) {
            getEDABean().set_emitToEDADefEP(emitToEDADefEP);
        }
        if (notNull(emitToEDADefEP)) {
            getEDABean().set_emitToSqlEP(emitToDatabase);
        }
    }

    private void updateReportInterval(Properties properties) {
        int reportValue = extractIntValue(properties, "pg.nerv.PgMenConfiguration.reportInterval");
        // A missing or non-numeric value gives -1 and leaves the interval untouched; 0 and any
        // positive number are written, e.g. "30" sets 30.
        if (reportValue > -1) {
            getEDABean().setReportInterval(reportValue);
        }
    }

    private void migratePoolAlias(Properties properties) {
        String aliasName = properties.getProperty("pg.nerv.jdbc.functional.pool.alias");
        // A null or empty alias means there is nothing to migrate.
        if (!StringUtils.isEmpty(aliasName)) {
            try {
                // The input carries function=Mediator and function.pool=the alias; the cursor is
                // destroyed once the values are inserted, before the invoke.
                IData input = IDataFactory.create(0);
                IDataCursor idc = input.getCursor();
                idc.insertAfter("function", "Mediator");
                idc.insertAfter("function.pool", aliasName);
                idc.destroy();
                Service.doInvoke("wm.server.jdbcpool", "updateFunctionalAlias", input);
            } catch (Exception e) {
                Object[] params = new Object[]{aliasName, "Mediator", e.getMessage()};
                LOG_RES.logger().error("0205.0624", params);
                LocalizedMessage msg = LOG_RES.newMessage("0205.0624", params);
                errorMsgs.add(msg.getMessage(locale));
            }
            // The key is blanked whether or not the invoke succeeded, so this Properties object no
            // longer carries the alias after the call.
            properties.put("pg.nerv.jdbc.functional.pool.alias", "");
        }
    }

    /**
     * Extract boolean value for the given property key.
     *
     * @param inProps the properties to work on
     * @param inKey the property to validate and possibly use
     * @return the validated property or FALSE if it was not set or was invalid
     */
    private Boolean extractBooleanValue(Properties inProps, String inKey) {
        // A Boolean value is used as is, a String goes through Boolean.valueOf so only "true" in
        // any case gives TRUE (e.g. "yes" gives FALSE), and a missing key or any other type gives
        // FALSE.
        Boolean rc = Boolean.FALSE;
        if (inProps.containsKey(inKey)) {
            Object flagObj = inProps.get(inKey);
            if (flagObj instanceof Boolean) {
                rc = (Boolean) flagObj;
            } else if (flagObj instanceof String) {
                rc = Boolean.valueOf((String) flagObj);
            }
        }
        return rc;
    }

    /**
     * extract the int value for the given property key.
     *
     * @param inProps the properties to work on
     * @param inKey the property to validate and possibly use
     * @return the validated property or -1 if it was not set or was invalid
     */
    private int extractIntValue(Properties inProps, String inKey) {
        int rc = -1;
        if (inProps.containsKey(inKey)) {
            // getProperty returns null for a non-String value, and parseInt(null) throws
            // NumberFormatException, so that case also ends at -1.
            String portString = inProps.getProperty(inKey);
            try {
                rc = Integer.parseInt(portString);
            } catch (NumberFormatException nfe) {
                LOG_RES.logger().warn("0205.0703", portString);
                rc = -1;
            }
        }
        return rc;
    }

    private static boolean notNull(Boolean inBool) {
        return inBool != null;
    }
}
