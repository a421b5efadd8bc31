package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.MessageContextUtils;

import java.security.Principal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * This policy is offered only for SOAP and REST services.
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST})
public class AuthorizationMediator extends NamedAbstractMediator {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AuthorizationMediator.class, ILoggerProvider.LoggingFacility.IAM);

    // Names are matched exactly and case-sensitively, and duplicates added through addUser or
    // addGroup collapse into one entry.
    Collection<String> users = new HashSet<>();
    Collection<String> groups = new HashSet<>();
    // This must be set before mediate sees a non-empty name that is not in users, because the
    // group lookup is called unguarded.
    IAuthorizationManager authMgr;

    public void addUser(String userName) {
        users.add(userName);
    }

    public void addGroup(String groupName) {
        groups.add(groupName);
    }

    public void setAuthorizationManager(IAuthorizationManager authorizationManager) {
        this.authMgr = authorizationManager;
    }

    @Override
    public boolean mediate(MessageContext synCtx) {

        if (LOG_RES.logger().isTraceEnabled()) {
            String serviceName = MessageContextUtils.getServiceName(synCtx);
            LOG_RES.logger().traceString("Performing Authorization check for the request to service: "+serviceName);
        }

        // Authorize user
        boolean isAuthorized = authAgainstUserGroup(synCtx);

        // return the response for failure
        if (!isAuthorized) {
            // The 403 status is stored before throwing so the failure response carries it.
            MessageContextUtils.setProperty(synCtx, "pg.enforce.statusCode", 403);
            // A rejection is signalled only by this exception, so mediate never returns false.
            throw getPolicyViolationException(synCtx, getClass(), "0102.0007");
        } else {
            if (LOG_RES.logger().isDebugEnabled()) {
                String uname = (String) synCtx.getProperty("is.currentUser");
                LOG_RES.logger().debugString("User: "+uname+" is authorized to access the API.");
            }
        }

        return isAuthorized;
    }

    /**
     * Authorize via users and groups to be authorized for consuming the policy.
     */
    protected boolean authAgainstUserGroup(MessageContext synCtx) {

        boolean isAuthorized = false;

        // Check whether the user in the request message falls within the
        // users and groups provided to this assertion.

        org.apache.axis2.context.MessageContext ctx = MessageContextUtils.getAxis2Context(synCtx);
        // With an Axis2 context, the JAAS subject or WS-Security user is used. Without one, only
        // the is.currentUser property is checked.
        if (ctx != null) {

            // A JAAS subject takes precedence. When it is present, the WS-Security user and the
            // property are never consulted, even if no principal matches.
            Subject jaasSubj = (Subject) ctx.getProperty("sin.jaas.msg.subject");
            if (jaasSubj != null) {
                isAuthorized = authJAASUser(jaasSubj);
            } else {
                isAuthorized = authNonJAASUser(synCtx);
            }
        } else {
            // non-jaas non-ws scenario
            String username = (String) synCtx.getProperty("is.currentUser");
            isAuthorized = isNameAuthorized(username);
        }

        return isAuthorized;
    }

    private boolean authJAASUser(Subject subject) {
        boolean isAuthorized = false;
        Set<Principal> principals = subject.getPrincipals();
        // One authorized principal is enough. An empty principal set yields false.
        for (Principal p : principals) {
            isAuthorized = isNameAuthorized(p.getName());

            // once authorized, skip rest of the principals
            if (isAuthorized) {
                break;
            }
        }

        return isAuthorized;
    }

    /**
     * Takes the user name from the WS-Security user, or else from the
     * current user property, and checks whether it is authorized.
     */
    private boolean authNonJAASUser(MessageContext ctx) {

        String username = null;
        // If ws-security provided a user, take its name.
        Principal wssName = WSSUtil.getRequestWSSUser(ctx);

        // A WS-Security user overrides the is.currentUser property.
        if (wssName != null) {
            username = wssName.getName();
        } else {
            // Otherwise use the user name stored in the message property.
            username = (String) ctx.getProperty("is.currentUser");
        }

        return isNameAuthorized(username);
    }

    private boolean isNameAuthorized(String username) {
        boolean isAuthorized = false;
        // A null or empty name is rejected without consulting users, groups or authMgr.
        if (StringUtils.isNotEmpty(username)) {
            isAuthorized = users.contains(username);
            if (!isAuthorized) {
                // The group lookup runs only when the direct user match fails, and it still runs
                // when groups is empty.
                isAuthorized = authMgr.isUserInGroups(username, groups);
            }
        }

        return isAuthorized;
    }
}
