package com.zallador.pg.config.endpoints;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.address.IEndpointHandler;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.RuntimeHttpUtils;

import org.apache.synapse.MessageContext;

/**
 * Dynamic endpoint handler - delegates the send call to the
 * 'EndpointHandler' instance of the service.
 */
public class DelegatorEndpoint extends BaseEndpoint {
	
	private static final String PROXY_ALIAS = "proxyAlias";
	
	
    static ILogger logger = ConfigProvider
    		.getInstance()
    		.getLoggingProvider()
    		.getLoggingResources(ILoggerProvider.LoggingFacility.ROUTING)
    		.logger();


	public DelegatorEndpoint() {
		super();
	}

	/**
	 * Delegates the send to the endpoint handler of the service,
	 * initializing the endpoint first if needed.
	 */
	@Override
	public void send(MessageContext synCtx) {		
        // Only gateway message contexts are routed. Any other context is ignored: nothing is sent
        // and "pg.routing.done" is never set.
        if (synCtx instanceof GatewayMessageContext) {
        	
        	GatewayTracer tracer = GatewayTracer.instance.get();
        	tracer.input("Alias Values Map", () ->getAliasValuesMap()); 
            
            Service service = ((GatewayMessageContext)synCtx).getService();
            synCtx.setProperty("pg.endPoint", this);
		
			IEndpointHandler endPointHandler = service.getEndPointHandler();
			// A missing context forces initEndpoint to run again, even if the initialized flag is
			// still true.
			if (getContext() == null) {
	            // no context yet - force a (re-)initialization
	            initialized = false;
			}
	        if (!initialized) {
	            endPointHandler.initEndpoint(this);
	        }
	        
	        // set proxy alias to be available for downstream endpoint
	        String proxyAlias = RuntimeHttpUtils.getRequestHeaders(synCtx).get(PROXY_ALIAS);
	        
	        if(proxyAlias != null){
	        	
	        	tracer.input(PROXY_ALIAS, () -> proxyAlias);	        	
	        	synCtx.setProperty(PROXY_ALIAS, proxyAlias);
	        }

	        logger.debugString(() -> "EndpointHandler:"+endPointHandler.getClass());
	        endPointHandler.send(synCtx);
	        
	        tracer.output("Result", () -> "SUCCESS");
	        // Reached only if endPointHandler.send returns without throwing. An exception leaves
	        // this flag unset and the "Result" output untraced.
	        synCtx.setProperty("pg.routing.done", "true");
        }
	}
	
    /* Sends the message through the base address endpoint */
	@Override
	public void sendBack(MessageContext ctx) {
		logger.traceString("EndpointHandler.sendBack()");
    	// Goes straight to the AddressEndpoint send and bypasses the handler, so sendBack does not
    	// loop back into the handler.
    	super.send(ctx);
	}

}
