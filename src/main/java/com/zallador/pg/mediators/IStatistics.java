package com.zallador.pg.mediators;

/**
 * Interface used to incr/decr the number of messages
 * the Mediation layer is processing. 
 */
public interface IStatistics {
	
	 /**
	  * Implicitly public static final. Each addInFlightServiceCount call should be matched by one
	  * decrementInFlightServiceCount call for the same service name.
	  */
	 static final String BEAN_NAME = "iStatistics";
	
	/**
     * API to increase the message-in-flight count
     * for the given service
     * @param serviceName
     * name of the service
     */
    public void addInFlightServiceCount(String serviceName);
    
    /**
     * API to decrease the message-in-flight count
     * for the given service
     * @param serviceName
     * name of the service
     */
    public void decrementInFlightServiceCount(String serviceName);
    
    /**
     * API to get the service in-flight count
     * for the given service
     * @param serviceName
     * name of the service
     * @return
     * number of service in-flight request from the metric
     */
    public long getInFlightServiceCount(String serviceName);
}
