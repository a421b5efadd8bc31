package com.zallador.pg.evaluate.validators;

import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.evaluate.Parameter;
import com.zallador.pg.security.IAuthenticationManager;
import com.zallador.pg.security.kerberos.KerberosInfo;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;

import java.security.Principal;

import org.apache.axiom.om.util.Base64;
import org.apache.synapse.MessageContext;

/**
 * Validates the request against the 'Kerberos Authentication'. 
 * If the request has 'Kerberos Information in WSSE UsernameToken header or in the http authorization header',
 *  then it is allowed to proceed further to target.
 * Otherwise a policy violation exception will be thrown
 */
public class KerberosAuthValidator implements IValidator {

	@Override
	public boolean validate(Parameter parameterToBeValidated, MessageContext ctx,
			boolean authenticate) {
		boolean validate = false;
		KerberosInfo kerberosInfo = parameterToBeValidated.getKerberosInfo();
		// The parameter must carry KerberosInfo, or this line throws NullPointerException. MESSAGE
		// mode takes the user from the WSS header; any other mode reads the HTTP Authorization
		// header.
		if (kerberosInfo.mode == KerberosInfo.Mode.MESSAGE) {
			Principal requestWSSUser = WSSUtil.getRequestKerberosUser(ctx);
			if (requestWSSUser != null) {
				// a Kerberos user was resolved from the request, so the
				// WSS token is taken as valid.
				validate = true;
			} else {
				validate = false;
			}
		} else {
			String userName = "";
			String password = "";
			byte[] kerberosticket = null; 
			// When ISUserName is already set on the context, the request counts as authenticated
			// and the header is not read.
			if (ctx.getProperty("ISUserName") == null) {
	            IAuthenticationManager authenticationManager =
	                    (IAuthenticationManager)ConfigUtil.getInstance().getBean("authenticationManager");
				String authHeader = HttpUtils.getAuthorizationHeader(ctx);
				// A missing Authorization header fails at once, without calling the authentication
				// manager.
				if (authHeader == null) {
					return false;
				}
				String authLCase = authHeader.toLowerCase();
				// The match ignores case and may occur anywhere in the header. For any other
				// scheme, the empty user name, empty password and null ticket still reach the
				// authentication manager.
				if (authLCase.indexOf("negotiate") >= 0) {
					userName = "negotiate";
					//Kerberos ticket is the Base64 value after the first space of the Authorization header
					int secondSpaceIndex = authHeader.indexOf(' ');
					// For "Negotiate abc" this yields "abc". With no space, indexOf returns -1 and
					// the whole header is decoded.
					String b64Ticket = authHeader.substring(secondSpaceIndex + 1);
					kerberosticket = Base64.decode(b64Ticket);
					password = new String(kerberosticket);
	
				}

				validate = authenticationManager.isUserAuthenticated(ctx, userName, password,
						kerberosticket, kerberosInfo);
			} else {
				validate = true;
			}

		}
		return validate;
	}

}
