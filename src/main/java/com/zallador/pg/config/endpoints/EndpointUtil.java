/*
 * Applies read and connect timeouts and SSL credentials to the Axis2 context behind a Synapse
 * message. The read timeout comes from the endpoint definition, or from the shared
 * RoutingEPConfiguration when the endpoint gives zero.
 */
package com.zallador.pg.config.endpoints;

import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.axis2.context.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.endpoints.EndpointDefinition;

public final class EndpointUtil {

	static WmJournalLogger logger = (new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME)).logger();
	public static void setReadTimeout(long timeout, MessageContext axis2Ctx) {
		// A zero or negative timeout leaves the existing Axis2 option unchanged.
		if(timeout>0)
		axis2Ctx.getOptions().setTimeOutInMilliSeconds(timeout);
	}
	
	public static void configureReadTimeout(EndpointDefinition endpointDefn,
			org.apache.synapse.MessageContext synMsgCtx) {
		if (endpointDefn == null  || synMsgCtx == null)
			return;	
        MessageContext axis2Ctx= ConsumerUtil.getAxis2Context(synMsgCtx);
        long duration=endpointDefn.getTimeoutDuration();
        // The fallback value is in seconds: a configured "30" becomes 30000 ms. A null value gives
        // 0, which setReadTimeout then ignores.
        if(duration==0){
        	duration=getDurationFromBean();
        }
        setReadTimeout(duration, axis2Ctx);
        if(logger.isDebugEnabled())
        logger.debug("0050.0278", new Object[]{duration, endpointDefn.getAddress()});

	}
	
	private static long getDurationFromBean(){
		String readTimeout=RoutingEPConfiguration.get_instance().getReadTimeOut();
		long timeoutinLong=0;
		if(readTimeout!=null)
		timeoutinLong=Long.parseLong(readTimeout)*1000;
		return timeoutinLong;
	}

	public static void configureConnectTimeout(EndpointDefinition epDefn,
			org.apache.synapse.MessageContext synMsgCtx, long timeout) {
		
		if (epDefn == null  || synMsgCtx == null)
			return;	
        MessageContext msgCtx = ((Axis2MessageContext) synMsgCtx).getAxis2MessageContext();
		setConnectTimeout(timeout, msgCtx);
		if(logger.isDebugEnabled())
        logger.debug("0050.0277", new Object[]{timeout, epDefn.getAddress()});
	}

	public static void setConnectTimeout(long timeout, MessageContext axis2Ctx) {
		// The value is stored as a string property with no zero check, unlike the read timeout.
		axis2Ctx.setProperty("connectTimeout", timeout + "");
	}

	public static void setupSSL(SSLConfig cfg, MessageContext axis2Ctx) {
		IKeystoreManager keystoreManager = (IKeystoreManager) ConfigUtil.getInstance().getBean("keystore");
		// Without a "keystore" bean, no SSL credentials are set.
		if (keystoreManager != null) {
			keystoreManager.setClientSecurityCredentials(cfg, axis2Ctx);
		}
	}

}
