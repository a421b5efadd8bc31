package com.zallador.pg.consumers;

import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.net.UnknownHostException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.util.xpath.SynapseXPath;

/**
 * Rules to determine if a Message Consumer is identified by a security token that is supposed
 * to be embedded in the request of the client.
 * 
 * <br/><br/>The rules that can be 
 * applied are:
 * <ol>
 * <li>Client is identified by an XPath expression that resolves to Client name or a unique ID
 * <li>Client is identified by an IP address or a host name
 * <li>Client has disclosed user name and password in HTTP Basic Authentication 
 * <li>Client has used WS-Security and has disclosed a username token
 * <li>Client is the user of the current authenticated session
 * </ol>
 */
public class IDTokenRule {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(IDTokenRule.class, PGLoggingResources.LoggingFacility.CORE); 
	private static WmJournalLogger logger = LOG_RES.logger();
	/**
	 * Static, so all instances and threads share this list; hosts whose lookup failed stay skipped
	 * until resetIgnoredHosts clears it.
	 */
	static List<String> ignoredHosts;
	
	public IDTokenRule() {
		// Each construction replaces the shared list, so creating an instance drops every host
		// recorded by earlier lookups.
		ignoredHosts = Collections.synchronizedList(new ArrayList<String>());
	}

	/**
	 * Returns the name of the first consumer, in the collection's iteration order, whose tokens
	 * contain the token. Returns an empty string, never null, when the token is null or empty,
	 * when consumers is null, or when nothing matches.
	 */
	private String getConsumerName(String token, Collection<Consumer> consumers) {
		String consumerName = "";
		if (StringUtils.isNotEmpty(token) && consumers != null) {
			for (Consumer c: consumers) {
				if (c.getTokens().contains(token)) {
					consumerName = c.getName();
					break;
				}
			}
		}
		return consumerName;
	}

	/**
	 * Gets the name of the consumer associated with this request by obtaining an user specific token from the
	 * request by evaluating an XPath expression.
	 */
	public String getConsumerFromXPath(MessageContext msgCtx, Collection<Consumer> consumers) {
		String result=null;
		final SynapseXPath expr = (SynapseXPath)msgCtx.getProperty("pg.consumer.xpe");

		// With no expression configured the result stays null, so the lookup below yields an empty
		// name.
		if (expr == null) LOG_RES.logger().trace("0070.0036", new Object[] { msgCtx.getTo().getAddress() });
		else {
			// Guarded because building the arguments serializes the whole envelope, even when
			// trace output is off.
			if (LOG_RES.logger().isTraceEnabled())
				LOG_RES.logger().trace("0070.0037", new Object[] { expr.toString(), 
									expr.getNamespaces().toString(), msgCtx.getTo().getAddress(), 
									msgCtx.getEnvelope().toString() });
			result= PGMediatorUtility.getXPathTokenFromRequest(msgCtx, expr, logger);
		}
		return getConsumerName(result, consumers);
	}
	
	/**
	 * Gets the name of the consumer associated from the IP address or host name
	 * of an HTTP/Messaging client.
	 */
	public String getConsumerFromHost(MessageContext msgCtx, Collection<Consumer> consumers) {
		boolean isMatch = false;
		String remoteAddr = InetAddrUtil.getRemoteAddress(msgCtx);
		// Unlike the token lookups, a null consumers collection throws here.
		for (Consumer c: consumers) {
			List<String> tokens = c.getTokens();
			for (String host: tokens) {
				try {
					// A host that once failed to resolve is not tried again until
					// resetIgnoredHosts is called.
					if (ignoredHosts.contains(host)) continue;
					isMatch = InetAddrUtil.isHostNameAddress(host, remoteAddr); 
					if (!isMatch) continue;
					logger.debug("0010.0019", new Object[] { remoteAddr, host });
					return c.getName();
				} catch (UnknownHostException e) {
					// The unresolvable host is recorded so later requests skip its lookup, and the
					// loop moves on to the next token.
					ignoredHosts.add(host);
				}
			}
		}
		return "";
	}
	
	/**
	 * Gets the name of the consumer associated with the HTTP Basic user name token associated with the
	 * current request. It does not do any authentication.
	 */
	public String getConsumerFromHttpUser(MessageContext msgCtx, Collection<Consumer> consumers) {
		String uname = HttpUtils.getHttpUser(msgCtx);
		return getConsumerName(uname, consumers);
	}

	/**
	 * Gets the name of the consumer associated with the WS-Security user name token
	 */
	public String getConsumerFromWSSUser(MessageContext msgCtx, Collection<Consumer> consumers) {
		Principal user = WSSUtil.getRequestWSSUser(msgCtx);
		// A request without a WS-Security user maps to no consumer.
		return user !=null ? getConsumerName(user.getName(), consumers) : "";
	}
	
	/**
	 * Gets the name of the consumer associated with the current authenticated user
	 * in the current session. Assumes authentication is already done.
	 */
	public String getConsumerFromCurrentSessionUser(MessageContext synCtx, Collection<Consumer> consumers) {
		String sessionUser = getCurrentSessionUser(synCtx);
		return sessionUser != null ? getConsumerName(sessionUser, consumers) : "";
	}

	/**
	 * Obtains the name of the current session authenticated user from either the {@code IAuthorizationManager}
	 * or from the Axis message context property "is.currentUser".
	 */
	protected String getCurrentSessionUser(MessageContext synCtx) {
		String currentUser = null;
		IAuthorizationManager authzManager = getAuthzManager();
		if (authzManager != null) {
			currentUser = authzManager.getSessionUser();
		}
		// A non-empty user from the authorization manager wins. The Axis2 property is read only
		// when that user is null or empty, so the result may still be null.
		if (StringUtils.isEmpty(currentUser) && synCtx instanceof Axis2MessageContext) {
			Axis2MessageContext axis2Ctx = (Axis2MessageContext)synCtx;
			currentUser = (String)axis2Ctx.getAxis2MessageContext().getProperty("is.currentUser");
		}
		return currentUser;
	}

	/**
	 * Looks up the {@code IAuthorizationManager} bean "authorizationManager" from the configuration.
	 * @return the authorization manager
	 */
	protected IAuthorizationManager getAuthzManager() {
		return (IAuthorizationManager)ConfigUtil.getInstance().getBean("authorizationManager");
	}
	
	/**
	 * Clears the cached list of hosts that failed identification in previous runs
	 */
	public static void resetIgnoredHosts() {
		ignoredHosts.clear();
	}
}
