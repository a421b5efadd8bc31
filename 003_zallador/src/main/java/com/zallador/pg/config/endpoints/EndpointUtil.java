/*
 * Static helpers that apply per-endpoint transport settings to an Axis2 message context before a
 * backend call: read and connect timeouts, SSL client credentials, the HTTP method and the target
 * URL. A timeout comes from the endpoint definition. When that is 0, it falls back to an extended
 * configuration value given in seconds and converted to milliseconds. Each applied timeout is also
 * reported to GatewayTracer.instance. The read timeout goes into the Axis2 options. The connect
 * timeout is stored as a string property named "connectTimeout".
 */
package com.zallador.pg.config.endpoints;

import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import org.apache.axis2.context.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.endpoints.EndpointDefinition;

public final class EndpointUtil {

	static PGLogger logger = new PGLoggingResources(ILoggerProvider.LoggingFacility.ROUTING).logger();

    public static void setReadTimeout(long timeout, MessageContext axis2Ctx) {
        // Values of zero or below are not applied, and Axis2 keeps its own setting. With no
        // endpoint timeout and no "pg.endpoint.readTimeout" the duration is 0 and nothing is set,
        // although the debug line still reports 0ms.
        if (timeout > 0) {
            ((GatewayTracer) GatewayTracer.instance.get()).output("Read Timeout (in milliseconds)", () -> timeout);
            axis2Ctx.getOptions().setTimeOutInMilliSeconds(timeout);
        }
    }

    public static void configureReadTimeout(EndpointDefinition endpointDefn, org.apache.synapse.MessageContext synMsgCtx) {
        if ((endpointDefn != null) && (synMsgCtx!=null)) {
            MessageContext axis2Ctx = MessageContextUtils.getAxis2Context(synMsgCtx);
            long duration = endpointDefn.getTimeoutDuration();
            // A timeout duration of 0 means the endpoint has no value of its own.
            if(duration == 0){
            	duration = getDefaultReadTimeout();
            }
            setReadTimeout(duration, axis2Ctx);
            final String durationStr = String.valueOf(duration);
            logger.debugString(() -> "Set read timeout to " + durationStr + "ms for EP: " + endpointDefn.getAddress());
        }
    }

    public static long getDefaultConnectTimeout(){
        long connectTimeout = 0;
        String connectTimeoutStr = BaseCommonUtils.getExtendedConfigurationStringValue("pg.endpoint.connectionTimeout");
        if(connectTimeoutStr != null){
        	// The setting is in seconds, so "30" becomes 30000 ms. A non-numeric value throws
        	// NumberFormatException.
        	connectTimeout = Long.parseLong(connectTimeoutStr) * 1000;
        }
        return connectTimeout;
    }

    public static long getDefaultReadTimeout(){
    	long readTimeout = 0;
        String readTimeoutStr = BaseCommonUtils.getExtendedConfigurationStringValue("pg.endpoint.readTimeout");
        if(readTimeoutStr != null){
        	readTimeout = Long.parseLong(readTimeoutStr) * 1000;
        }
        return readTimeout;
    }
    
    
    public static void configureConnectTimeout(EndpointDefinition epDefn, org.apache.synapse.MessageContext synMsgCtx, long timeout) {
        if ((epDefn != null) && (synMsgCtx!=null)) {
            // Assumes an Axis2MessageContext and throws ClassCastException otherwise.
            MessageContext msgCtx = ((Axis2MessageContext) synMsgCtx).getAxis2MessageContext();

            if(timeout == 0){
            	timeout = getDefaultConnectTimeout();
            }
            setConnectTimeout(timeout, msgCtx);
            final String timeoutStr = String.valueOf(timeout);
            logger.debugString(() -> "Set connect timeout to " + timeoutStr + "ms for EP: " + epDefn.getAddress());
        }
    }

    public static void setConnectTimeout(long timeout, MessageContext axis2Ctx) {
        ((GatewayTracer) GatewayTracer.instance.get()).output("Connection Timeout (in milliseconds)", () -> timeout);
        // There is no positive check here, unlike setReadTimeout, so a 0 from the fallback is
        // stored as "0".
        axis2Ctx.setProperty("connectTimeout", String.valueOf(timeout));
    }

    public static void setupSSL(SSLConfig cfg, MessageContext axis2Ctx) {
        IKeystoreManager keystoreManager = (IKeystoreManager) BeanConfigUtil.getInstance().getBean("keystore");
        // Without a "keystore" bean, no client credentials are set and no error is raised.
        if (keystoreManager != null) keystoreManager.setClientSecurityCredentials(cfg, axis2Ctx);
    }

    public static MethodType getHttpMethod(RestMessageContext msgCtx, BaseEndpoint endpoint) {
        return RuntimeHttpUtils.getHttpMethod(msgCtx, endpoint);
    }

    public static String getProcessedURL(org.apache.synapse.MessageContext msgCtx, BaseEndpoint endpoint) {
        // Without the "client.request.url-parts" property, the endpoint URL is used exactly as the
        // endpoint returns it.
        if(msgCtx.getProperty("client.request.url-parts") == null) return endpoint.getEndpoint(msgCtx);

        return RuntimeHttpUtils.getProcessedURL(msgCtx, endpoint.getEndpoint(msgCtx));
    }

    /**
     * Returns URL of target configured in the endpoint, with the resource path token resolved.
     */
    public static String getNativeURL(org.apache.synapse.MessageContext msgCtx, BaseEndpoint endpoint) {
    	String url = endpoint.getDefinition().getAddress();
        return RuntimeHttpUtils.resolveResourcePathToken(msgCtx, url, "");
    }
}
