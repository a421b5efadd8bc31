/*
 * Static entry points to PgMen services. The publisher is a static field that FactoryConfigHelper
 * can set; if it is still null, getPublisher fills it with the CollectionManager singleton and
 * keeps it. getReporter always returns the CollectionManager singleton, whatever publisher was
 * set. getRegistry builds a new PolicyActionFactory on each call from the beans held by
 * ConfigManager.
 */
package com.zallador.pg.pgmen;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.collectors.CollectionManager;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.policy.IntervalManager;
import com.zallador.pg.pgmen.policy.PolicyActionFactory;

import java.util.Map;

/***
 * Factory providing the various entry points to the public PgMen interfaces.
 */
public class PgMenFactory {
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PgMenFactory.class, PGLoggingResources.LoggingFacility.MEN);
    
    /**
     * Written by FactoryConfigHelper.setPublisher and by the lazy default in getPublisher; a later
     * setPublisher replaces the default.
     */
    protected static IMetricQueue myPublisher;

    /** Falls back to the collection manager unless a publisher has been set. */
    public static IMetricQueue getPublisher() {
        if (myPublisher == null) {
            myPublisher = CollectionManager.inst();
        }
        return myPublisher;
    }

    public static IMetricReporter getReporter() {
        return CollectionManager.inst();
    }

    public static PgMenConfiguration getConfigBean() throws PgMenException {
        return ConfigManager.inst().getConfigurationBean();
    }
    
    public static IPolicyActionRegistry getRegistry() {
        PgMenConfiguration beanConfig = getConfigBean();
        // A new registry is built on every call, from the main, EDA, ES and API portal
        // configuration beans.
        PolicyActionFactory polFact = new PolicyActionFactory(beanConfig, ConfigManager.inst().getEdaConfigurationBean(), ConfigManager.inst().getEsConfigurationBean(),ConfigManager.inst().getAPIPortalConfigurationBean());
        return polFact;
    }
    
    public static Map<String, Integer> getQueueSizes() {
        return IntervalManager.inst().getQueueSizes();
    }

    private static class I18NFactory {
        protected final String BUNDLE_NAME = LOG_RES.bundleName();
        protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
        
        /**
         * Logs the error under the same key before returning the localized exception, leaving it
         * to the caller to throw it.
         */
        public PgMenException makeError(String msgKey, Object[] substParams) {
            LOG_RES.logger().error(msgKey, substParams);
            return new PgMenException(BUNDLE_NAME, msgKey, substParams, CLASS_LOADER);
        }
    }
}
