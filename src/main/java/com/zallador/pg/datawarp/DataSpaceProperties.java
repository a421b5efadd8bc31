/*
 * Holds three dataspace timings in milliseconds: the gossip interval, the time to fail and the
 * warmup time. Until registerObservers runs, they keep their built-in defaults of 3000, 30000 and
 * 300000, or the values given to the three-argument constructor. registerObservers looks up the
 * extended-properties observer bean and registers one LongPropertyObserver per property. Each
 * observer's constructor reads the property's current value at once and writes it into its field
 * through a setter lambda. Later changes reach the same lambda through onChange, and the getters
 * return whatever was last set.
 */
package com.zallador.pg.datawarp;

import com.zallador.apigateway.api.observer.ExtendedPropertyObserver;
import com.zallador.apigateway.api.observer.IExtendedPropertiesObserver;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.BaseUtils;

import java.util.function.BiConsumer;

/**
 * Enables observability of some dataspace related properties and a few other convenience methods to parse out the various
 * values
 */
public final class DataSpaceProperties {
    private static final ILoggingResources
        LOG_RES =
        ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(DataSpaceProperties.class,
                                                                              ILoggerProvider.LoggingFacility.DATASPACE
        );
    private static final ILogger LOGGER = LOG_RES.logger();
    /**
     * These defaults match the fallback values passed to the observers below, so a missing
     * property leaves the timing unchanged.
     */
    private long gossipInterval = 3000;
    private long timeToFail = 30000;
    private long warmupTime = 300000;

    public DataSpaceProperties() {
    }

    /**
     * Values are taken as milliseconds and stored as given. Unlike property values, they are not
     * multiplied by 1000.
     */
    public DataSpaceProperties(final long gossipInterval, final long timeToFail, final long warmupTime) {
        this.gossipInterval = gossipInterval;
        this.timeToFail = timeToFail;
        this.warmupTime = warmupTime;
    }

    public void registerObservers() {
        LOGGER.traceString(() -> "Registering observers for changes to the properties pg_Dataspace_GossipInterval, pg_Dataspace_TimeToFail and pg_Dataspace_WarmupTime...");
        IExtendedPropertiesObserver
            observer =
            (IExtendedPropertiesObserver) ConfigProvider.getInstance()
                .getBeanProvider()
                .getBean("extendedPropertiesObserver");
        // Without the bean, the method returns quietly and nothing is registered, so the fields
        // keep their current values.
        if (observer == null) {
            return;
        }
        // The third argument is the millisecond fallback used when the property has no value.
        // Creating the observer already overwrites the field.
        observer.registerObserver(new LongPropertyObserver("pg_Dataspace_GossipInterval",
                                                           (newVal, oldVal) -> gossipInterval = newVal,
                                                           3000
        ));
        observer.registerObserver(new LongPropertyObserver("pg_Dataspace_TimeToFail",
                                                           (newVal, oldVal) -> timeToFail = newVal,
                                                           30000
        ));
        observer.registerObserver(new LongPropertyObserver("pg_Dataspace_WarmupTime",
                                                           (newVal, oldVal) -> warmupTime = newVal,
                                                           300000
        ));
    }

    public long getGossipIntervalInMillis() {
        return gossipInterval;
    }

    public long getTimeToFailInMillis() {
        return timeToFail;
    }

    public long getWarmupTimeInMillis() {
        return warmupTime;
    }

    /**
     * Bridges one extended property to a long field, turning the configured number of seconds into
     * milliseconds.
     */
    private static class LongPropertyObserver implements ExtendedPropertyObserver<Long> {
        private String propertyName;
        private BiConsumer<Long, Long> listener;
        private long defaultValue;

        public LongPropertyObserver(final String propertyName, final BiConsumer<Long, Long> listener, final long defaultValue) {
            this.listener = listener;
            this.propertyName = propertyName;
            this.defaultValue = defaultValue;
            Object
                val =
                BaseUtils.getConfigurationPropertyValue("extended", propertyName);
            LOGGER.traceString(() -> "Observer detected a change in the property " + propertyName + " with new value " + val);
            // Example: a configured value of "5" stores 5000 and an absent value stores the
            // default. The default is passed as the old value. Text that is not numeric makes
            // Long.parseLong throw NumberFormatException here, which ends registerObservers early.
            this.listener.accept(val == null ? defaultValue : Long.parseLong(val.toString()) * 1000, defaultValue);
        }

        public String getPropertyName() {
            return propertyName;
        }

        @Override
        public void onChange(final Long newVal, final Long oldVal) {
            listener.accept(newVal, oldVal);
        }

        @Override
        public Long convert(Object val) {
            // Uses the same rule as the constructor: null gives the default, and anything else is
            // parsed as seconds and multiplied by 1000.
            if (val == null) {
                return defaultValue;
            }
            return Long.parseLong(val.toString()) * 1000;
        }
    }
}
