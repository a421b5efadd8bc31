package com.zallador.pg.mediators.factory;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.AuthorizationMediator;
import com.zallador.pg.security.IAuthorizationManager;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

/**
 * <p>This is the Mediator factory for Authorization policy.</p>
 * <p/>
 * The created mediator contains the users and groups that are configured for the authorization policy.
 *
 */
public class AuthorizationMediatorFactory implements MediatorFactory {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AuthorizationMediatorFactory.class, ILoggerProvider.LoggingFacility.IAM);
    private final static QName AUTH_Q = new QName("http://ws.apache.org/ns/synapse", "authorization");
    private final static QName ATTR_NAME_Q = new QName("name");
    private final static QName USERS_Q = new QName("http://ws.apache.org/ns/synapse", "users");
    private final static QName GROUPS_Q = new QName("http://ws.apache.org/ns/synapse", "groups");

    /**
     * This is overwritten by each createMediator call and filled in by processUserGroup, so
     * concurrent calls on the same factory share it.
     */
    AuthorizationMediator authMediator;

    /**
     * Creates an Authorization Mediator and sets the Authorization manager
     * <p/>
     * This will initialize the Authorization Mediator with the necessary attributes, like the name of the Mediator, the users and groups that are required
     * Get a list of all the users and groups that are configured and set that into the Authorization Mediator
     * </p>
     */
    public synchronized Mediator createMediator(OMElement elem, Properties props) {
        authMediator = null;

        // For a null element or another tag, null is returned.
        if (elem != null && elem.getQName().equals(getTagQName())) {
            authMediator = new AuthorizationMediator();
            //Set the instance of Authorization Manager
            authMediator.setAuthorizationManager((IAuthorizationManager) BeanConfigUtil.getInstance().getBean("authorizationManager"));
            String name = elem.getAttributeValue(ATTR_NAME_Q);
            if (StringUtils.isNotEmpty(name)) {
                authMediator.setName(name);
            }
            OMElement userEl = elem.getFirstChildWithName(USERS_Q);
            OMElement groupEl = elem.getFirstChildWithName(GROUPS_Q);
            // At least one of the users or groups elements is required.
            if (userEl == null && groupEl == null) {
                LOG_RES.logger().info("0102.0006");
                throw new PGException(AuthorizationMediatorFactory.class, "0102.0006");
            }
            processUserGroup(userEl, groupEl);
            if (LOG_RES.logger().isDebugEnabled()) {
                LOG_RES.logger().debugString("Authorization Mediator is successfully created.");
            }
        }

        return authMediator;
    }

    private void processUserGroup(OMElement userEl, OMElement groupEl) {

        if (userEl != null) {
            // Comma-separated values, each trimmed, with empty segments skipped; for example "a,
            // b,,c" adds a, b and c.
            String[] users = userEl.getText().split(",");
            for (String user : users) {
                if (StringUtils.isNotBlank(user)) {
                    authMediator.addUser(user.trim());
                }
            }
        }

        // Groups follow the same comma-separated format as users.
        if (groupEl != null) {
            String[] groups = groupEl.getText().split(",");
            for (String group : groups) {
                if (StringUtils.isNotBlank(group)) {
                    authMediator.addGroup(group.trim());
                }
            }
        }
    }

    public QName getTagQName() {
        return AUTH_Q;
    }
}
