/*
 * Keeps one error counter per gateway component, and creates a counter for every enum constant
 * when the class loads. Callers bump a component's counter through incrementErrorCount.
 * getErrorCounts copies the current values into a new map, so that snapshot stays fixed while
 * counting continues. The map itself is not changed after static setup; only the AtomicLong values
 * change, so concurrent increments are not lost.
 */
package com.zallador.pg.metrics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class ComponentMetrics {

    public static enum Component {
        ELASTICSEARCH("elasticsearch"),
        PORTAL("portal"),
        CENTRASITE("centrasite"),
        DATABASE_DESTINATION("database-destination"),
        DIGITAL_EVENTS_DESTINATION("digital-events-destination"),
        ELASTICSEARCH_DESTINATION("elasticsearch-destination"),
        EMAIL_DESTINATION("email-destination"),
        SNMP_DESTINATION("snmp-destination"),
        CUSTOM_DESTINATION("custom-destination"),
        DASHBOARD("dashboard"),
        SAML_SSO("saml-sso"),
        SERVICE_REGISTRY("service-registry"),

        AWS_CONFIGURATION("aws-configuration"),

        INTEGRATION_SERVER("integration-server"),

        SERVICE_MESH("app-mesh");

        /**
         * Lower-case label returned by toString, for example app-mesh for SERVICE_MESH.
         */
        String name;

        private Component(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static HashMap<Component, AtomicLong> errorCount = new HashMap<>();

    static {
        for (Component component : Component.values()) {
            errorCount.put(component, new AtomicLong(0));
        }
    }

    private ComponentMetrics() {

    }

    public static void incrementErrorCount(Component component) {
        errorCount.get(component).incrementAndGet();
    }

    public static Map<Component, Long> getErrorCounts() {
        HashMap<Component, Long> counts = new HashMap<>();
        for (Map.Entry<Component, AtomicLong> entry : errorCount.entrySet()) {
            Component component = entry.getKey();
            AtomicLong count = entry.getValue();
            counts.put(component, count.get());
        }
        return counts;
    }

}
