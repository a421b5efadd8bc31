/*
 * Moves outbound credentials out of a service definition when it is created. handleCreate uses the
 * precompiled XPaths to find the first authentication element under the definition's inSequence
 * http-config. It decodes the base64 secret held there, stores the result through the password
 * manager bean, then detaches the secret element and leaves a comment in its place. init must run
 * first, because it compiles the static XPaths that every lookup uses. Credentials are only taken
 * when the element has no non-empty aliasName.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.util.Base64;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

/**
 * 
 * HTTPHeadersCreationHandler stores the base64-encoded outbound credentials of a service
 * definition in the password manager and removes them from the definition.
 *
 */

@SupportedServiceTypes(value = { ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA })
public class HTTPHeadersCreationHandler implements ICreationHandler, IDeploymentHandler {

	// The [1] comes before the mode filter, so only the first authentication element is tested; if
	// it has another mode, the expression finds nothing.
	static String xpathStr = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:http-config[1]/syn:authentication[1][@mode='new']";
	static String xpathStrDelegation = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:http-config[1]/syn:authentication[1][@mode='delegation']";
	static String xpathStr_oauth = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:http-config[1]/syn:authentication[1][@scheme='oauth_2']";
	// These are static and stay null until init runs, so a lookup before a successful init throws,
	// which handleCreate reports as error 0070.0040.
	static SynapseXPath xpath;
	static SynapseXPath xpath_oauth;
	static SynapseXPath xpathDelegation;
	static String prefix = "syn";
	static String 	 nsUri  = "http://ws.apache.org/ns/synapse";
	public final static QName USER_QNAME = new QName(
			HTTPHeadersCreationHandler.nsUri,"user");
	public final static QName PASSWORD_QNAME = 
					new QName(HTTPHeadersCreationHandler.nsUri,"password");
	public final static QName OAUTH2TOKEN_QNAME = 
			new QName(HTTPHeadersCreationHandler.nsUri,"accesstoken");
	public final static QName CLIENT_PRINCIPAL_QNAME=
			new QName(HTTPHeadersCreationHandler.nsUri,"client-principal");
	public final static QName CLIENT_PRINCIPAL_PASSWORD_QNAME=
			new QName(HTTPHeadersCreationHandler.nsUri,"client-password");
	// Unlike the child-element names above, this has no namespace, so it matches an unqualified
	// scheme attribute.
	public final static QName SCHEME_QNAME = new QName("scheme");
	private static final QName ALIASNAME_Q = new QName("aliasName");
	static final PGLoggingResources LOG_RES = 
							new PGLoggingResources(HTTPHeadersCreationHandler.class,PGLoggingResources.LoggingFacility.MEDIATORS);
	static WmJournalLogger logger = LOG_RES.logger();
	
	/**
	 * Compiles the XPath expressions used to locate the authentication elements.
	 */
	public void init() {
		 //see if xpath can be optimized by iterating on the path?
		try {
		  xpath = new SynapseXPath(xpathStr);
		  xpath.addNamespace(prefix,nsUri);
		  
		  xpath_oauth = new SynapseXPath(xpathStr_oauth);
		  xpath_oauth.addNamespace(prefix,nsUri);
		  
		  xpathDelegation = new SynapseXPath(xpathStrDelegation);
		  xpathDelegation.addNamespace(prefix,nsUri);

		    
		} catch (JaxenException e) {
		  // A bad expression is only logged; XPaths compiled before it stay set and the failing
		  // one and any after it stay null.
		  logger.error("0070.0018", e.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handleDeploy(Service service) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleUndeploy(Service service, boolean toShutdown) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleCreate(OMElement vsdDefinition, Service service) throws DeploymentException {
	
		if(vsdDefinition != null){

			String serviceDisplayName = VersioningUtils.getServiceNameWithVersion(service);

          try {
				// The new-mode element is tried first and the delegation-mode element only when it
				// is absent; the OAuth lookup is separate and matches on scheme whatever the mode.
				Object authNode = getAuthenticationForNewMode(vsdDefinition);
				Object  oauthScheme = getOutboundOAuth2Credentials(vsdDefinition);
				if(authNode == null){
				   authNode = getAuthenticationForDelegationMode(vsdDefinition);
				}
				if (authNode == null) return; 
				
				assert (authNode instanceof OMElement);
				OMElement authEl = (OMElement)authNode;
			    OMElement userEl = authEl.getFirstChildWithName(USER_QNAME);
			    OMElement pwdEl = authEl.getFirstChildWithName(PASSWORD_QNAME);
			    OMElement oauthtoken = authEl.getFirstChildWithName(OAUTH2TOKEN_QNAME);
			    OMElement clientPrincipal = authEl.getFirstChildWithName(CLIENT_PRINCIPAL_QNAME);
			    OMElement clientPrincipalPassword = authEl.getFirstChildWithName(CLIENT_PRINCIPAL_PASSWORD_QNAME);
			    AuthScheme scheme = AuthScheme.NONE;
			    if(authEl.getAttribute(SCHEME_QNAME) != null){
				   // The scheme text is upper-cased and mapped to AuthScheme, so 'kerberos' gives
				   // KERBEROS; an unknown value makes valueOf throw, which the generic catch turns
				   // into error 0070.0040.
				   scheme  = AuthScheme.valueOf(authEl.getAttributeValue(SCHEME_QNAME).toUpperCase());
			    }
			    String attributeValue = authEl.getAttributeValue(ALIASNAME_Q);
                // With an aliasName set, no credential is extracted and the element is left as it
                // is.
                if (attributeValue == null || attributeValue.isEmpty()) { 
			    // When scheme='oauth_2' is present, only the access token is handled and the
			    // method returns afterwards even without a token child, so the user and password
			    // checks below are skipped.
			    if(oauthScheme != null) {
				    IPasswordManager passman = (IPasswordManager) ConfigUtil.getInstance().getBean("passman");
				    if(oauthtoken != null){
					   String tok = oauthtoken.getText();
					   if(Base64.isValidBase64Encoding(tok)){
						   // The key is 'Oauth2_Key_' plus the plain service name, e.g.
						   // Oauth2_Key_Orders for service Orders, without the version used in
						   // serviceDisplayName.
						   String key = "Oauth2_Key_" + service.getName();
						   passman.storePassword(key, new String(Base64.decode(tok)));
						   // Detaching removes the token from vsdDefinition itself;
						   // createOMComment with authEl as parent adds the note inside that
						   // element.
						   oauthtoken.detach(); 
						   OMFactory omFactory = OMAbstractFactory.getOMFactory();
						   omFactory.createOMComment(authEl, "oauth token element removed & stored in passman by deployment configurator");
					   }
					   else 
					   {
			    				logger.error("0070.0087",serviceDisplayName);
			    				throw new DeploymentException(this.getClass(), "0070.0087",serviceDisplayName);
                       }
				    }
				    return;
			    }
			    // Every scheme except Kerberos needs a user element.
			    if(userEl == null && scheme != AuthScheme.KERBEROS){
			    	logger.error("0070.0015",serviceDisplayName);
			    	throw new DeploymentException(this.getClass(), "0070.0015",serviceDisplayName);
			    }
			    if(scheme== AuthScheme.KERBEROS){
			    	// Both client principal and password must be present; if either is missing
			    	// nothing is stored and no error is raised.
			    	if(clientPrincipalPassword != null && clientPrincipal != null){
			    		extractPassword("Kerberos_Outbound_Transport_Client_Pass_", service, serviceDisplayName, authEl,
			    				clientPrincipal, clientPrincipalPassword);
					}
			    	return;
			    }
			    
			    // Without a password element nothing is stored, so a user with no password passes.
			    if(pwdEl != null){
			       extractPassword("", service, serviceDisplayName, authEl,
                           userEl, pwdEl);
				}
                }
      } catch (DeploymentException de) {
			// Rethrown unchanged so the specific codes above are not rewrapped as 0070.0040 by the
			// next catch.
			throw de;
		} catch (Exception e) {
			logger.error("0070.0040", new Object[]{serviceDisplayName, e.getMessage()}, e);
			throw new DeploymentException(this.getClass(), "0070.0040", 
						new Object[]{serviceDisplayName,e.getMessage()},e);
		}
		}

	}
	
	// Stores the decoded password under prefix + service name + user text; e.g. prefix '', service
	// Orders and user alice give key Ordersalice. It then removes pwdEl and adds a comment to
	// authEl. Invalid base64 raises 0070.0017 and leaves the element unchanged. The prefix
	// parameter hides the static namespace prefix field.
	private void extractPassword(String prefix, Service service, String serviceDisplayName,
			OMElement authEl, OMElement userEl, OMElement pwdEl)
			throws Exception {
		IPasswordManager passman = (IPasswordManager) ConfigUtil.getInstance().getBean("passman");
		   String pwd = pwdEl.getText();  
		    if(Base64.isValidBase64Encoding(pwd)){
		    	String serviceName = service.getName();
		    	String userName = userEl.getText();
		    	serviceName = serviceName + userName;
		    	// new String(byte[]) decodes the bytes with the platform default charset.
		    	passman.storePassword(prefix + serviceName, new String(Base64.decode(pwd)));
		    	pwdEl.detach(); 
				OMFactory omFactory = OMAbstractFactory.getOMFactory();
				omFactory.createOMComment(authEl, "password element removed & stored in passman by deployment configurator");
		    }
		    else{
		    	logger.error("0070.0017",serviceDisplayName);
		    	throw new DeploymentException(this.getClass(), "0070.0017",serviceDisplayName);
		    }
	}
	
	// Each lookup returns the first node matching its XPath under the given element, or null when
	// none matches.
	public Object getAuthenticationForDelegationMode(OMElement element) throws JaxenException{
			return xpathDelegation.selectSingleNode(element);
	}
	
	public Object getAuthenticationForNewMode(OMElement element) throws JaxenException{
		return xpath.selectSingleNode(element);
	} 
	
	public Object getOutboundOAuth2Credentials(OMElement element) throws JaxenException{
		return  xpath_oauth.selectSingleNode(element);
	} 
}
