/*
 * Shared step for finders that map a client IP address to applications. A subclass looks up the
 * application ids for the address and passes them in. An empty list, or a failed
 * AppFinderUtil.matchApplication, marks the context as failed for the concrete finder class. It
 * then logs message 0102.0011 with the API name, the ipAddressRange type and the remote IP. A
 * successful match leaves the apps merged into the context's identified set.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;

import java.util.List;

/**
 * Base class for IP range based app finders.
 */
public abstract class BaseIPRangeBasedAppFinder extends BaseAppFinder {

    /**
     * The log resource for IAM events.
     */
    private static final ILoggingResources LOG_RES_IAM = ConfigProvider.getInstance()
                         .getLoggingProvider()
                         .getLoggingResources( BaseIPRangeBasedAppFinder.class,
                                               ILoggerProvider.LoggingFacility.IAM );

    private static final ILogger iamLogger = LOG_RES_IAM.logger();
    
    public BaseIPRangeBasedAppFinder(IdentifierType type) {
        super(type);
    }
    
    protected <T> void identifyApplication(EvaluationContext context, DefaultParameter parameter, T ipAddress, List<String> apps) {
        
        // An empty list would also fail in matchApplication, but returning here skips the supplier
        // lookup.
        if (apps.isEmpty()) {
            context.setFailure(this.getClass());
            iamLogger.info("0102.0011", new Object[]{context.getService().getApiName(), IdentifierType.ipAddressRange, InetAddrUtil.getRemoteIp(context.getMessageContext())});
            return;
        }
        
        // matchApplication seeds or narrows the context's identified applications; false means
        // none passed the strict API check or survived the merge.
        if(!AppFinderUtil.matchApplication(context, parameter, apps)){
            context.setFailure(this.getClass());
            iamLogger.info("0102.0011", new Object[]{context.getService().getApiName(), IdentifierType.ipAddressRange, InetAddrUtil.getRemoteIp(context.getMessageContext())});
        }

    }
}
