/*
 * Moves outbound client passwords out of a Synapse service definition into the password manager,
 * and removes the Kerberos ones again on undeploy. Shared static XPath expressions, compiled once,
 * locate Kerberos authentication and username-token elements in the legacy message-config, the STS
 * issuer policy and the outbound-security section. handleCreate visits these three in that order.
 * Each password it finds is base64-checked and decoded, then stored under a derived key, and its
 * element is detached and replaced by a comment. Legacy Kerberos keys use only the service name,
 * while issuer and outbound Kerberos keys also append the client principal.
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
import org.apache.axiom.om.util.Base64;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

/**
 * On service creation, moves outbound client passwords from the service definition into the password manager.
 */
@SupportedServiceTypes(value = { ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK,ServiceType.REST,ServiceType.ODATA})
public class MessageOutboundCreationHandler implements ICreationHandler,IDeploymentHandler {
	
	// The [1] steps mean only the first element at each level is examined, and the mode='new'
	// predicate must match exactly or nothing is selected.
	static String xpathStr = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:message-config[1]/syn:kerberos[1]/syn:authentication[1][@mode='new']";
	// Used together with the basic-auth expression below by isAuthPolicySetForIncomingMode to
	// reject an incoming-mode Kerberos setup that lacks enforced HTTP basic authentication.
	static String xpathStrKerberosIncoming = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:message-config[1]/syn:kerberos[1]/syn:authentication[1][@mode='incoming']";
	static String xpath_require_Basic_Auth = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:enforcement-actions[1]/syn:expressions[1]/syn:expression[1]/syn:params[1][@type='httpBasicAuth' and @validate='true']";
	static String xpathKerberosConfigStr = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:message-config[1]/syn:kerberos[1]";
	// The isAlias attribute separates a literal address from an alias; only the literal one
	// carries a uri that isEndpointSSLBased can parse.
	static String xpathEndppointWithoutAlias = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:send[1]/syn:endpoint[1]/syn:address[1][@isAlias='false']";
	static String xpathEndppointWithAlias = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:send[1]/syn:endpoint[1]/syn:address[1][@isAlias='true']";
	
	
	static String xpathIssuerKerberosConfigStr = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:outbound-security[1]/syn:sts-config[1]/syn:sts-issuer-policy[1]/syn:message-config[1]/syn:kerberos[1]/syn:authentication[1][@mode='new']";
	static String xpathOutboundSecurityKerberosConfigStr = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:outbound-security[1]/syn:message-config[1]/syn:kerberos[1]/syn:authentication[1][@mode='new']";

	
	static String xpathIssuerWssConfigStr = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:outbound-security[1]/syn:sts-config[1]/syn:sts-issuer-policy[1]/syn:message-config[1]/syn:username-token[1][@mode='new']";
	static String xpathOutboundSecurityWssConfigStr = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:outbound-security[1]/syn:message-config[1]/syn:username-token[1][@mode='new']";

	
	// Fallback for getAuthenticationForNewMode when no mode='new' element exists.
	static String xpathOutboundDeleg = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:message-config[1]/syn:kerberos[1]/syn:authentication[1][@mode='delegation']";
		
	
	static SynapseXPath xpathOutboundDelegXpath;

	// Compiled once in the static block and shared by every instance; selectSingleNode returns the
	// first match or null.
	static SynapseXPath xpath;
	static SynapseXPath xpathKerberosIncomingMode;
	static SynapseXPath xpathRequireBasicAutEnforced;
	static SynapseXPath xpathMessageKerberos;
	static SynapseXPath xpathEndpointNoAlias;
	static SynapseXPath xpathEndpointWithAlias;
	
	
	static SynapseXPath issuerConfigKerberosXpath;
	static SynapseXPath outboundSecurityConfigKerberosXpath;
	static SynapseXPath issuerConfigWssXpath;
	static SynapseXPath outboundSecurityConfigWssXpath;
	

	// Every expression binds this prefix to the Synapse namespace, so a definition in another
	// namespace matches none of them.
	static String prefix = "syn";
	static String nsUri = "http://ws.apache.org/ns/synapse";
	public static final QName USER_QNAME = new QName(nsUri, "client-principal");
	public static final QName PASSWORD_QNAME = new QName(nsUri, "client-password");
	// The uri attribute has no namespace, unlike the element names above.
	public static final QName URI_QNAME = new QName("uri");	
	final static PGLoggingResources LOG_RES = new PGLoggingResources(MessageOutboundCreationHandler.class, PGLoggingResources.LoggingFacility.MEDIATORS);

	// Username-token children use these names in the same namespace, not
	// client-principal/client-password.
	private static final QName WSS_USER_QNAME = new QName(nsUri, "username");
	private static final QName WSS_PASSWORD_QNAME = new QName(nsUri, "password");

	static WmJournalLogger logger = LOG_RES.logger();

	static {
		// If any compile throws, the error is only logged, and that field and every field assigned
		// after it in this block stay null.
		try {
			xpath = new SynapseXPath(xpathStr);
			xpath.addNamespace(prefix, nsUri);			
			
			xpathMessageKerberos = new SynapseXPath(xpathKerberosConfigStr);
			xpathMessageKerberos.addNamespace(prefix, nsUri);	
			
			xpathEndpointNoAlias = new SynapseXPath(xpathEndppointWithoutAlias);
			xpathEndpointNoAlias.addNamespace(prefix, nsUri);	
			xpathEndpointWithAlias = new SynapseXPath(xpathEndppointWithAlias);
			xpathEndpointWithAlias.addNamespace(prefix, nsUri);	
			
			xpathKerberosIncomingMode = new SynapseXPath(xpathStrKerberosIncoming);
			xpathKerberosIncomingMode.addNamespace(prefix, nsUri);
			xpathRequireBasicAutEnforced = new SynapseXPath(xpath_require_Basic_Auth);
			xpathRequireBasicAutEnforced.addNamespace(prefix, nsUri);
			
			
			issuerConfigKerberosXpath = new SynapseXPath(xpathIssuerKerberosConfigStr);
			issuerConfigKerberosXpath.addNamespace(prefix, nsUri);	
			
			outboundSecurityConfigKerberosXpath = new SynapseXPath(xpathOutboundSecurityKerberosConfigStr);
			outboundSecurityConfigKerberosXpath.addNamespace(prefix, nsUri);
			
			issuerConfigWssXpath = new SynapseXPath(xpathIssuerWssConfigStr);
			issuerConfigWssXpath.addNamespace(prefix, nsUri);
			
			outboundSecurityConfigWssXpath = new SynapseXPath(xpathOutboundSecurityWssConfigStr);
			outboundSecurityConfigWssXpath.addNamespace(prefix, nsUri);
		
			xpathOutboundDelegXpath = new SynapseXPath(xpathOutboundDeleg);
			xpathOutboundDelegXpath.addNamespace(prefix, nsUri);
			
			
		} catch (JaxenException e) {
			logger.error("0070.0018",e.getMessage());
		}		
	}

	public void init() {

	}
	
	/**
	 * No service is deployed by this handler; always returns false.
	 */
	@Override
	public boolean handleDeploy(Service service) {
		return false;
	}

	@Override
	public void handleUndeploy(Service service, boolean shuttingDown) {
		
		// The stored Kerberos client password is kept when the server is shutting down.
		if (!shuttingDown) {
			// Any exception here, from the bean lookup or an XPath, silently abandons the
			// remaining removals.
			try {
				IPasswordManager passman = (IPasswordManager) ConfigUtil.getInstance().getBean("passman");		
				// Same keys as the ones built in handleSecuredEntryInKerberosConfig. Username-token
				// passwords, keyed by user, are not removed here.
				passman.removePassword(service.getName() + "Kerberos_Outbound_Message_Client_Pass");			
				// A null match is skipped. The principal text must equal the text present at
				// creation for the rebuilt key to match the stored one.
				for (Object authNode : new Object[] { getAuthenticationForNewModeInIssuerConfiguration(service.getVSDElement()),
						getAuthenticationForNewModeInOutboundSecurityConfiguration(service.getVSDElement()) }) {
					OMElement userEl = authNode == null ? null : ((OMElement) authNode).getFirstChildWithName(USER_QNAME);
					if (userEl != null) {
						passman.removePassword(service.getName() + userEl.getText() + "Kerberos_Outbound_Message_Client_Pass");
					}
				}
			} catch (Exception ex) {
				
			}
	
		}
	}

	
	@Override
	public void handleCreate(OMElement vsdDefinition, Service service) throws DeploymentException  {
		// The versioned display name feeds only log and exception messages; password keys use
		// service.getName().
		String serviceDisplayName = VersioningUtils.getServiceNameWithVersion(service);
		try {
			// A null definition stores nothing and raises no error.
			if (vsdDefinition != null) {
				// Runs first, so its incoming-mode rejection (0070.0164) stops the issuer and
				// outbound handlers from running.
				handleOldKerberosOutboundDeployment(vsdDefinition,serviceDisplayName,service);
				handleIssuerCommunicationDeployment(vsdDefinition,serviceDisplayName,service);
				// Issuer and outbound-security Kerberos entries are keyed by their client principal,
				// so each keeps its own password.
				handleOutboundPolicyDeployment(vsdDefinition,serviceDisplayName,service);   
			}
		} catch (DeploymentException de) {
			// Deployment errors pass through unchanged; anything else is wrapped as 0070.0162 with
			// the display name and message nested in an inner array.
			throw de;
		} catch (Exception e) {
			logger.error("0070.0162", new Object[] { serviceDisplayName, e.getMessage() }, e);
			throw new DeploymentException(this.getClass(), "0070.0162", new Object[] {new Object[] { serviceDisplayName, e.getMessage() }, e });
		}
	
		
	}
	
	private void handleOutboundPolicyDeployment(OMElement vsdDefinition, String serviceDisplayName,Service service) throws Exception {
		// Kerberos and username-token entries are handled independently, so both may be processed
		// for one definition.
		Object authNode = getAuthenticationForNewModeInOutboundSecurityConfiguration(vsdDefinition);
		if(authNode!=null){
			handleSecuredEntryInKerberosConfig((OMElement) authNode, serviceDisplayName, service, true);
		}
		
		Object userNameToken=getUserNameForNewModeInOutboundSecurityConfiguration(vsdDefinition);
		if(userNameToken!=null){
			handleSecuredEntryInUserNameTokenConfig(( OMElement)userNameToken, serviceDisplayName, service);
		}
	}
	
	
	private void handleIssuerCommunicationDeployment(OMElement vsdDefinition, String serviceDisplayName, Service service) throws Exception {
		// Same two lookups as the outbound-security handler, but under
		// sts-config/sts-issuer-policy.
		Object authNode = getAuthenticationForNewModeInIssuerConfiguration(vsdDefinition);
		if(authNode!=null){
			handleSecuredEntryInKerberosConfig((OMElement) authNode, serviceDisplayName, service, true);
		}
		
		Object userNameToken=getUserNameForNewModeInIssuerConfiguration(vsdDefinition);
		if(userNameToken!=null){
			handleSecuredEntryInUserNameTokenConfig((OMElement) userNameToken, serviceDisplayName, service);
		}	
	}

	// Returns null when the definition has no matching element.
	private Object getAuthenticationForNewModeInIssuerConfiguration(OMElement element) throws Exception {
		return issuerConfigKerberosXpath.selectSingleNode(element);
	}

	private Object getAuthenticationForNewModeInOutboundSecurityConfiguration(OMElement element) throws Exception {
		return outboundSecurityConfigKerberosXpath.selectSingleNode(element);
	}

	private Object getUserNameForNewModeInOutboundSecurityConfiguration(OMElement element) throws Exception {
		return outboundSecurityConfigWssXpath.selectSingleNode(element);
	}

	private Object getUserNameForNewModeInIssuerConfiguration(OMElement element) throws Exception {
		return issuerConfigWssXpath.selectSingleNode(element);
	}
	
	
	private void handleOldKerberosOutboundDeployment(OMElement vsdDefinition,String serviceDisplayName,Service service) {
		try {
			// Legacy entries are stored without the principal in the key (keyByPrincipal false),
			// matching the first key removed in handleUndeploy.
			Object authNode = getAuthenticationForNewMode(vsdDefinition);
			if(authNode!=null){
				handleSecuredEntryInKerberosConfig((OMElement) authNode, serviceDisplayName, service, false);
			}		
			
			// This check runs after the password was already stored and detached, so a rejection
			// here leaves that stored entry in place.
			if (!isAuthPolicySetForIncomingMode(vsdDefinition)) {
				logger.error("0070.0164",new Object[] {serviceDisplayName});
				throw new DeploymentException(this.getClass(), "0070.0164", new Object[]{service.getDisplayName()});
			}	
						
		} catch (DeploymentException de) {
			throw de;
		} catch (Exception e) {
			logger.error("0070.0162", new Object[] { serviceDisplayName, e.getMessage() }, e);
		    throw new DeploymentException(this.getClass(), "0070.0162", new Object[] {new Object[] { serviceDisplayName, e.getMessage() }, e });
		}			
	}

	private boolean isAuthPolicySetForIncomingMode(OMElement vsdDefinition) throws Exception {
		// Only incoming mode without basic-auth params yields false. For example, an incoming-mode
		// element with no matching params gives true && !false, which is false. Without incoming
		// mode the result is always true.
		boolean isAuthPolicyEnforced=true;
		boolean isIncomingMode = xpathKerberosIncomingMode.selectSingleNode(vsdDefinition) != null;
		boolean isBasicAuthConfigured = xpathRequireBasicAutEnforced.selectSingleNode(vsdDefinition) != null;
		if(isIncomingMode && !isBasicAuthConfigured){
			isAuthPolicyEnforced=false;
		}
		return isAuthPolicyEnforced;
	}
	
	// Returns true unless message-config Kerberos is present and a non-alias endpoint's uri scheme
	// differs from https, compared case-insensitively.
	private boolean isEndpointSSLBased(OMElement vsdDefinition) {
		boolean isSSl = true;
		try {
			if (isMessageKerberosConfigured(vsdDefinition)) {
				Object endPointWithNoAliasObj = xpathEndpointNoAlias.selectSingleNode(vsdDefinition);
				if(endPointWithNoAliasObj!=null){
					OMElement endPointWithNoAlias= (OMElement) endPointWithNoAliasObj;
					String uri = endPointWithNoAlias.getAttributeValue(URI_QNAME);
					String[] protocol = uri.split(":");
					if (protocol[0].equalsIgnoreCase("https")) {
						isSSl = true;
					} else {
						isSSl = false;
					}
				}
			}
		}catch(Exception ex){
			// A missing uri attribute makes split throw on null, which lands here and reports
			// false.
			isSSl=false;
		}
		return isSSl;
	}
	
	
	private void handleSecuredEntryInKerberosConfig(OMElement authNode,String serviceDisplayName, Service service, boolean keyByPrincipal) {
		try {
			if (authNode != null) {
				OMElement authEl = authNode;
				OMElement userEl = authEl.getFirstChildWithName(USER_QNAME);
				OMElement pwdEl = authEl.getFirstChildWithName(PASSWORD_QNAME);
			
				// A missing principal only logs 0070.0015: nothing is stored and the password
				// element stays in the definition.
				if (userEl == null) {
					logger.error("0070.0015",new Object[] {serviceDisplayName});
				} else if (pwdEl != null) {
					// store password in passman
					IPasswordManager passman = (IPasswordManager) ConfigUtil.getInstance().getBean("passman");
					String pwd = pwdEl.getText();
					// Validation precedes any store, so an invalid value leaves the password
					// manager untouched.
					if (!Base64.isValidBase64Encoding(pwd)) {
						logger.error("0070.0017",new Object[] {serviceDisplayName});
						throw new DeploymentException(this.getClass(), "0070.0017", new Object[] {serviceDisplayName});
					}

					// An empty principal text produces the same key as the non-principal form.
					String serviceName = service.getName();
					// For a service named "Orders" the key is
					// "OrdersKerberos_Outbound_Message_Client_Pass"; keyed by principal "svc@R" it is
					// "Orderssvc@RKerberos_Outbound_Message_Client_Pass". It is built from getName,
					// not the versioned display name.
					String key = serviceName + (keyByPrincipal ? userEl.getText() : "") + "Kerberos_Outbound_Message_Client_Pass";

					// string is stored as decoded as raw data.
					passman.storePassword(key, new String(Base64.decode(pwd)));
					// Detaching removes the clear password from the definition tree; the comment
					// is then appended as the last child of authEl.
					pwdEl.detach();
					OMAbstractFactory.getOMFactory().createOMComment(authEl,"password element removed & stored in passman by deployment configurator");
				}
			}
		} catch (DeploymentException de) {
			// Lets the 0070.0017 exception reach the caller without being rewrapped as 0070.0162.
			throw de;
		} catch (Exception e) {
			logger.error("0070.0162", new Object[] { serviceDisplayName, e.getMessage() }, e);
			throw new DeploymentException(this.getClass(), "0070.0162", new Object[] {new Object[] { serviceDisplayName, e.getMessage() }, e });
		}
	}
	
	
	// The password is stored under a key built from the token's user name.
	private void handleSecuredEntryInUserNameTokenConfig(OMElement userNameToken,String serviceDisplayName, Service service) {
		try {			
			if (userNameToken != null) {
				OMElement userNameTokenEl = userNameToken;
				// Reads username/password children rather than the Kerberos
				// client-principal/client-password.
				OMElement userEl = userNameTokenEl.getFirstChildWithName(WSS_USER_QNAME);
				OMElement pwdEl = userNameTokenEl.getFirstChildWithName(WSS_PASSWORD_QNAME);
			
				// As in the Kerberos case, a missing user only logs, and the password element is
				// kept.
				if (userEl == null) {
					logger.error("0070.0015",new Object[] {serviceDisplayName});
				} else if (pwdEl != null) {
					// store password in passman
					IPasswordManager passman = (IPasswordManager) ConfigUtil.getInstance().getBean("passman");
					String pwd = pwdEl.getText();
					if (!Base64.isValidBase64Encoding(pwd)) {
						logger.error("0070.0017",new Object[] {serviceDisplayName});
						throw new DeploymentException(this.getClass(), "0070.0017", new Object[] {serviceDisplayName});
					}

					String user = userEl.getText();
					// For user "alice" the key is
					// "aliceUserNameToken_Outbound_Message_Client_Pass". It carries no service
					// name, so the same user in the issuer and outbound sections, or in two
					// services, shares one key and the later store wins.
					String key = user + "UserNameToken_Outbound_Message_Client_Pass";

					// string is stored as decoded as raw data.
					passman.storePassword(key, new String(Base64.decode(pwd)));
					// The password is removed from the tree only after a successful store.
					pwdEl.detach();
				
					OMAbstractFactory.getOMFactory()
							.createOMComment(userNameTokenEl,"password element removed & stored in passman by deployment configurator");
					
				}
			}
		} catch (DeploymentException de) {
			throw de;
		} catch (Exception e) {
			logger.error("0070.0162", new Object[] { serviceDisplayName, e.getMessage() }, e);
			throw new DeploymentException(this.getClass(), "0070.0162", new Object[] {new Object[] { serviceDisplayName, e.getMessage() }, e });
		}
	}
	
	
	

	


	private boolean isMessageKerberosConfigured(OMElement vsdDefinition) throws Exception {
		boolean isMessageKerberos = false;
			// True whenever the message-config Kerberos element exists, whatever its
			// authentication mode.
			isMessageKerberos = xpathMessageKerberos.selectSingleNode(vsdDefinition) != null;
		return isMessageKerberos;
	}

		

	// Tries the mode='new' expression first and falls back to delegation mode, so a definition
	// with both yields the new-mode element.
	public Object getAuthenticationForNewMode(OMElement element) throws JaxenException {
		Object obj = null;
		obj = xpath.selectSingleNode(element);
		if (obj == null) {
			obj = xpathOutboundDelegXpath.selectSingleNode(element);
		}
		return obj;
	}
	
}
