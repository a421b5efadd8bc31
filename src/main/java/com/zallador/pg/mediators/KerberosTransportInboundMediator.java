/*
 * Authenticates inbound requests by a Kerberos ticket carried in a Negotiate Authorization header,
 * using the service principal settings given at construction. mediate tags the context with the
 * Kerberos identity scheme, decodes the ticket and hands it with the principal settings to the
 * authentication manager bean. A missing header, a rejected ticket or any error sets status 401 on
 * the context and throws a policy violation, so the method returns only after the ticket was
 * accepted.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IAuthenticationManager;
import com.zallador.pg.utils.BaseIAMUtility;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;

import java.nio.charset.Charset;

import org.apache.axiom.om.util.Base64;
import org.apache.synapse.MessageContext;

/**
 * KerberosTransportInboundMediator which will handle the Kerberos Transport inbound authentication
 * 
 */
public class KerberosTransportInboundMediator extends NamedAbstractMediator {
	private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(
			KerberosTransportInboundMediator.class,
			ILoggerProvider.LoggingFacility.IAM);
	
	private static final PGLogger logger = KerberosTransportInboundMediator.LOG_RES.logger();

	private final String servicePrincipalNameForm;
	private final String servicePrincipalName;
	private final String servicePrincipalPassword;

	/**
	 * The three principal values are stored as given and forwarded unchanged to each
	 * authentication call.
	 */
	public KerberosTransportInboundMediator(String name, String spnNameForm, String spn, String spnPassword) {
		super(name);
		this.servicePrincipalNameForm = spnNameForm;
		this.servicePrincipalName = spn;
		this.servicePrincipalPassword = spnPassword;	
	}

	@Override
	public boolean mediate(MessageContext ctx) {
		boolean validate = false;
		Integer unAuthStatusCode = 401;

		BaseIAMUtility.addIdentityAuthSchemeInCtx((GatewayMessageContext)ctx, IdentifierType.kerberosToken); 
		
	       try {

	           if(logger.isDebugEnabled()){
	        	   logger.traceString("Processing KerberosTransportInboundMediator.mediate()");
	           }

			IAuthenticationManager authenticationManager = getAuthnManager();
			
	        /* Get the authorization header from the Http request.
	         */
	           String authHeader = HttpUtils.getAuthorizationHeader(ctx);

	           // A null header leaves validate false, which ends in the 401 failure below.
	           if (authHeader != null) {
				String authLCase = authHeader.toLowerCase();
				String userName = "";
				byte[] kerbTicket = null;
				String password = "";

				// The match ignores case and position, so "Negotiate abc" and "negotiate abc" both
				// pass; any other scheme leaves validate false.
				if(authLCase.indexOf("negotiate") >= 0) {
					userName = "negotiate";	
					// The ticket is the Base64 text after the first space, so "Negotiate YII..."
					// decodes only "YII..."; with no space, indexOf gives -1, the offset becomes 0
					// and the whole header is decoded.
					kerbTicket = Base64.decode(authHeader.substring(authHeader.indexOf(' ') + 1));
					password = new String(kerbTicket, Charset.forName("UTF-8"));
					
					validate = authenticationManager.isUserAuthenticated(ctx, userName, password, kerbTicket, 
							servicePrincipalNameForm, servicePrincipalName, servicePrincipalPassword);
				
				}
	    	
	           }

	   	} catch (Exception e) {
	           LOG_RES.logger().errorStackTrace(e.getMessage(), e);
	           MessageContextUtils.setProperty(ctx,
				"pg.enforce.statusCode",
				unAuthStatusCode);
		       // Errors from the lookup, the decoding or the manager are logged and end in the
		       // same 401 policy violation as a rejected ticket.
		       throw getPolicyViolationException(ctx, this.getClass(), "0102.0005", new Object[0]);
		}

		if(!validate){
	           MessageContextUtils.setProperty(ctx,
		           	"pg.enforce.statusCode",
				unAuthStatusCode);
		       throw getPolicyViolationException(ctx, this.getClass(), "0102.0005", new Object[0]);
		}

		return validate;

	}

	/**
	 * Looked up on each call rather than cached; subclasses can override it to supply another
	 * manager.
	 */
	protected IAuthenticationManager getAuthnManager(){
		return  (IAuthenticationManager) BeanConfigUtil.getInstance().getBean("authenticationManager");
	}
}
