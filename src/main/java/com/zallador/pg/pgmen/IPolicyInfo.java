package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.Map;

/**
 * Implementations are Serializable, so any fields they add must be serializable as well.
 */
public interface IPolicyInfo extends Serializable {
    public static final String SESSION_ID_KEY = "sessionId";
    public static final String CS_SERVICE_KEY = "cs_service_key";
    /**
     * PGAxisFreeMen checks the same literal strings as service parameter names to decide whether
     * payloads and data size are captured. Renaming a key in only one place would make the two
     * disagree.
     */
    public static final String REQUEST_PAYLOAD_KEY = "reqPayload";
    public static final String RESPONSE_PAYLOAD_KEY = "respPayload";
    /**
     * The data size is filled only when this parameter or the matching payload parameter is
     * present on the service.
     */
    public static final String TOTAL_DATA_SIZE_KEY = "totalDataSize";
    public static final String SERVICE_PROVIDER_URL_KEY = "providerEndpoint";

    /**
     * Gets the IS internal policy type identifier.
     */
    PolicyType getPolicyType();
    
    public void setPolicyType(PolicyType inType);

    /**
     * Gets a human-readable description, which might be rendered in the policy's Management UI.
     */
    String getName();
    
    public void setName(String inName);

    /**
     * Gets a human-readable description, which might be rendered in the policy's report White Page.
     */
    String getReportName();

    void setReportName(String inReportName);

    /**
     * Gets the name of the Virtual Service the RT policy is associated with.
     */
    String getServiceName();

    /** Set with full comp.name.vN.pub value */
    void setServiceName(String inSvcName);
    
    /** Set with comp."NameWithoutVn/Pub" value */
    void setServiceDisplayName(String inBareSvcName);
    
    /**
     * Gets the display name of the Virtual Service the RT policy is associated with.
     */
    String getServiceDisplayName();

    /**
     * Sets the virtual service's version associated with the RT policy.
     */
    void setServiceVersion(String inServiceVersion);

    /**
     * Gets the version of the Virtual Service associated with the RT policy.
     */
    String getServiceVersion();

    /**
     * Gets the BRM identifier, which particularly refers to a Virtual Service, when registering the
     * RT policies (action scope) in the BRM.
     */
    String getServiceKey();
    
    void setServiceKey(String inServiceKey);

    /**
     * Gets the policy's scope, a member of a declared set of possible policy scope types.
     */
    PolicyScope getScope();
    
    void setScope(PolicyScope inScope);
    
    /**
     * The two asynchronous flags are independent. Evaluation and reporting can each be switched
     * separately.
     */
    boolean isEvaluationAsynchronous();

    void setEvaluationAsynchronous(boolean inEvalAsync);
    
    boolean isReportingAsynchronous();

    void setReportingAsynchronous(boolean inRepAsync);
   
    /**
     * Whether this policy utilizes aggregate (time window based) information, collected from many
     * requests. If this is the case, the service invoke events posted downstream to item-managers
     * are evaluated regardless of their success/fault status. As only successful invinkes can be
     * counted, only interesting ones to be passed on. 
     * 
     * @return true if this is an aggregate policy
     */
    public boolean isAggregatePolicy();
    
    /**
     * By default all policies always get evaluated only upon reception of a response.
     * Policies returning true here are evaluated earlier, to prevent further messages acceptance.
     */
    public boolean evaluatePolicyImmediately();
    
    /**
     * Check whether the specified eventType is supported by the policy.
     * 
     * @param eventType
     * @return true if the eventType is fully supported
     */
    public boolean isEventTypeSupported(EventType eventType);

    /** The API's id: the service name. */
    default String getApiId() {
        return getServiceName();
    }

    default void setApiId(String apiId) {
        setServiceName(apiId);
    }

    /** The API's name: the service display name. */
    default String getApiName() {
        return getServiceDisplayName();
    }

    default void setApiName(String apiName) {
        setServiceDisplayName(apiName);
    }

    default String getApiVersion() {
        return getServiceVersion();
    }

    default void setApiVersion(String apiVersion) {
        setServiceVersion(apiVersion);
    }

    /**
     * Gets the interval unit used by the runtime policies that need to gather
     * information on a regular time interval.
     */
    String getIntervalUnit();

    void setIntervalUnit(String intervalUnit);

    /**
     * Gets the actual interval in the user-defined unit used by the runtime
     * policies that need to gather information on a regular time interval.
     */
    String getActualInterval();

    void setActualInterval(String actualInterval);

    /**
     * Whether the throttle policy uses a separate counter rather than an existing one.
     */
    Boolean getUseSeparateCounter();

    void setUseSeparateCounter(Boolean flag);

    /**
     * Gets the destination configurations, one per destination type.
     */
    Map<DestinationConfigType, DestinationConfig> getDestinationConfigs();

    /**
     * Sets a destination configuration, replacing the one of the same type.
     *
     * @return the previous configuration of the same type, or {@code null}
     */
    DestinationConfig setDestinationConfig(DestinationConfig destinationConfig);
}
