/*
 * Enforces an authorization check on SOAP and REST requests. Users, groups and access profiles are
 * collected through the add methods, and mediate passes all three sets plus the message context to
 * the injected authorization manager. A refused request gets enforce status 403 stored on the
 * context and a policy violation exception thrown. An approved request is traced and logged and
 * passes on. The manager must be set through setAuthorizationManager before mediate runs.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.BaseUtils;

import java.util.Collection;
import java.util.HashSet;

import org.apache.synapse.MessageContext;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST})
public class AuthorizationMediator extends NamedAbstractMediator {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(AuthorizationMediator.class, ILoggerProvider.LoggingFacility.IAM);
    // Hash sets, so adding the same user, group or profile twice keeps one entry.
    Collection<String> users = new HashSet<>();
    Collection<String> groups = new HashSet<>();
    Collection<String> accessProfiles = new HashSet<>();
    IAuthorizationManager authMgr;
    
    public void addUser(String userName) {
		users.add(userName);
	}

	public void addGroup(String groupName) {
		groups.add(groupName);
	}
	

	public void addAccessProfile(String accessProfile) {
		accessProfiles.add(accessProfile);
	}
	
	public void setAuthorizationManager(IAuthorizationManager authorizationManager) {
		authMgr=authorizationManager;
	}
	
	@Override
	public boolean mediate(MessageContext synCtx) {
        if(LOG_RES.logger().isTraceEnabled()) {
            String serviceName = BaseUtils.getServiceName(synCtx);
            LOG_RES.logger().traceString("Performing Authorization check for the request to service: "+serviceName);
        }
        
        boolean isAuthorized = authMgr.authorizeUser(synCtx, users, groups,accessProfiles);
        ((GatewayTracer)GatewayTracer.instance.get()).output("Result",
                ()-> isAuthorized ? "SUCCESS" : "FAILURE");
        if (!isAuthorized) {
            // The status is stored before throwing so that code handling the exception can answer
            // with 403.
            BaseUtils.setProperty(synCtx, "pg.enforce.statusCode", 403);
            throw getPolicyViolationException(synCtx, this.getClass(), "0102.0007");
        }
        if (LOG_RES.logger().isDebugEnabled()) {
            String uname = (String) synCtx.getProperty("is.currentUser");
            LOG_RES.logger().debugString(() -> "User: " + uname + " is authorized to access the API.");
        }
    	// Reaching here means the check passed, so this always returns true.
    	return isAuthorized;
	}
}
