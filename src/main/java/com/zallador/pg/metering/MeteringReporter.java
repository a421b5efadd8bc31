/*
 * Counts gateway API invocations through a usage-measurement agent, active only when the
 * meteringEnabled system property parses as true. initializeMeteringMeasurements must run first.
 * It reads that property, builds a single measurement with one count measure for the productCode
 * property and the given license path, and stores the tenantId property. reportInvocation then
 * starts and completes one measurement per call for that tenant, and getAccumulatedInvocations
 * reads back its count entry. If setup throws, metering is switched off, so later calls do
 * nothing.
 */
package com.zallador.pg.metering;

import com.zallador.metering.agent.Measure;
import com.zallador.metering.agent.UsageMeasurement;
import com.zallador.metering.agent.measures.CountMeasure;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.Map;

public class MeteringReporter {

    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(MeteringReporter.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    private static UsageMeasurement invocationMeasure;
    private static String tenantId;
    /**
     * Stays false until initialization succeeds; reportInvocation and getAccumulatedInvocations
     * check it before touching invocationMeasure.
     */
    private static boolean isMeteringEnabled;
    /**
     * Key looked up in the map returned by getMeasures.
     */
    private static final String COUNT = "count";

    /**
     * This method is used to report invocations for gateway.
     */
    public static void reportInvocation() {
        if (isMeteringEnabled) {
            try {
                // Any exception from start is only logged and never reaches the caller.
                invocationMeasure.start(tenantId, new String[0]);
            } catch (Exception e) {
                LOG_RES.logger().errorString("Error while metering for API Gateway" + e.getMessage());
            } finally {
                // Sits in finally so complete runs even when start throws.
                invocationMeasure.complete(tenantId, new String[0]);
            }
        }
    }

    /**
     * This method is used to initialize metering module using the licence file
     * at the given path.
     *
     * @param licenseFilePath : the path in which licence file is placed.
     */
    public static void initializeMeteringMeasurements(String licenseFilePath) {
        try {
            // parseBoolean returns false for a missing property or any value other than true
            // (ignoring case), so metering is off by default.
            isMeteringEnabled = Boolean
                    .parseBoolean(System.getProperty("meteringEnabled"));
            if (isMeteringEnabled) {
                LOG_RES.logger().info("0001.8889",
                        new Object[] { "Initializing metering with license file in " + licenseFilePath });
                invocationMeasure = UsageMeasurement.builder()
                        .forProduct(System.getProperty("productCode"))
                        .licenseFileInfo(licenseFilePath).measure(new Measure[] { new CountMeasure("ApiCallsNumber") })
                        .build();
                tenantId = System.getProperty("tenantId");
            }
        } catch (Exception e) {
            LOG_RES.logger().errorString("Error while initializing metering agent" + e.getMessage());
            // Any setup exception, including one from the builder, leaves metering disabled
            // instead of failing the caller.
            isMeteringEnabled = false;
            LOG_RES.logger().errorString("Metering agent is not initialized properly. Turning off metering module");
        }

    }

    /**
     * @return the count number of invocations for gateway, or 0 when metering is
     *         disabled or no count is available.
     */
    public static long getAccumulatedInvocations() {
        final long[] count = { 0 };
        if (isMeteringEnabled) {
            Map<String, Long> meteringMeasures = invocationMeasure.getMeasures(tenantId);
            // A null map or a missing count key leaves the result at 0.
            if (meteringMeasures != null && meteringMeasures.containsKey(COUNT)) {
                count[0] = meteringMeasures.get(COUNT).longValue();
            }
        }
        return count[0];
    }

}
