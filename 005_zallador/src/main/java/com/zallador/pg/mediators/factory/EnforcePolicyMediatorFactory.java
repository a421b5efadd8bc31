/*
 * Builds the identification parameter for one expression element of an enforce-policy
 * configuration. A content child takes precedence: it is converted into a map of payload
 * identifiers and wrapped in a PayloadIdentificationParameter. Without one, a kerberos token type
 * gets a KerberosParameter, with the service principal password fetched through the password
 * manager bean. Any other type yields null.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.content.identification.IPayloadIdentifierFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.PayloadIdentifier;
import com.zallador.pg.mediators.enforce.IdentifyType;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.mediators.enforce.parameters.KerberosParameter;
import com.zallador.pg.mediators.enforce.parameters.PayloadIdentificationParameter;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.Utils;

import java.util.Map;
import java.util.Properties;

import org.apache.axiom.om.OMElement;

public class EnforcePolicyMediatorFactory extends BaseEnforcePolicyMediatorFactory implements IPayloadIdentifierFactory {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(EnforcePolicyMediatorFactory.class,ILoggerProvider.LoggingFacility.IAM);

	@Override
	protected DefaultParameter createSpecificParameter(OMElement expressionParamElement, Properties props)
	{
		String type = expressionParamElement.getAttributeValue(TYPE_Q);
		// IdentifyType.valueOf throws if this attribute is absent or does not match a constant
		// name exactly, in both the payload and the Kerberos branches.
		String identify = expressionParamElement.getAttributeValue(IDENITFY_Q);

		OMElement e = expressionParamElement.getFirstChildWithName(CONTENT_Q);
		String servicePrincipalName = expressionParamElement.getAttributeValue(SERVICE_PRINCIPAL_NAME_Q);

		// The type attribute is not consulted on this branch, so a content child wins even when
		// type is kerberosToken.
		if( e != null) {
			Map<String,PayloadIdentifier> allPayloadIdentifiers = convertXMLToPayloadIdentifiersMap(e);
			
			PayloadIdentificationParameter xpathParam = new PayloadIdentificationParameter(IdentifyType.valueOf(identify));
			xpathParam.getPayloadIdentifiers().putAll(allPayloadIdentifiers);
			return xpathParam;
		}
		else if (IdentifierType.valueOf(type) == IdentifierType.kerberosToken) {
			// Callers must put the PolicyAction under the "PolicyAction" key of props, because its
			// id is dereferenced right away to build the password handle.
			PolicyAction policyAction = (PolicyAction) props.get("PolicyAction");
			String passwordHandle = Utils.getPasswordHandle(policyAction.getId(), "servicePrincipalPassword");
			IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
			String servicePrincipalPassword = null;
			try
			{
				servicePrincipalPassword = passman.retrievePassword(passwordHandle);
			} catch(Exception ex) {
				LOG_RES.logger().debugString("Service principal password could not be retrieved");
			}
			// The literal "username" is passed as the service principal name form, the second
			// constructor argument.
			return new KerberosParameter(servicePrincipalName, "username",  servicePrincipalPassword,IdentifyType.valueOf(identify));
		}
		return null;
	}

	
}
