package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * 
 * NonPremptiveAuthMediator fails a service invocation on detection of missing authentication header.
 * 
 */
@SupportedServiceTypes(value = { ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK })
public class NonPremptiveAuthMediator extends NamedAbstractMediator {
	
	private final static PGLoggingResources LOG_RES = new PGLoggingResources(NonPremptiveAuthMediator.class,PGLoggingResources.LoggingFacility.MEDIATORS);
	private final static WmJournalLogger logger = LOG_RES.logger();
	private final static PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	/**
	 * Get the type of mediator
	 */
	public String getType() {
		return this.getClass().getName();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean mediate(MessageContext synCtx) {

		/*
		 * If there is no header set it to drop the transaction event
		 * 
		 * Make sure it is not a REST request
		 * Get the authorization header
		 * If it is blank
		 */
		
		if (synCtx instanceof RestMessageContext) return true;
        
		// Only non-REST contexts reach this point.
		String sAuth = HttpUtils.getAuthorizationHeader(synCtx);
		// A null, empty or whitespace-only header all count as missing. The flag is set on every
		// call, so a missing header also suppresses event publishing.
		boolean skipEventPublish = StringUtils.isBlank(sAuth);
		MessageContextUtils.setProperty(synCtx, "SKIP_EVENT_PUBLISH", skipEventPublish);
		
		/*
		 * If Authorization header is missing, throw an exception
		 */
		
		if (skipEventPublish){
			// The 401 status is set before the exception is thrown, so the response reports an
			// authentication failure.
			HttpUtils.setErrorCode(synCtx, 401);
			
			if (logger.isDebugEnabled()){
				logger.debug("0070.0113", pgUgen.getCorrelationIDFromMsgCntx(synCtx));
			}
			
			throw getPolicyViolationException(synCtx, this.getClass(), "0070.0010");
		}
		
		return true;
	}
}
