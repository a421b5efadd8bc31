/*
 * Registers an OAuth2 scope for a service when its definition enforces a validated OAuth2 token,
 * and removes the service's scope mapping on undeploy. init must run first to compile the shared
 * static XPath. handleCreate evaluates that XPath against the definition through
 * isOauth2TokenPolicyEnforced, then asks the oAuth2Manager bean to create one scope named by the
 * service's OAuth2 scope URL. handleDeploy does nothing and returns false.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.evaluate.ParameterType;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

@SupportedServiceTypes(
		{ ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA }
)
public class OAuth2ScopeCreationHandler implements ICreationHandler, IDeploymentHandler {

	// Selects every expression under the first enforcement-actions expressions block of the
	// inSequence; init binds the syn prefix to nsUri.
	static String enforcePolicyStr = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:enforcement-actions[1]/syn:expressions[1]/syn:expression";
	static String prefix = "syn";
	static String nsUri = "http://ws.apache.org/ns/synapse";
	
	 public static final QName EXPRESSION_Q = new QName(
			 nsUri, "expression"); 
	 public static final QName PARAMS_Q = new QName(
			 nsUri, "params"); 
	 // TYPE_Q and VALIDATE_Q have no namespace, so they match unqualified attributes on params
	 // elements.
	 public static final QName TYPE_Q = new QName("type"); 
	 public static final QName VALIDATE_Q = new QName("validate"); 
	 
	
	// Shared by all instances and assigned only in init; when compilation throws, the error is
	// only logged and the field keeps its earlier value.
	static SynapseXPath xpath;

	static final PGLoggingResources LOG_RES = new PGLoggingResources(OAuth2ScopeCreationHandler.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	static WmJournalLogger logger = LOG_RES.logger();

	public void init() {
		try {
			xpath = new SynapseXPath(enforcePolicyStr);
			xpath.addNamespace(prefix, nsUri);
		} catch (JaxenException e) {
			logger.error("0070.0018", e.getMessage());
		}
	}

	 /**
	   *  Creates the OAuth2 scope for the service if an OAuth2 token policy is enforced.
	   */
	 @Override
	 public void handleCreate(OMElement vsdDefinition, Service service) throws DeploymentException {
			// A null definition skips scope creation without any error.
			if (vsdDefinition != null) {
				try {
					if (isOauth2TokenPolicyEnforced(vsdDefinition)) {
						
						// Determine the scopeURL as scopeName.
						String url = PGMediatorUtility.getOAuth2ScopeURL(service);
						
					 IOAuth2Manager oauth2Manager = (IOAuth2Manager) ConfigUtil.getInstance().getBean("oAuth2Manager");
					 // The scope array holds exactly one entry, the scope URL, and the scope is
					 // keyed by the service name.
					 String[] scopes = new String[1];
					 scopes[0] = url.toString(); 
					 oauth2Manager.createScope(service.getName(), scopes);
					} else {
						logger.trace("0010.0770", 
								new Object[] {VersioningUtils.getServiceNameWithVersion(service)});
					}
					
				} catch (PGException e) {
					// Both catch branches wrap the failure the same way, so any error, checked or
					// unchecked, surfaces as a DeploymentException carrying the versioned service
					// name.
					throw new DeploymentException(this.getClass(), "0010.0769", 
						new Object[] {VersioningUtils.getServiceNameWithVersion(service), e.getMessage()}, e);
				} catch (Exception e) {
					throw new DeploymentException(this.getClass(), "0010.0769", 
						new Object[] {VersioningUtils.getServiceNameWithVersion(service), e.getMessage()}, e);
				}
		} 
	}

	@Override
	public boolean handleDeploy(Service service) {
		return false;
	}

	@Override
	public void handleUndeploy(Service service,boolean shuttingDown) {
		
		// Shutdown only adds a debug log; the mapping removal below runs in both cases.
		if(shuttingDown) {
			logger.debug("0010.0872", new Object[] {service.getName(), service.getDisplayName()});
		}
		
		// A failure to remove the mapping is logged as a warning and not rethrown, so undeploy
		// always returns normally.
		try {
			IOAuth2Manager oauth2Manger = (IOAuth2Manager) ConfigUtil.getInstance().getBean("oAuth2Manager");
			 oauth2Manger.removeScopeMapping(service.getName());
		} catch (Exception e) {
			logger.warn("0010.0873", 
					new Object[] {service.getName(), service.getDisplayName(), e.getMessage()});
		}
		
	}

	 
	 public OAuth2ScopeCreationHandler() {
		
	}
	 

	 /**
	  * Checks whether the oauth2 token  ( policy is enforced ).
	  * 
	  * @param definition Axiom OMElement defining the servicedefinition.xml
	  * @return True if enforce token policy exists.
	  * @throws Exception 
	  */
	 private boolean isOauth2TokenPolicyEnforced(OMElement definition) throws Exception {
		 boolean result = false;
	
		 try {
			
			// Example: a params element whose type equals the oAuth2Token name and has
			// validate="true" sets result and breaks the inner loop, and the next expression's
			// check returns true. A validate of "false", or validate on another type, leaves
			// result false and scanning goes on.
			List<Object> exprNodes = xpath.selectNodes(definition);
			if (exprNodes == null || exprNodes.isEmpty()) {
				return result;
			}
			for (Object anExpression : exprNodes) {   
				if (result){
					return result;
				}
				assert anExpression instanceof OMElement;
				OMElement expressionEle = (OMElement) anExpression;
				Iterator<OMElement> paramsItr = expressionEle.getChildrenWithName(PARAMS_Q);
				while(paramsItr.hasNext()) {
					boolean isValidate = false;
					boolean isOAuth= false ;
					OMElement anParam=paramsItr.next();
					OMAttribute paramAttribute = anParam.getAttribute(TYPE_Q);
					OMAttribute validateAttribute = anParam.getAttribute(VALIDATE_Q);
					if (paramAttribute!=null){
						isOAuth = ParameterType.oAuth2Token.name().equals(paramAttribute.getAttributeValue());	
						if (isOAuth && (validateAttribute!= null)) {
							// parseBoolean yields true only for "true" in any letter case; any
							// other value, including an empty one, counts as false.
							isValidate = Boolean.parseBoolean(  
										validateAttribute.getAttributeValue());
						}
					}
					
					logger.trace("0010.0771", new Object[] {Boolean.valueOf(isOAuth), Boolean.valueOf(isValidate)}); 
					if (isOAuth && isValidate){
						result = true;
						break;
					}

				}
			}
			
		 } catch (JaxenException e) { // should never happen
			 // The thrown Exception has no message or cause; handleCreate wraps it in a
			 // DeploymentException.
			 throw new Exception();
		 }

		 return result;
	}


}
