/*
 * Decides whether a request may pass, on one of two paths picked by a flag: either the consumer
 * name on the message must be among the consumers registered for the target service, or a caller
 * name must be in the configured users or, failing that, in one of the configured groups as judged
 * by the authorization manager. On the user path the name comes from JAAS subject principals on
 * the Axis2 context, else from the WS-Security user, else from the HTTP user. Users, groups and
 * the manager are set up before mediate runs. A failed check throws rather than returning false.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.HttpUtils;

import java.security.Principal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK})
public class AuthorizationMediator extends NamedAbstractMediator {

    /** The set of user names */
    Collection<String> users = new HashSet<String>();
    /** The set of group names */
    Collection<String> groups = new HashSet<String>();
    // Defaults to false, so the user and group check is used unless
    // setAuthAgainstConsumerApp(true) is called.
    boolean isAuthAgainstConsumerApp;
    // Needed by isNameAuthorized whenever a non-empty name is not found in users, so it must be
    // set before such a request arrives.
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

    // Returns true when the request passes; when it fails, the exception from
    // getPolicyViolationException is thrown instead, so false is never returned.
    public boolean mediate(MessageContext synCtx) {
        boolean isAuthorized = false;

        // check if the caller is a consumer app of the service
        if (isAuthAgainstConsumerApp) {
            isAuthorized = authAgainstConsumerApp(synCtx);
        }
        // check if the user or one of its groups is authorized
        else {
            isAuthorized = authAgainstUserGroup(synCtx);
        }

        if(!isAuthorized) {
            throw getPolicyViolationException(synCtx, this.getClass(), "0070.0006");
        }

        return isAuthorized;
    }

    // True only when the collection that ConsumerManager returns for this service's name contains
    // the consumer name stored on the message.
    protected boolean authAgainstConsumerApp(MessageContext ctx) {
        // consumer app
        String consumerName = (String) ctx.getProperty("pg.service.consumer.name");

        // service
        String serviceName = ConsumerUtil.getServiceName(ctx);

        // get all service consumers
        ConsumerManager cm = ConsumerManager.getInstance();
        Collection<String> consumers = cm.getAllServiceConsumers(serviceName);

        // check whether consumer name is present in consumer apps
        return consumers.contains(consumerName);
    }

    // Gives false when there is no Axis2 context. A JAAS subject on that context takes precedence
    // over any WS-Security or HTTP user.
    protected boolean authAgainstUserGroup(MessageContext synCtx) {
        boolean isAuthorized = false;
        org.apache.axis2.context.MessageContext ctx = ConsumerUtil.getAxis2Context(synCtx);
        if (ctx != null) {
            Subject jaasSubj = (Subject) ctx.getProperty("sin.jaas.msg.subject");
            if (jaasSubj != null) {
                isAuthorized = authJAASUser(jaasSubj);
            } else { // NON JAAS user
                isAuthorized = authNonJAASUser(synCtx);
            }
        }

        return isAuthorized;
    }

    // Passes as soon as any principal's name is authorized; an empty principal set gives false.
    private boolean authJAASUser(Subject subject) {
        boolean isAuthorized = false;
        Set<Principal> prin = subject.getPrincipals();
        for (Principal p : prin) {
            isAuthorized = isNameAuthorized(p.getName());
            if (isAuthorized) {
                break;
            }
        }
        return isAuthorized;
    }

    // A WS-Security user, when present, wins over the HTTP user.
    private boolean authNonJAASUser(MessageContext ctx) {
        String username;
        // Check if we have a WS-Security user
        Principal wssName = WSSUtil.getRequestWSSUser(ctx);
        if (wssName != null) {
            username = wssName.getName();
        } else {
            // try with basic authentication
            username = HttpUtils.getHttpUser(ctx);
        }
        return isNameAuthorized(username);
    }

    // A null or empty name fails without consulting the manager. For example, with users
    // {"alice"}, "alice" passes on the exact match alone, while "bob" falls through to
    // authMgr.isUserInGroups("bob", groups).
    private boolean isNameAuthorized(String username) {
        boolean isAuthorized = false;

        if (StringUtils.isNotEmpty(username)) {
            isAuthorized = users.contains(username);
            if (!isAuthorized) {
                isAuthorized = authMgr.isUserInGroups(username, groups);
            }
        }
        return isAuthorized;
    }

    public void setAuthAgainstConsumerApp(boolean authAgainstConsumerApp) {
        this.isAuthAgainstConsumerApp = authAgainstConsumerApp;
    }
}
