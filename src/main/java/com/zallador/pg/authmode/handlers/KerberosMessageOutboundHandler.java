/*
 * Fills the Kerberos settings of a Rampart configuration for outbound SOAP calls, using one shared
 * instance. For new credentials and delegation, it loads the principal password from the password
 * manager by handle name. For incoming credentials, it parses the request's Authorization header
 * into a principal name and password. Delegation also requires a delegated credential taken from
 * the WS-Security results of the received message. Each method casts the RampartConfig to
 * KerberosRampartConfig, so callers must pass that type.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.UsernamePassword;
import com.zallador.wsstack.security.kerberos.KerberosRampartConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.handler.WSHandlerResult;
import org.ietf.jgss.GSSCredential;

public final class KerberosMessageOutboundHandler implements ISOAPAuthTypeHandler {


	public static final int INT=0; 
	 private static final GatewayLoggingResources LOG_RES =
             new GatewayLoggingResources( KerberosMessageOutboundHandler.class, ILoggerProvider.LoggingFacility.ROUTING );
	 private static final PGLogger logger = LOG_RES.logger();
	 /**
	  * Eager singleton returned by getInstance; the private constructor prevents other instances.
	  */
	 private static KerberosMessageOutboundHandler KerberosMessageOutboundHandler = new KerberosMessageOutboundHandler();
	
	 private KerberosMessageOutboundHandler() {
		
	}
	public static KerberosMessageOutboundHandler getInstance() {
		return KerberosMessageOutboundHandler ;
	}
			
	
	@Override
	public void handleNew(MessageContext synCtx, RampartConfig rampartConfig,
			String pwdHandleName) throws Exception
			{
	
		IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
		String password = passman.retrievePassword(pwdHandleName);
			// An empty stored password leaves any previously configured principal password in
			// place.
			if(StringUtils.isNotEmpty(password))
				((KerberosRampartConfig) rampartConfig).getKerberosConfig().setPrincipalPassword(password);
			}

	@Override
	public void handleIncomingHttpAuthHeader(MessageContext synCtx, RampartConfig rampartConfig) throws Exception {

		logger.debug("0104.0065");
		// Get the Authorization header of the request
		String sAuth = HttpUtils.getAuthorizationHeader(synCtx);
		// Falls back to the header saved in the message property when the transport header is
		// absent or empty.
		if (StringUtils.isEmpty(sAuth)) {
			sAuth = (String) synCtx.getProperty("INCOMING_AUTHORIZATION_HEADER");
		}

		// check if Authorization is present or not in incoming request
		// if not then send 401
		if (sAuth == null || sAuth.isEmpty()) {
			// Missing credentials set HTTP status 401 on the message and abort with a bad-request
			// error.
			HttpUtils.setErrorCode(synCtx, 401);
			throw new BadRequestException("0104.0079");

		}
		else {
			if (sAuth != null) {
			// In case is OK extract username:password and set it into
			// the Kerberos configuration
			UsernamePassword userAndPassword = HttpUtils.getUsernamePassword(sAuth);
			// When the header cannot be parsed into a user and password, the Kerberos
			// configuration is left unchanged.
			if (userAndPassword != null) {
				((KerberosRampartConfig) rampartConfig).getKerberosConfig().setPrincipalName(userAndPassword.getUserName());
				((KerberosRampartConfig) rampartConfig).getKerberosConfig().setPrincipalPassword(userAndPassword.getPassword());
				}
			}
		}
			
	}

	@Override
	public void handleDelegation(MessageContext synCtx, RampartConfig rampartConfig, String pwdHandleName) throws Exception {
		logger.debug("0104.0066");
		// Delegation fails with a SynapseException when the received message carried no delegated
		// credential.
		GSSCredential delegatedCredentials = getKerberosDelegatedCred(synCtx);
		if (delegatedCredentials == null) {
			throw new SynapseException("Delegated credentials unavailable.");
		}
		((KerberosRampartConfig) rampartConfig).getKerberosConfig().setDelegationCredential(delegatedCredentials);

		IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
        String password = passman.retrievePassword(pwdHandleName);
        // The principal password is added only when one is stored, as in handleNew.
        if(StringUtils.isNotEmpty(password)) 
            ((KerberosRampartConfig) rampartConfig).getKerberosConfig().setPrincipalPassword(password);
		
	}
	/**
	 * Returns the delegated Kerberos credential found in the WS-Security results
	 * of the incoming message, or null if there is none.
	 */
	public static GSSCredential getKerberosDelegatedCred(MessageContext msgCtx) {
		GSSCredential delegatedCredentials = null;
		org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) msgCtx).getAxis2MessageContext();
		// RECV_RESULTS holds the WS-Security handler results of the received message; without it,
		// the method returns null.
		List<WSHandlerResult> handlerResults = (List) axis2MC.getProperty("RECV_RESULTS");
		List<WSSecurityEngineResult> wssResults = new ArrayList<>();
		if (handlerResults != null) {
			for (WSHandlerResult result : handlerResults) {
				List<WSSecurityEngineResult> wsSecEngineResults = result.getResults();
				wssResults.addAll(wsSecEngineResults);
			}
		}

		for (WSSecurityEngineResult wsSecEngineResult : wssResults) {
			Integer actInt = (Integer) wsSecEngineResult.get("action");
			// Only results with action 4096 are read; if several match, the credential of the last
			// one is returned.
			if (actInt.intValue() == 4096) {
				delegatedCredentials = (GSSCredential) wsSecEngineResult.get("delegation-credential");

			}
		}
		return delegatedCredentials;
	}
}
