package com.zallador.pg.evaluate.validators;

import com.zallador.pg.evaluate.Parameter;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.synapse.MessageContext;
import org.apache.synapse.util.xpath.SynapseXPath;

/**
 * Validates the request against the XPath expression. 
 * If the request has the XPath expression evaluated to a non-empty value, then it is allowed to proceed further to target.
 * Otherwise a policy violation exception will be thrown
 */
public class XpathBasedValidator implements IValidator{
	/**
	 * This logger is passed only to the XPath evaluation. The failure error below goes through the
	 * logger shared by IValidator.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(XpathBasedValidator.class, PGLoggingResources.LoggingFacility.CORE);
	private static WmJournalLogger logger = LOG_RES.logger();
	
    public boolean validate(Parameter parameterToBeValidated,MessageContext ctx,boolean authenticate) {
                boolean isSuccessful = false;
                String result= null;
                try{             
                        SynapseXPath expr = (SynapseXPath) ctx.getProperty("pg.consumer.xpe");
                        if(expr!=null){
                                result = PGMediatorUtility.getXPathTokenFromRequest(ctx, expr,logger);
                                // A null or empty result fails, while any non-empty value passes.
                                // The value is not compared with consumer tokens.
                                if(result!=null && !"".equals(result))
                                        isSuccessful = true;
                        }else
                                isSuccessful = false;   
                }catch(Exception e){
                        isSuccessful= false;
                }
                if(!isSuccessful){
                	log.error("0070.0104");
                }
                return isSuccessful;
        }

}
