/*
 * Immutable holder for the service principal name, its name form and its password, always tagged
 * with the kerberosToken identifier type plus the given identify type.
 */
package com.zallador.pg.mediators.enforce.parameters;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.mediators.enforce.IdentifyType;

public class KerberosParameter extends DefaultParameter {

	private final String servicePrincipalNameForm;
	private final String servicePrincipalName;
	/**
	 * May be null, since the enforce-policy factory still builds this object when the password
	 * lookup fails.
	 */
	private final String servicePrincipalPassword;
	
	/**
	 * The argument order is principal name, name form, then password, which differs from the field
	 * declaration order.
	 */
	public KerberosParameter(String servicePrincipal, String servicePrincipalForm, String servicePrincipalPassword, IdentifyType identifierType)
	{
		super(IdentifierType.kerberosToken, identifierType);
		this.servicePrincipalName = servicePrincipal;
		this.servicePrincipalNameForm = servicePrincipalForm;
		this.servicePrincipalPassword = servicePrincipalPassword;
	}

	public String getServicePrincipalNameForm() {
		return servicePrincipalNameForm;
	}

	public String getServicePrincipalName() {
		return servicePrincipalName;
	}

	public String getServicePrincipalPassword() {
		return servicePrincipalPassword;
	}

}
