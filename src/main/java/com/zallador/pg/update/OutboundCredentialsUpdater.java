/*
 * Applies new outbound credentials to the auth-mode mediator in each service's inline in-sequence.
 * The configured authentication type is translated to a mediator auth scheme through a fixed map.
 * The username, domain, service principal name and its form are copied in. Only mediators whose
 * mode is AuthMode.NEW change, and a null value leaves that setting as it was, so a caller can
 * update a single field.
 */
package com.zallador.pg.update;

import com.zallador.pg.aliases.securealias.AuthenticationTypes;
import com.zallador.pg.config.DefaultService;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.AuthModeMediator;
import com.zallador.pg.mediators.AuthScheme;
import com.zallador.pg.update.endpoints.MediatorsUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.synapse.mediators.base.SequenceMediator;

public class OutboundCredentialsUpdater implements IUpdater {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(OutboundCredentialsUpdater.class, PGLoggingResources.LoggingFacility.INTEGRATION);

	String username;
	String domain;
	AuthenticationTypes type;
	/**
	 * The constructor fills three entries: HTTP_AUTH to BASICAUTH, NTLM_AUTH to NTLM and
	 * OAUTH2_AUTH to OAUTH_2. Any other type, including a null one, finds nothing here.
	 */
	private Map<AuthenticationTypes, AuthScheme> authSchemeMatching = new HashMap<AuthenticationTypes, AuthScheme>();
	private String servicePrincipalName;
	private String servicePrincipalNameForm;
	
	public OutboundCredentialsUpdater() {
		authSchemeMatching.put(AuthenticationTypes.HTTP_AUTH, AuthScheme.BASICAUTH);
		authSchemeMatching.put(AuthenticationTypes.NTLM_AUTH, AuthScheme.NTLM);
		authSchemeMatching.put(AuthenticationTypes.OAUTH2_AUTH, AuthScheme.OAUTH_2);
		
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public AuthenticationTypes getType() {
		return type;
	}
	public void setType(AuthenticationTypes type) {
		this.type = type;
	}

	@Override
	public void update(List<DefaultService> serviceObjects) {
		
		Iterator<DefaultService> iterator = serviceObjects.iterator();
		while(iterator.hasNext()){
			DefaultService next = iterator.next();
			SequenceMediator targetInLineInSequence = next.getTargetInLineInSequence();
			
			// One auth-mode mediator per service is fetched, from the in-sequence only.
			AuthModeMediator authModeMediator = MediatorsUtil.getAuthModeMediator(targetInLineInSequence);
			updateMediator(authModeMediator);
			
		}
	}
	
	private void updateMediator(AuthModeMediator authModeMediator){
		
		// A mediator in any other mode is left untouched, even when values are set.
		if(authModeMediator.getMode().equals(AuthMode.NEW)){
			// For example, NTLM_AUTH yields AuthScheme.NTLM. A type missing from the map yields
			// null, and the current scheme is kept.
			AuthScheme scheme = authSchemeMatching.get(type);

			if(scheme != null){
				authModeMediator.setScheme(scheme);
			}
			
			
			// Each credential field treats null as "keep the current value", so only the fields
			// that were set are overwritten.
			if(getUsername() != null){
				authModeMediator.setUser(getUsername());
			}

			if(getDomain() != null){
				authModeMediator.setDomain(getDomain());
			}
			
			if(getServicePrincipalName() != null){
				authModeMediator.setServicePrincipalName(getServicePrincipalName());
			}

			if(getServicePrincipalNameForm() != null){
				authModeMediator.setServicePrincipalNameForm(getServicePrincipalNameForm());
			}
		}


	}
	public String getServicePrincipalName() {
		return servicePrincipalName;
	}
	public void setServicePrincipalName(String servicePrincipalName) {
		this.servicePrincipalName = servicePrincipalName;
	}
	public String getServicePrincipalNameForm() {
		return servicePrincipalNameForm;
	}
	public void setServicePrincipalNameForm(String servicePrincipalNameForm) {
		this.servicePrincipalNameForm = servicePrincipalNameForm;
	}


}
