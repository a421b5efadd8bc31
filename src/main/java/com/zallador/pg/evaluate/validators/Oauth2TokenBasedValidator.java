package com.zallador.pg.evaluate.validators;

import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.evaluate.Parameter;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.service.Service;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * Validates the request against the 'OAuth2 token'. 
 * If the request has 'OAuth2 token in the http bearer authorization header',
 *  then it is allowed to proceed further to target.
 * Otherwise a policy violation exception will be thrown
 */
public class Oauth2TokenBasedValidator implements IValidator{
	/**
	 * Only a missing or blank token returns false. Every other failure sets status 401 and throws
	 * PolicyViolationException.
	 */
	public boolean validate(Parameter parameterToBeValidated, MessageContext synCtx,
			boolean authenticate){
		boolean isSuccessful = false;
		try {
			// check if oauth2 token is in the request
			String oauth2AccessToken = HttpUtils.getOAuth2Token(synCtx);
			if (StringUtils.isBlank(oauth2AccessToken)) {
				// return 401 if there is no oauth2 token in the request
				HttpUtils.setErrorCode(synCtx, 401);
				return isSuccessful;
			}

			// The catch below also catches the exception thrown for an invalid token. It sets 401
			// again and throws a new PolicyViolationException with the same code.
			isSuccessful = validateOAuthToken(oauth2AccessToken, synCtx);
			log.trace("0050.0629", new Object[]{Boolean.valueOf(isSuccessful)});
			if (!isSuccessful) {
				HttpUtils.setErrorCode(synCtx, 401);
				log.error("0070.0101");
				throw new PolicyViolationException(this.getClass(), "0070.0101");
			}
		} catch (Exception e) {
			HttpUtils.setErrorCode(synCtx, 401);
			log.error("0070.0101");
			throw new PolicyViolationException(this.getClass(), "0070.0101");
		}
		return isSuccessful;
	}
	 /**
     * @param oauth2AccessToken the oauth2 access token
     * @param msgCntx  the message context
     * @return true if the oauth token is valid, false otherwise
     */
	private boolean validateOAuthToken(String oauth2AccessToken, MessageContext msgCntx) throws PolicyViolationException {
		boolean result = false;

		IOAuth2Manager oAuthMgr = (IOAuth2Manager) ConfigUtil.getInstance()
					.getBean("oAuth2Manager");
		
		// get scope for service
		Service pgService = (Service) msgCntx.getProperty("PGService");
		String vsScope = PGMediatorUtility.getOAuth2ScopeURL(pgService);
		
		result = oAuthMgr.validateAccessToken(oauth2AccessToken, vsScope);
		
		return result;
	}

}
