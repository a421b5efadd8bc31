/*
 * Checks each message against the configured cache criteria. On a match it stores a cache key, a
 * payload size limit and a time-to-live as message-context properties for later steps to read; on
 * no match it only logs at debug level. The check and the key read run together under a lock on
 * the shared criteria object. Setters configure the fields before mediation.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.synapse.MessageContext;

@SupportedServiceTypes({  ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK ,ServiceType.REST,ServiceType.ODATA })
public class CacheServiceResultMediator extends NamedAbstractMediator {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(CacheServiceResultMediator.class,
            PGLoggingResources.LoggingFacility.MEDIATORS);
	// One generator shared by all instances; here it only reads the message's correlation ID.
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	private static WmJournalLogger log = LOG_RES.logger();
	private int maxNoElements;
	private int payloadSizeInKB = 0;
	private CacheCriteriaAny anyCriteria =null;
	// Passed through as a string without parsing.
	private String ttl;
    // Empty rather than null, so the debug messages show an empty name when none is configured.
    private String virtualServiceName ="";
    
	@Override
	public boolean mediate(MessageContext synCtx) {
        // The correlation ID is used only in the debug log arguments.
        String corrID = pgUgen.getCorrelationIDFromMsgCntx(synCtx);
		boolean criteriaSatisified;
		String criteriaKey;
		// anyCriteria must be set before mediation.
		synchronized (anyCriteria) {
			criteriaSatisified = anyCriteria.isCriteriaSatisified(synCtx, log);
			// The key is read inside the same lock as the check, so any other code that locks this
			// criteria object cannot run between the two.
			criteriaKey = criteriaSatisified ? anyCriteria.getKey() : null;
		}
		if(criteriaSatisified){
	          String inUrl = (String)MessageContextUtils.getProperty(synCtx, "TransportInURL");
			  String httpMethod=(String) MessageContextUtils.getProperty(synCtx, "HTTP_METHOD_OBJECT");
             // The key is the criteria key, then the URL, then the method. "k", "/svc/a" and "GET"
             // give "k/svc/aGET", so different URLs or methods never share an entry. A null URL
             // appends "null".
             MessageContextUtils.setProperty(synCtx,"pg.service.result.cache.key" ,criteriaKey+inUrl+httpMethod);
            // Published in KB as configured; 0 is the default when unset.
            MessageContextUtils.setProperty(synCtx,"Max_Payload_size",getPayloadSizeInKB());
            // The stored value is the configured string as is, or null if it was never set.
            MessageContextUtils.setProperty(synCtx,"ServiceResultCacheElementTimeToLive" ,getTtl());
            // The guard skips building the argument array when debug logging is off.
            if(log.isDebugEnabled()){
                log.debug("0070.0111",new Object[] {corrID ,getVirtualServiceName()});
            }
         }
		 else{
             if(log.isDebugEnabled()){
                 log.debug("0070.0112",new Object[] {corrID,getVirtualServiceName()});
             }
		 }
		// Returns true in both branches, so the flow goes on whether or not the criteria matched.
		return true;
	}

    public String getVirtualServiceName() {
		return virtualServiceName;
	}
	public void setVirtualServiceName(String virtualServiceName) {
		this.virtualServiceName = virtualServiceName;
	}
	public String getTtl() {
		return ttl;
	}
	public void setTtl(String ttl) {
		this.ttl = ttl;
	}

	public int getMaxNoElements() {
		return maxNoElements;
	}

	public void setMaxNoElements(int maxNoElements) {
		this.maxNoElements = maxNoElements;
	}
	public CacheCriteriaAny getAnyCriteria() {
		return anyCriteria;
	}
	public void setAnyCriteria(CacheCriteriaAny anyCriteria) {
		this.anyCriteria = anyCriteria;
	}
	public int getPayloadSizeInKB() {
		return payloadSizeInKB;
	}
	public void setPayloadSizeInKB(int payloadSizeInKB) {
		this.payloadSizeInKB = payloadSizeInKB;
	}

}
