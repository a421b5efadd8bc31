/*
 * Decides whether a request belongs to a given consumer by reading a SynapseXPath expression that
 * was stored on the message context under "pg.consumer.xpe", evaluating it against the request,
 * and testing whether the extracted token is one of the consumer's tokens. Each call also writes
 * the extracted value and the outcome to the trace log, together with the message's correlation
 * ID.
 */
package com.zallador.pg.evaluate.consumer.identifier.checkers;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.MediatorNames;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.synapse.MessageContext;
import org.apache.synapse.util.xpath.SynapseXPath;

/**
 * Validates XPATH expression against the Consumer tokens
 */
public class XpathChecker implements IChecker{
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(XpathChecker.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	private static WmJournalLogger logger = LOG_RES.logger();
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	
	public boolean check(Consumer consumer, MessageContext msgCntx) {
		boolean ret = false;
		String  result= null;
		SynapseXPath expr = (SynapseXPath) msgCntx.getProperty("pg.consumer.xpe");
		// With no expression on the context the check fails and result stays null, so the trace
		// entry then logs a null value.
		if(expr!=null){
			result = PGMediatorUtility.getXPathTokenFromRequest(msgCntx, expr,logger);
			if(consumer.getTokens().contains(result))
				ret = true;
		}else
			ret = false;
		
		if(logger.isTraceEnabled()){
			logger.trace("0070.0146", new Object[]{
					pgUgen.getCorrelationIDFromMsgCntx(msgCntx),
					MediatorNames.EVALUATE_XPATH_EXP.getName(), 
					"Expression",
					result,
					Boolean.valueOf(ret)});
		}
		
		return ret;
	}

}
