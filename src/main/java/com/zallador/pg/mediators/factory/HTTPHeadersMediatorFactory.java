/*
 * Turns an <http-config> element into a SequenceMediator that runs an AuthModeMediator, built from
 * the <authentication> child, ahead of an HTTPHeadersMediator built from the <headers> child.
 * createAuthModeMediator picks the scheme and mode, then, by their combination, fills in user and
 * domain, an alias name or Kerberos principals through setKerberosInfo, and attaches the password
 * manager bean. Missing required child elements raise PGException with a key from the mediators
 * message bundle, and unknown scheme or mode names raise IllegalArgumentException.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.AuthModeMediator;
import com.zallador.pg.mediators.AuthScheme;
import com.zallador.pg.mediators.HTTPHeadersMediator;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.ConfigUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * Factory class for {@link HTTPHeadersMediator} and {@link AuthModeMediator}.
 * 
 * 
 */
@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST,
		ServiceType.ODATA })
public class HTTPHeadersMediatorFactory implements MediatorFactory {

	private static final QName HTTP_CONFIG_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE,
			"http-config");
	private static final QName AUTH_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE,
			"authentication");
	private static final QName ATT_MODE_Q = new QName("mode");
	private static final QName ATT_SCHEME_Q = new QName("scheme");

	private static final QName USER_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "user");
	private static final QName DOMAIN_Q =
			new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "domain");

	private static final QName SERVICE_PRINCIPAL_NAME_Q =
			new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "service-principal-name");
	private static final QName SERVICE_PRINCIPAL_NAME_FORM_Q =
			new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "service-principal-name-form");
	private static final QName CLIENT_PRINCIPAL_Q =
			new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "client-principal");

	private static final QName ALIASNAME_Q = new QName("aliasName");

	private static final QName HEADERS_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE,
			"headers");
	private static final QName HEADER_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE,
			"header");
	private static final QName ATT_NAME_Q = new QName("name");
	private static final QName ATT_VALUE_Q = new QName("value");

	@Override
	public Mediator createMediator(OMElement elem, Properties props) {
		// Any element other than <http-config> is rejected with null.
		if (elem == null || !elem.getQName().equals(getTagQName())) {
			return null;
		}

		AuthModeMediator authModeMediator = createAuthModeMediator(elem);
		HTTPHeadersMediator httpHeadersMediator = createHttpHeadersMediator(elem);

		// Neither is present.
		if (authModeMediator == null && httpHeadersMediator == null) {
			return null;
		}

		// A SequenceMediator runs its children in the order added, so authentication is placed
		// before the headers mediator, the order the headers method's own comment relies on.
		SequenceMediator seq = new SequenceMediator();
		if (authModeMediator != null) {
			seq.addChild(authModeMediator);
		}

		if (httpHeadersMediator != null) {
			seq.addChild(httpHeadersMediator);
		}

		return seq;

	}

	// Create the authentication mode mediator
	private AuthModeMediator createAuthModeMediator(OMElement elem) {
		AuthModeMediator authModeMediator = null;

		OMElement authEl = elem.getFirstChildWithName(AUTH_Q);
		if (authEl != null) {
			authModeMediator = new AuthModeMediator();

			// The value is trimmed and upper-cased before lookup, so scheme=" ntlm " selects NTLM;
			// a blank or missing attribute keeps BASICAUTH.
			AuthScheme scheme = AuthScheme.BASICAUTH; // default
			String auth = authEl.getAttributeValue(ATT_SCHEME_Q);
			if (StringUtils.isNotBlank(auth)) {
				auth = StringUtils.trim(auth).toUpperCase();
				scheme = AuthScheme.valueOf(auth);
				// throws IllegalArgumentException for invalid values.
			}
			authModeMediator.setScheme(scheme);

			String mode = authEl.getAttributeValue(ATT_MODE_Q);

			// With a blank or missing mode, setMode is not called and none of the credential
			// branches run; only the NONE override after this block can still set a mode.
			if (StringUtils.isNotBlank(mode)) {
				mode = StringUtils.trim(mode).toUpperCase();
				AuthMode authMode = AuthMode.valueOf(mode);
				// throws IllegalArgumentException for invalid values.

				authModeMediator.setMode(authMode);

				// Fetched whenever a mode is given, though only some branches attach it; the
				// assert checks it only when assertions are enabled.
				IPasswordManager passman =
						(IPasswordManager) ConfigUtil.getInstance().getBean(
								"passman");
				assert passman != null;

				// For NEW, the user and password are specified in the
				// virtual service itself.
				// Without a scheme attribute, only a user element selects this branch; an
				// aliasName alone is handled below.
				if (authMode == AuthMode.NEW
						&& (StringUtils.isNotBlank(auth) || authEl.getFirstChildWithName(USER_Q) != null)
						&& (scheme == AuthScheme.BASICAUTH || scheme == AuthScheme.NTLM)) {
					// Once this branch is chosen, a missing <user> fails with PGException
					// 0070.0002, which covers an explicit scheme given without a user.
					OMElement userEl = authEl.getFirstChildWithName(USER_Q);
					if (userEl == null) {
						throw new PGException(PGLoggingResources
								.getBundleName(PGLoggingResources.LoggingFacility.MEDIATORS), "0070.0002");
					}
					authModeMediator.setUser(userEl.getText());

					// Domain is optional and left unset when absent.
					OMElement domainEl = authEl.getFirstChildWithName(DOMAIN_Q);
					if (domainEl != null) {
						authModeMediator.setDomain(domainEl.getText());
					}

					authModeMediator.setPassMan(passman);
				}
				// Kerberos:
				else if (scheme == AuthScheme.KERBEROS) {
					// Kerberos is handled for every mode; an aliasName attribute takes precedence,
					// and only without it are the principal elements read and checked by
					// setKerberosInfo.
					authModeMediator.setPassMan(passman);
					String aliasName = authEl.getAttributeValue(ALIASNAME_Q);
					if (aliasName != null) {
						authModeMediator.setAliasName(aliasName);
					} else {
						setKerberosInfo(authMode, authEl, authModeMediator);
					}

				}
				// For other schemes, require an alias name except for oauth2.
				else if (authMode == AuthMode.NEW) {
					// Reached for NEW when the first branch did not apply. Example: mode="new", no
					// scheme, no <user>, aliasName="a1" gives scheme BASICAUTH, the first test
					// fails, and this branch stores a1 and the password manager. OAUTH_2 gets the
					// password manager without an alias; other schemes with a blank alias get
					// neither.
					String aliasName = authEl.getAttributeValue(ALIASNAME_Q);
					if (scheme == AuthScheme.OAUTH_2) {
						authModeMediator.setPassMan(passman);
					} else if (aliasName != null && !aliasName.isEmpty()) {
						authModeMediator.setAliasName(aliasName);
						authModeMediator.setPassMan(passman);
					}
				}

			}

			// Scheme NONE forces ANONYMOUS after all other handling, overriding any mode
			// attribute.
			if (scheme == AuthScheme.NONE) {
				authModeMediator.setMode(AuthMode.ANONYMOUS);
			}

		}
		return authModeMediator;

	}

	// Create the HTTPHeadersMediator
    private HTTPHeadersMediator createHttpHeadersMediator(OMElement elem) {

        // This mediator must always appear below AuthModeMediator

        HTTPHeadersMediator httpHeadersMediator = new HTTPHeadersMediator();
        // The mediator exists before the lookup, so one with no headers set is returned when
        // <headers> is absent.
        OMElement headersEl = elem.getFirstChildWithName(HEADERS_Q);
        if (headersEl != null) {
            httpHeadersMediator = new HTTPHeadersMediator();
            Map<String, String> newHeaders = new HashMap<String, String>();
            Iterator iter = headersEl.getChildrenWithName(HEADER_Q);

            while (iter.hasNext()) {
                OMElement hdr = (OMElement) iter.next();
                String name = hdr.getAttributeValue(ATT_NAME_Q);
                String val = hdr.getAttributeValue(ATT_VALUE_Q);
                // A HashMap keeps only the last value of a repeated header name, and a missing
                // name or value attribute is stored as a null key or value.
                newHeaders.put(name, val);
            }

            httpHeadersMediator.setNewHttpHeaders(newHeaders);
        }
        return httpHeadersMediator;
    }

	@Override
	public QName getTagQName() {
		return HTTP_CONFIG_Q;
	}

	private void setKerberosInfo(AuthMode authMode, OMElement authEl,
			AuthModeMediator authModeMediator) {
		// NEW and DELEGATION need all three principal elements, each missing one failing with its
		// own message key; INCOMING needs only the service principal name; any other mode leaves
		// the Kerberos fields unset.
		if (authMode == AuthMode.NEW || authMode == AuthMode.DELEGATION) {
			OMElement clientPrincipal = authEl.getFirstChildWithName(CLIENT_PRINCIPAL_Q);
			if (clientPrincipal == null) {
				throw new PGException(PGLoggingResources.getBundleName(PGLoggingResources.LoggingFacility.MEDIATORS),
						"0070.0195");
			}
			authModeMediator.setClientPrincipal(clientPrincipal.getText());

			OMElement servicePrincipalName = authEl.getFirstChildWithName(SERVICE_PRINCIPAL_NAME_Q);
			if (servicePrincipalName == null) {
				throw new PGException(PGLoggingResources.getBundleName(PGLoggingResources.LoggingFacility.MEDIATORS),
						"0070.0196");
			}
			authModeMediator.setServicePrincipalName(servicePrincipalName.getText());

			OMElement servicePrincipalNameForm =
					authEl.getFirstChildWithName(SERVICE_PRINCIPAL_NAME_FORM_Q);
			if (servicePrincipalNameForm == null) {
				throw new PGException(PGLoggingResources.getBundleName(PGLoggingResources.LoggingFacility.MEDIATORS),
						"0070.0197");
			}
			authModeMediator.setServicePrincipalNameForm(servicePrincipalNameForm.getText());
		} else if (authMode == AuthMode.INCOMING) {
			OMElement servicePrincipalName = authEl.getFirstChildWithName(SERVICE_PRINCIPAL_NAME_Q);
			if (servicePrincipalName == null) {
				throw new PGException(PGLoggingResources.getBundleName(PGLoggingResources.LoggingFacility.MEDIATORS),
						"0070.0196");
			}
			authModeMediator.setServicePrincipalName(servicePrincipalName.getText());
			OMElement servicePrincipalNameForm =
					authEl.getFirstChildWithName(SERVICE_PRINCIPAL_NAME_FORM_Q);
			if (servicePrincipalNameForm == null) {
				// INCOMING falls back to the username form when no form element is given.
				authModeMediator.setServicePrincipalNameForm("username");
			} else {
				authModeMediator.setServicePrincipalNameForm(servicePrincipalNameForm.getText());
			}
		}
	}

}
