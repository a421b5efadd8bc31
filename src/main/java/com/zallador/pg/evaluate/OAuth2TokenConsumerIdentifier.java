/*
 * Finds the consumer behind an OAuth2 token taken from the request and records that consumer's key
 * on the message context. lookupOAuth2TokenConsumer picks the route from the parameter's flags.
 * Validating parameters resolve the token to a client ID through the oAuth2Manager bean.
 * Identify-only parameters look the token up directly as an access token, and in strict mode only
 * if it is registered for the called service. Every consumer found is appended to the caller's
 * matchingConsumers list.
 */
package com.zallador.pg.evaluate;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.consumers.oauth2.OAuth2ConsumerManager;
import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class OAuth2TokenConsumerIdentifier {
	/**
	 * Context property that receives a message code when a token yields no client ID.
	 */
	public static final String OAUTH_ERROR_MESSAGE = "pg.oauth2.errorMessage";
	final PGLoggingResources LOG_RES = new PGLoggingResources(
			OAuth2TokenConsumerIdentifier.class,
			PGLoggingResources.LoggingFacility.MEN_RUNTIME);
	WmJournalLogger logger = LOG_RES.logger();

	RegisteredConsumerNamesManager rcnMgr = null;
	OAuth2ConsumerManager oAuthcmgr = null;
	IOAuth2Manager isOauth2Mgr = (IOAuth2Manager) ConfigUtil.getInstance()
			.getBean("oAuth2Manager");

	public OAuth2TokenConsumerIdentifier() {

		rcnMgr = RegisteredConsumerNamesManager.getInstance();
		oAuthcmgr = ConsumerManager.getInstance().getOAuthConsumerManager();
		isOauth2Mgr = (IOAuth2Manager) ConfigUtil.getInstance().getBean(
				"oAuth2Manager");
	}

	/**
	 * A blank or missing token returns false. A parameter that only validates, or that neither
	 * identifies nor validates, returns true without any lookup.
	 */
	public boolean lookupOAuth2TokenConsumer(MessageContext synCtx,
			Parameter param, ArrayList<Consumer> matchingConsumers)
			throws Exception {

		String oAuth2Header = HttpUtils.getOAuth2Token(synCtx);

		if (StringUtils.isNotBlank(oAuth2Header)) {
			if (param.shouldValidate() && param.shouldIdentify()) {

				return lookUpClientID(oAuth2Header, synCtx, matchingConsumers);

			} else if (param.shouldIdentify()) {

				return lookUpAccessToken(oAuth2Header, synCtx, param,
						matchingConsumers);

			}

			return true;
		}
		return false;

	}

	private boolean lookUpAccessToken(String oAuth2Header, MessageContext synCtx, Parameter param,
			ArrayList<Consumer> matchingConsumers) {

		boolean result = false;

		// Strict mode sets the consumer name only on a match and otherwise fails. Relaxed mode
		// always succeeds and writes the key straight onto the Synapse context, even when it is
		// null, without logging or touching the Axis2 context.
		if (param.getIdentifyType().equals(IdentifyType.strict)) {

			String key = lookForStrictOAuth2Token(oAuth2Header, ConsumerUtil.getServiceName(synCtx), matchingConsumers);

			if (key != null) {
				setConsumerName(synCtx, key);
				result = true;
			}
		} else {

			String key = lookForRelaxedOAuth2Token(oAuth2Header, matchingConsumers);

			synCtx.setProperty("pg.service.consumer.name", key);

			result = true;
		}
		return result;
	}

	private String lookForStrictOAuth2Token(String oAuth2Header,
			String serviceName, ArrayList<Consumer> matchingConsumers) {
		// The token must appear among the service's registered tokens before the consumer lookup
		// runs.
		boolean contains = rcnMgr.getAllOAuth2TokensForService(serviceName)
				.contains(oAuth2Header);

		if (contains) {
			return lookForRelaxedOAuth2Token(oAuth2Header, matchingConsumers);
		} else {
			return null;
		}

	}

	private String lookForRelaxedOAuth2Token(String token,
			ArrayList<Consumer> matchingConsumers) {
		Consumer con = oAuthcmgr.getOAuth2ConsumersWithAccessToken(token);
		if (con != null) {
			matchingConsumers.add(con);
			return con.getKey();
		} else {
			return null;
		}
	}

	private boolean lookUpClientID(String oauthtoken, MessageContext ctx,ArrayList<Consumer> matchingConsumers) {
		// The manager and the bean are fetched afresh here instead of taken from the fields.
		OAuth2ConsumerManager oAuthcmgr = ConsumerManager.getInstance().getOAuthConsumerManager();
		IOAuth2Manager oAuthMgr = (IOAuth2Manager) ConfigUtil.getInstance().getBean("oAuth2Manager");
		String clientID = oAuthMgr.getClientID(oauthtoken);
		// The error code is recorded only when no client ID comes back; a client ID with no
		// matching consumer fails without setting it.
		if (clientID != null) {
			Consumer con = oAuthcmgr.getOAuth2ConsumerWithClientId(clientID);
			if (con != null) {
				matchingConsumers.add(con);
				setConsumerName(ctx, con.getKey());
				return true;
			}
		} else {
			ctx.setProperty(OAUTH_ERROR_MESSAGE, "0070.0198");
		}
		return false;
	}
	
	private void setConsumerName(MessageContext synCtx, String name) {
		logger.info("0050.0627", new Object[]{name});
		synCtx.setProperty("pg.service.consumer.name", name);
		// The name is also copied onto the underlying Axis2 context when there is one, so code
		// reading either context sees it.
		if (synCtx instanceof Axis2MessageContext) {
			Axis2MessageContext msgCtx = (Axis2MessageContext) synCtx;
			org.apache.axis2.context.MessageContext axis2msgCtx = msgCtx.getAxis2MessageContext();
			axis2msgCtx.setProperty("pg.service.consumer.name", name);
		}
	}
}
