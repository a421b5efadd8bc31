/*
 * Adds a WWW-Authenticate challenge and Connection: Close to the response when the call is
 * non-preemptive or was found unauthorized, inbound or on the outbound side. The challenge is
 * built from the identity auth schemes stored in the context, with a fixed Basic realm when none
 * are stored.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.util.AuthHelper;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;

import java.util.List;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

public class ChallengeHeaderAddMediator extends BaseChallengeHeaderAddMediator{

    public ChallengeHeaderAddMediator(Mediator nextMediator) {
        super(nextMediator);
    }

    protected void setHTTPAuthenticateHeader(MessageContext context) {

        // add the WWW Authenticate header
        MessageContextUtils.ContextWrapper contextWrapper = new MessageContextUtils.ContextWrapper(context);

        // Any one of the three conditions is enough to send the challenge; otherwise the response
        // headers are left unchanged.
        boolean isNonPremptive = AuthHelper.isNonPrempScenario(contextWrapper);
        if (isNonPremptive || isUnAuthorized(contextWrapper) || isUnAuthorizedFromOutbound(contextWrapper)) {
            @SuppressWarnings("unchecked")
            List<IdentifierType> identityAuthSchemeList = (List<IdentifierType>) contextWrapper
                    .getProperty("pg.identity.auth.scheme");

            // A null or empty scheme list falls back to the fixed Basic challenge in the else
            // branch.
            if (!CollectionUtils.eitherNullOrEmpty(identityAuthSchemeList)) {
                HttpUtils.getHeaders(contextWrapper).put("WWW-Authenticate",
                        HttpUtils.buildAuthenticateRealm(identityAuthSchemeList));
            } else {
                HttpUtils.getHeaders(contextWrapper).put("WWW-Authenticate", "Basic Realm = 'Integration Server'");
            }
            // if unauthorized, close this connection
            HttpUtils.getHeaders(contextWrapper).put("Connection", "Close");
        }
    }

}
