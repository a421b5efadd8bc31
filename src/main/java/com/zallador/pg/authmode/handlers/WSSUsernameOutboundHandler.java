package com.zallador.pg.authmode.handlers;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.UsernamePassword;

import org.apache.commons.lang.StringUtils;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.synapse.MessageContext;

/**
 * Authentication type handler for SOAP Username token authentication type.
 */
public final class WSSUsernameOutboundHandler implements ISOAPAuthTypeHandler {

	private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(
			WSSUsernameOutboundHandler.class,
			ILoggerProvider.LoggingFacility.ROUTING);
	
	private static final PGLogger logger = LOG_RES.logger();
	
	/**
	 * The singleton instance of this class.
	 */
	private static WSSUsernameOutboundHandler wssUsernameOutboundHandler = new WSSUsernameOutboundHandler();

	/**
	 * The password manager.
	 */
	IPasswordManager passman = null;

	/**
	 * Private constructor to hide the default constructor of this class.
	 */
	private WSSUsernameOutboundHandler() {
		// The password manager bean is looked up once, when the singleton is created.
		passman = (IPasswordManager) BeanConfigUtil.getInstance()
	            .getBean("passman");
	}

	/**
	 * Retrieves the singleton instance of this class.
	 * 
	 * @return the singleton instance of this class.
	 */
	public static WSSUsernameOutboundHandler getInstance() {
		return wssUsernameOutboundHandler;
	}

	/**
	 * This method is exposed by the interface ISOAPAuthTypeHandler. This is called for handling the incoming HTTP authorization
	 * headers for request messages.
	 * 
	 * @param synCtx The Synapse {@link MessageContext}.
	 * @param rampartConfig The Rampart configuration.
	 * @throws Exception if an error occurs.
	 */
	@Override
	public void handleIncomingHttpAuthHeader(MessageContext synCtx, RampartConfig rampartConfig) throws Exception {
		logger.debug("0104.0058");
		String sAuth = HttpUtils.getAuthorizationHeader(synCtx);
		// Earlier mediators may have moved the header into this context property after removing it
		// from the request.
		if (StringUtils.isEmpty(sAuth)) {
			sAuth = (String) synCtx.getProperty("INCOMING_AUTHORIZATION_HEADER");
		}
		// A missing or empty header leaves the Rampart user unset.
		if (sAuth!=null && !sAuth.isEmpty()) {
			// Construct the authorization username password pair.
			UsernamePassword userAndPassword = HttpUtils.getUsernamePassword(sAuth);
			if(userAndPassword!=null){
				rampartConfig.setUser(userAndPassword.getUserName());
				IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
				// Each password is stored under the fixed prefix plus the user name. A later
				// request with the same user name overwrites the earlier entry.
				passman.storePassword("UserNameToken_Outbound_Message_Client_Pass" + userAndPassword.getUserName(), userAndPassword.getPassword());
			}
		}
	}

}
