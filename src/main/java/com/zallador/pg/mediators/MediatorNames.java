package com.zallador.pg.mediators;

/**
 * Enumerator which provides the list of mediator names/policy type/class for
 * enforcements of mediator on the incoming and outgoing messages
 */
public enum MediatorNames {
    LOG_INVOCATION("Log Invocation"),
    LOG_MSP("Monitor Service Performance"),
    LOG_SLA("Monitor Service Level Agreement"),
    ID_CONSUMER("ID Consumer"),
    EVALUATE_HOSTNAME("Evaluate Hostname"),
    /**
     * The display name keeps its trailing space, so exact string comparisons must include it.
     */
    EVALUATE_WSS_HOST("Evaluate WSS Username "),
    EVALUATE_IP_ADDRESS("Evaluate IP Address Range"),
    EVALUATE_HTTP_BASIC("Evaluate HTTP Basic Authentication"),
    EVALUATE_API("Evaluate API"),
    EVALUATE_CERT("Evaluate WSS X.509 Certificate"),
    EVALUATE_CLIENT_CERT("Evaluate Client Certificate for SSL connectivity"),
    EVALUATE_XPATH_EXP("Evaluate XPath"),
    ROUTING_STRAIGHT("Straight Through Routing"),
    ROUTING_CONTENT_BASED("Content Based Routing"),
    ROUTING_CONTEXT_BASED("Context Based Routing"),
    ROUTING_LOAD_BALANCER("Load Balancing and Failover Routing"),
    ROUTING_JMS("JMS Routing Rule"),
    ROUTING_THROTTLING("Throttling Traffic Optimization"),
    NTLM_AUTH("NTLM Authentication"),
    OAUTH_AUTH("OAuth2 Authentication"),
    SET_CUSTOM_HEADERS("Set Custom Headers"),
    CUSTOM_RESP_MSG("Custom Response Message"),
    XSLT_TRANSFORM("XSLT Transformation"), 
    INVOKE_ESB("Invoke ESB"), 
    LAZY_XSLT("Lazy XSLT"),
    OR_MEDIATOR("OR Mediator"), 
    AND_MEDIATOR("AND Mediator"),
    CONDITION_MEDIATOR("Condition Mediator");
    	    
    
    /**
     * Set once by the constructor. Every constant has a distinct display string.
     */
    private String policyName=null;

    /**
     * This constructor is used to initialise the enum name and its value.
     * 
     * @param policyName
     *            name of the policy string value
     */
    private MediatorNames(String policyName) {
	this.policyName = policyName;
    }

    /**
     * Gets the policy name (e.g. straight routing)
     * 
     * @return the policy name
     */
    public String getName() {
	// Returns the display text; for example, ROUTING_STRAIGHT gives "Straight Through Routing".
	// Use name() for the constant identifier.
	return policyName;
    }
}
