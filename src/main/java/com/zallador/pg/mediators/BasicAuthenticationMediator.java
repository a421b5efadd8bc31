package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.Map;

import org.apache.axis2.util.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Basic Authentication mediator. This mediator checks the HTTP basic
 * authentication header of the request against a configured username
 * and password (properties reqUsername and reqPassword).
 */
@Deprecated
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK})
public class BasicAuthenticationMediator extends AbstractMediator {

    private static Log log = LogFactory.getLog(BasicAuthenticationMediator.class);
    private String reqUsername = null;
    private String reqPassword = null;

    public void setReqPassword(String reqPassword) {
        this.reqPassword = reqPassword;
    }

    public void setReqUsername(String reqUsername) {
        this.reqUsername = reqUsername;
    }

    public String getType() {
        return this.getClass().getName();
    }

    public boolean mediate(MessageContext synCtx) {
        String headerUsername = null;
        String headerPassword = null;

        // Check if we have a basic authentication header and validate it

        log.debug("BasicAuthenticationMediator: Authentication started...");

        // if no username is configured on this mediator, then it must be incorrectly configured
        if (reqUsername == null)
            throw new SynapseException("reqUsername property MUST be provided!");

        // Check if the client sent username and password in HTTP headers
        org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
        // Transport headers must be present on the Axis2 context; the lookup uses the exact key
        // "Authorization".
        Map map = (Map) mc.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
        String sAuth = (String) map.get("Authorization");
        if (sAuth == null) {
            throw new SynapseException("No authorization headers found! Please check if the client sends basic authentication headers!");
        }

        sAuth = sAuth.trim();
        // Any other scheme leaves headerUsername null, so the check below rejects it.
        if (sAuth.startsWith("Basic ")) {
            sAuth = new String(Base64.decode(sAuth.substring(6)));
            // Splits at the first colon, so passwords may contain colons: "u:p:q" gives user "u"
            // and password "p:q".
            int i = sAuth.indexOf(':');
            if (i == -1) { // no password included
                headerUsername = sAuth;
            } else { // username and password included
                headerUsername = sAuth.substring(0, i);
                headerPassword = sAuth.substring(i + 1);

                // if empty password i.e. username:
                if (headerPassword != null && headerPassword.equals("")) {
                    headerPassword = null;
                }
            }
        }

        // reqUsername was already checked above, so this rejects a missing or non-Basic header.
        if (headerUsername == null || reqUsername == null) {
            throw new SynapseException("Authorization failed!");
        }

        // check the values from the header against the configured values
        if (!reqUsername.equals(headerUsername)) {
            throw new SynapseException("Authorization failed!");
        }
        // With no configured password, any password or none is accepted for the matching user.
        if (reqPassword != null) {
            if (!reqPassword.equals(headerPassword)) {
                throw new SynapseException("Authorization failed!");
            }
        }

        log.debug("BasicAuthenticationMediator: Authentication succeeded!");
        return true;
    }
}
