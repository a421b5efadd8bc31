/*
 * Pairs each UDDI keyed reference used for management metrics with a short display name and its
 * UDDI key string. Callers read the key through getKey and the label through getName. The
 * constants cover service, binding, operation and target identification, the start and end of a
 * metrics interval, and the individual metric values with their reference.
 */
package com.zallador.pg.pgmen.events.uddi;

public enum KeyedReferenceTypes {
    SERVICE_KEY("Service Key", "uddi:centrasite.com:management:service.key"),
    SERVICE_BINDING_KEY("Service Binding Key", "uddi:centrasite.com:management:service.binding.key"),
    OPERATION_NAME("Operation Name", "uddi:centrasite.com:management:service.operation"),
    TARGET_NAME("Target", "uddi:centrasite.com:management:target"),
    METRICS_TYPE("Metrics", "uddi:centrasite.com:management:metrics:types"),
    INTERVAL_START("StartDateTime", "uddi:centrasite.com:management:start.datetime"),
    INTERVAL_STOP("EndDateTime", "uddi:centrasite.com:management:end.datetime"),
    SERVICE_LIVELINESS("liveliness", "uddi:centrasite.com:management:metrics:service.liveliness"),
    SERVICE_AVAILABILITY("availability", "uddi:centrasite.com:management:metrics:availability"),
    INCLUDE_FAULTS("includeFaults", "uddi:centrasite.com:management:metrics:include.faults"),
	AVG_RESP_TIME("avgRespTime", "uddi:centrasite.com:management:metrics:average.response.time"),
	TOTAL_COUNT("totalCount", "uddi:centrasite.com:management:metrics:total.request.count"),
    SUCCESS_COUNT("successCount", "uddi:centrasite.com:management:metrics:success.request.count"),
	FAULT_COUNT("faultCount", "uddi:centrasite.com:management:metrics:fault.request.count"),
	MIN_RESP_TIME("minRespTime", "uddi:centrasite.com:management:metrics:minimum.response.time"),
	MAX_RESP_TIME("maxRespTime", "uddi:centrasite.com:management:metrics:maximum.response.time"),
	METRICS_REF("metricsRef", "uddi:centrasite.com:management:metrics:reference");

    /**
     * Both fields are set once in the constructor and never reassigned.
     */
    private String key = null;
    private String name = null;

    /**
     * Takes the name first and the key second, although the fields are declared in the opposite
     * order, so each constant lists its display name before its key.
     */
    private KeyedReferenceTypes(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
