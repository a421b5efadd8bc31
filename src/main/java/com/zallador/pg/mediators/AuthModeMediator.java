/*
 * Prepares outbound authentication for a message from settings injected through the setters.
 * mediate() first stores any password alias under pg.alias.name. Then, if a mode is set, it gets a
 * handler for the configured scheme from AuthenticationModeHandlerFactory and calls that handler's
 * method for the mode. Kerberos handlers receive a KerberosInfo built from the user, the service
 * principal name, its form and the mode. The mode is then recorded under AUTH_MODE; the settings
 * are instance fields read on every call, so all messages this instance mediates share them.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.authmode.handlers.IAuthModeHandler;
import com.zallador.pg.authmode.handlers.IKerberosAuthModeHandler;
import com.zallador.pg.authmode.handlers.factory.AuthenticationModeHandlerFactory;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.security.kerberos.KerberosInfo;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * <p>
 * The authentication mode mediator stores the configured password alias and authentication mode in the message
 * context and lets the handler for the configured authentication scheme process the message according to the mode.
 * </p>
 */
@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA })
public class AuthModeMediator  extends AbstractMediator {

	// Registered under MEDIATORS, so the 0070 debug keys below come from the default message
	// bundle.
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AuthModeMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	private final static WmJournalLogger logger = LOG_RES.logger();
	private static final PGUuidStringGenerator pgUgen=new PGUuidStringGenerator();

	/**
	 * The authentication mode.
	 */
	private AuthMode mode;

	private AuthScheme scheme;

	// Handed to the handlers only for the NEW and DELEGATION modes.
	private IPasswordManager passman;
	private String aliasName=null;

	@Override
	public boolean mediate(MessageContext synCtx)
	{

		// The alias is stored even when no mode is set, and before any handler runs.
		if(this.getAliasName()!=null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("0070.0118", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx),this.getAliasName()});
			}
			MessageContextUtils.setProperty(synCtx, "pg.alias.name", this.getAliasName());
		}
		// With no mode, no handler is called and AUTH_MODE is not set, yet mediation still
		// continues.
		if (mode != null) {
			// A handler is requested from the factory on every message, using the current scheme.
			IAuthModeHandler authModeHandler= AuthenticationModeHandlerFactory.getInstance().createAuthModeHandler(scheme);

			// ALIAS takes the default branch: no handler is called, but AUTH_MODE is still set.
			// DELEGATION does nothing for handlers that are not Kerberos handlers.
			switch (mode) {
			case ANONYMOUS:
				authModeHandler.handleAnonymousMode(synCtx);
				break;
			case INCOMING:
				if(authModeHandler instanceof IKerberosAuthModeHandler)
				{
					IKerberosAuthModeHandler kerberos=(IKerberosAuthModeHandler)authModeHandler;
					// Kerberos info always uses TRANSPORT mode. The user field acts as the client
					// principal here, since setClientPrincipal writes the same field.
					KerberosInfo kerberosInfo = KerberosInfo.getOutboundInfo(KerberosInfo.Mode.TRANSPORT,user,servicePrincipalName,servicePrincipalNameForm,mode);

					kerberos.handleIncomingMode(synCtx,kerberosInfo);
				}else
				{
					authModeHandler.handleIncomingMode(synCtx);
				}
				break;
			case NEW:
				if(authModeHandler instanceof IKerberosAuthModeHandler)
				{
					IKerberosAuthModeHandler kerberos=(IKerberosAuthModeHandler)authModeHandler;
					KerberosInfo kerberosInfo = KerberosInfo.getOutboundInfo(KerberosInfo.Mode.TRANSPORT,user,servicePrincipalName,servicePrincipalNameForm,mode);
					kerberos.handleNewMode(synCtx,this.passman,kerberosInfo);
				}else
				{
					// Non-Kerberos handlers get the raw user and domain instead of a KerberosInfo.
					authModeHandler.handleNewMode(synCtx,this.passman,user, domain);
				}
				break;
			case TRANSPARENT:
				authModeHandler.handleTransparentMode(synCtx);
				break;
			case DELEGATION:
				if(authModeHandler instanceof IKerberosAuthModeHandler)
				{
					IKerberosAuthModeHandler kerberos=(IKerberosAuthModeHandler)authModeHandler;
					KerberosInfo kerberosInfo = KerberosInfo.getOutboundInfo(KerberosInfo.Mode.TRANSPORT,user,servicePrincipalName,servicePrincipalNameForm,mode);
					kerberos.handleDelegationMode(synCtx, this.passman,kerberosInfo);
				}
					break;
			default:
				break;
			}
			// Stored as the AuthMode enum value, not its name.
			MessageContextUtils.setProperty(synCtx, "AUTH_MODE", mode);
			if (logger.isDebugEnabled())
			{
				logger.debug("0070.0117", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx),mode.name()});
			}
		}
		// Always true, so this mediator never stops the sequence.
		return true;
	}

	protected String getBase64EncodedAuthorization(String user, String password, String domain) {

		StringBuilder sbUser = new StringBuilder();
		if(StringUtils.isNotEmpty(domain)){
			sbUser.append(domain).append("\\");
		}
		sbUser.append(user).append(":").append(password);

		return Base64.encode(sbUser.toString().getBytes());
	}

	public void setPassMan(IPasswordManager passman)
	{
		this.passman = passman;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser()
	{
		return user;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public AuthMode getMode() {
		return mode;
	}

	public void setMode(AuthMode mode) {
		this.mode = mode;
	}

	public AuthScheme getScheme() {
		return scheme;
	}

	public void setScheme(AuthScheme scheme) {
		this.scheme = scheme;
	}


	private String user;

	private String domain;

	public String getDomain()
	{
		return domain;
	}

	public String getAliasName()
	{
		return aliasName;
	}

	public void setAliasName(String aliasName)
	{
		this.aliasName = aliasName;
	}

	/**
	 * Service Principal Name (SPN)
	 */
	private String servicePrincipalName;


	/**
	 * Service Principal Name form (SPNForm).
	 */
	private String servicePrincipalNameForm;

	public void setServicePrincipalName(String servicePrincipalName)
	{
		this.servicePrincipalName = servicePrincipalName;
	}

	public String getServicePrincipalName()
	{
		return servicePrincipalName;
	}

	public void setServicePrincipalNameForm(String servicePrincipalNameForm)
	{
		this.servicePrincipalNameForm = servicePrincipalNameForm;
	}

	public String getServicePrincipalNameForm()
	{
		return servicePrincipalNameForm;
	}
	// Writes the same field as setUser and getUser, so whichever setter runs last decides the
	// user.
	public void setClientPrincipal(String clientPrincipal){
		this.user=clientPrincipal;
	}

	public String getClientPrincipal(){
		return user;
	}

}
