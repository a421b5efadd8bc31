package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;

/**
 * This interface abstracts the content of a generic policy.
 * <h4>General information on a policy</h4>
 * <ul>
 *     <li>The <b>policy type</b> identifies the broad category of the policy.</li>
 *     <li>The <b>policy name</b> is the name of the policy.</li>
 *     <li>The <b>policy scope</b> specifies the objective of the policy:
 *     <ul>
 *     <li><b>Service</b></li>
 *     <li><b>CollectionKey</b></li>
 *     <li><b>Subscription_Quota</b></li>
 *     </ul>
 *     </li>
 * </ul>
 * <p>
 * A call to any of these methods is not mandatory:
 * <ul>
 * <li>setReportName() : override the value of the report name</li>
 * <li>setApiId() : specify the objective of the policy using its identifier</li>
 * <li>setApiName() : specify the objective of the policy using its name</li>
 * <li>setEvaluationAsynchronous() : explicitly specify whether the policy evaluation should be synchronous versus asynchronous</li>
 * <li>setReportingAsynchronous() : explicitly specify whether reporting should be synchronous versus asynchronous</li>
 * </ul>
 * </p>
 */
public interface IPolicyInfo extends Serializable {
    /**
     * SessionId key
     */
    public static final String SESSION_ID_KEY = "sessionId";

    /**
     * API Id
     */
    public static final String API_ID = "apiId";

    /**
     * Request payload key
     */
    public static final String REQUEST_PAYLOAD_KEY = "reqPayload";

    /**
     * Response payload key
     */
    public static final String RESPONSE_PAYLOAD_KEY = "respPayload";

    /**
     * TOTAL_DATA_SIZE_KEY key
     */
    public static final String TOTAL_DATA_SIZE_KEY = "totalDataSize";

    /**
     * SERVICE_PROVIDER_URL_KEY key
     */
    public static final String SERVICE_PROVIDER_URL_KEY = "providerEndpoint";

    /**
     * key for IS_LOG_INVOCATION_POLICY
     */
    public static final String IS_LOG_INVOCATION_POLICY = "isLogInvocationPolicyActionExists";

    /**
     * Gets policy type which decides which type of policy it is.
     *
     * @return policy type
     */
    PolicyType getPolicyType();

    /**
     * Sets the policy type.
     *
     * @param policyType policy type
     */
    void setPolicyType(PolicyType policyType);

    /**
     * Gets the policy name.
     *
     * @return name of the policy
     */
    String getName();

    /**
     * Sets the policy name.
     *
     * @param name policy name
     */
    void setName(String name);

    /**
     * Get scope of policy
     */
    PolicyScope getScope();

    /**
     * Set scope of this policy
     */
    void setScope(PolicyScope inScope);

    /**
     * Gets the report name.
     *
     * @return name used for reporting, or value of {@link #getName}
     */
    String getReportName();

    /**
     * Sets the report name.
     *
     * @param name report name
     */
    void setReportName(String name);

    /**
     * Returns the <code>apiId</code> attribute associated to the <code>IPolicyInfo</code> instance.
     *
     */
    String getApiId();

    /**
     * Assigns an <code>apiId</code> to the <code>IPolicyInfo</code> instance
     *
     */
    void setApiId(String apiId);

    /**
     * Sets the API name used by the policy.
     *
     * @param apiName API name
     */
    void setApiName(String apiName);

    /**
     * Gets the api name of the policy.
     *
     * @return name of the api the policy belongs to
     */
    String getApiName();

    /**
     * Sets the API version used by the policy.
     *
     * @param apiVersion API version
     */
    void setApiVersion(String apiVersion);

    /**
     * Gets the api version.
     *
     * @return api version
     */
    String getApiVersion();

    /**
     * Is metric data evaluated asynchronously.
     *
     * @return true if asynchronous, false otherwise
     */
    boolean isEvaluationAsynchronous();

    /**
     * Sets whether metric bucket is formed and evalutated asynchronously.
     *
     * @param asynchronous true - asynchronous evaluation.
     */
    void setEvaluationAsynchronous(boolean asynchronous);

    /**
     * Is metric report sent asynchronously.
     *
     * @return true if asynchronous, false otherwise
     */
    boolean isReportingAsynchronous();

    /**
     * Sets whether metric reports are to be sent asynchronously.
     *
     * @param asynchronous true - asynchronous reporting.
     */
    void setReportingAsynchronous(boolean asynchronous);

    /**
     * Helper function to check if this policy is of aggregated type
     *
     * @return True if this policy is aggregated
     */
    boolean isAggregatePolicy();

    /**
     * Get flag to check whether this policy should be evaluated immediately when adding new metric.
     *
     * @return true if policy logic should be triggered during adding new metric
     */
    boolean evaluatePolicyImmediately();

    /**
     * Get flag to check whether this policy should handle the incoming event type.
     *
     * @param eventType incoming event type
     * @return true if policy can handle the incoming event type
     */
    boolean isEventTypeSupported(EventType eventType);

    /**
     * Gets the interval unit used by the runtime policies that need to gather
     * information on a regular time interval.
     *
     * @return the intervalUnit
     */
    String getIntervalUnit();

    /**
     * Sets the interval unit used by the runtime policies that need to gather
     * information on a regular time interval.
     *
     * @param intervalUnit the intervalUnit to set
     */
    void setIntervalUnit(String intervalUnit);

    /**
     * Gets the actual interval in the user-defined unit used by the runtime
     * policies that need to gather information on a regular time interval.
     *
     * @return the actualInterval
     */
    String getActualInterval();

    /**
     * Sets the actual interval in the user-defined unit used by the runtime
     * policies that need to gather information on a regular time interval.
     *
     * @param actualInterval the actualInterval to set
     */
    void setActualInterval(String actualInterval);

    /**
     * Boxed Boolean, so implementations may return null; EventPolicyInfo starts it at false.
     * Callers that unbox it into a boolean get a NullPointerException if a null was set.
     * ScopedEventPolicyInfo carries the wrapper's value over when it copies an SlaPolicyInfo, so a
     * value set before wrapping is kept in the copy.
     */
    Boolean getUseSeparateCounter();
    /**
     * Accepts null, which is stored as is. Because IPolicyInfo is Serializable, the flag travels
     * with the policy when instances are serialized, just like the name, type and intervals.
     */
    void setUseSeparateCounter(Boolean flag);
}
