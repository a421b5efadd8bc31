/*
 * Injects a Rampart security configuration into the first policy alternative of SOAP and
 * REST-in-SOAP virtual service definitions. At bean initialisation, keystore and truststore
 * details from the keystore manager fill "$(...)" placeholders in the Spring-defined Rampart XML,
 * which is then parsed into rampartElement; missing keystore details set preventCreation. On
 * creation, a Kerberos principal password found in the service's enforcement actions is
 * Base64-decoded, removed from the definition and stored in the password manager under "<service
 * name>-kerberosconfig". On deployment, a clone of the parsed configuration, with Kerberos
 * principal name, stored password and name form added, is appended to the wsp:All alternative;
 * undeployment outside shutdown removes the stored password. init must run first, because it
 * builds the XPath that findPolicyElement uses.
 */
package com.zallador.pg.axis2.rampart;

import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.RampartConfigPasswordMasker;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.commons.lang.StringUtils;
import org.apache.xerces.impl.dv.util.Base64;
import org.jaxen.JaxenException;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Acts as both creation and deployment handler, so handleCreate, handleDeploy and handleUndeploy
 * all share the state that init builds on this one instance.
 */
@SupportedServiceTypes({ServiceType.SOAP,
		ServiceType.REST_IN_SOAP_STACK })
public class RampartCreationHandler implements ICreationHandler,
		IDeploymentHandler {

	protected final static PGLoggingResources LOG_RES = new PGLoggingResources(
			RampartCreationHandler.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	protected final static WmJournalLogger logger = LOG_RES.logger();

	/** Name of the Spring bean with all properties defined in spring xml */
	public static final String BEAN_NAME = "rampartcreationhandler";

	// Property name under which the bean definition holds the raw Rampart XML; getRampartConfigXml
	// reads it and setRampartConfigXml writes it.
	protected static final String RAMPART_CONFIGURATION_ELEMENT_NAME = "rampartConfiguration";

	// Joined as "<service name>-" plus this suffix to form the password manager key, e.g. service
	// "Orders" gives "Orders-kerberosconfig"; store, retrieve and remove all use this same key.
	private static final String kerberosConfigSuffix = "kerberosconfig";

	/** Raw rampart configuration elem (qName: ramp:RampartConfig) */
	protected String rampartConfiguration;

	// Supplied as the signingCertAlias placeholder value in createPropertyValues; when null no
	// property is added and the placeholder stays literal, because unresolvable placeholders are
	// ignored.
	protected String signingCertAlias;

	// Supplied as the usernameTokenUser placeholder value; null leaves that placeholder unresolved
	// in the XML.
	protected String usernameTokenUser;

	// Set by createTrustStorePropertyValues when the truststore handle, file, type or password is
	// missing; when true, init strips the three truststore property elements from the parsed
	// configuration.
	private boolean shldDetachTrustStoreProperties = false;

	/** The RampartConfig element read from XML */
	protected OMElement rampartElement;

	/** XPath for the wsp:All element that is the first alternative */
	protected AXIOMXPath firstAllAlternative;

	/** Max response time to live in sec (default=300) **/
	protected String responseTimeToLive;

	// Unsubstituted XML captured from the bean definition on the first replacePropertyValues call;
	// every later call starts from this copy, not from already-substituted text, so a rerun of
	// init can pick up changed keystore values.
	protected String origRampartConfigXml;

	// True when createPropertyValues found no keystore manager or no keystore type, file or
	// password; reset at the start of each createPropertyValues call, and while true handleCreate
	// and handleDeploy reject the service.
	protected boolean preventCreation = false;

	public RampartCreationHandler() {
		super();
	}

	// Does nothing unless the service resources contain a wsp:ExactlyOne/wsp:All alternative;
	// otherwise stores any Kerberos password, then rejects the service if the keystore settings
	// are still incomplete.
	public void handleCreate(OMElement vsdDefinition, Service service)
			throws DeploymentException {
		// Besides locating the alternative, this detaches any existing ramp:RampartConfig elements
		// found by its XPath, changing the definition passed in.
		OMElement policyElement = findPolicyElement(vsdDefinition);
		if (policyElement != null) {
			// Rerunning init re-reads the keystore manager, so settings completed since startup
			// can clear preventCreation before the check below.
			if (preventCreation) {
				this.init();
			}
			// Any failure while extracting or storing the Kerberos password is logged and rethrown
			// as a DeploymentException carrying the service name with version.
			try {
				this.handleKerberosConfiguration(vsdDefinition,
						(PGService) service);
			} catch (Exception exception) {
				logger.error("0070.0160", new Object[] {
						VersioningUtils.getServiceNameWithVersion(service),
						exception.getMessage() }, exception);

				throw new DeploymentException(this.getClass(), "0070.00160",
						new Object[] {
								VersioningUtils.getServiceNameWithVersion(service),
								exception.getMessage() }, exception);
			}
			// Checked after the Kerberos step, so a password may already be in the password
			// manager when the service is rejected here.
			if (preventCreation) {
				logger.fatal(
						"0050.0007",
						new Object[] { VersioningUtils
								.getServiceNameWithVersion(service) });

				throw new DeploymentException(RampartCreationHandler.class,
						"0050.0007",
						VersioningUtils.getServiceNameWithVersion(service));
			}
		}
	}

	// Walks the first definition, its first inSequence and first enforcement-actions, then every
	// expressions/expression/params child and the first kerberosConfig of each params; it assumes
	// definition and inSequence children exist.
	@SuppressWarnings("rawtypes")
	private void handleKerberosConfiguration(OMElement vsdDefinition,
			PGService pgService) throws Exception {
		String password = "";
		OMElement definitionEl = (OMElement) vsdDefinition
				.getChildrenWithLocalName("definition").next();
		OMElement insequenceEl = (OMElement) definitionEl
				.getChildrenWithLocalName("inSequence").next();
		Iterator enforcementActionsItr = insequenceEl
				.getChildrenWithLocalName("enforcement-actions");
		if (enforcementActionsItr.hasNext()) {
			OMElement enforcementactionsEl = (OMElement) enforcementActionsItr
					.next();

			Iterator<OMElement> expressionsElItr = enforcementactionsEl
					.getChildrenWithLocalName("expressions");
			while (expressionsElItr.hasNext()) {
				OMElement expressionsEl = expressionsElItr.next();

				Iterator<OMElement> expressionElItr = expressionsEl
						.getChildrenWithLocalName("expression");
				while (expressionElItr.hasNext()) {
					OMElement expression = expressionElItr.next();

					Iterator<OMElement> paramsElItr = expression
							.getChildrenWithLocalName("params");
					while (paramsElItr.hasNext()) {
						OMElement params = paramsElItr.next();
						Iterator<OMElement> kerberosConfigItr = params
								.getChildrenWithLocalName("kerberosConfig");
						if (kerberosConfigItr.hasNext()) {
							OMElement kerConfigEl = kerberosConfigItr.next();
							// An unqualified QName, so only a mode attribute with no namespace is
							// read.
							QName modeQn = new QName("mode");
							String mode = kerConfigEl
									.getAttributeValue(modeQn);
							Iterator<OMElement> principalPasswordEl = kerConfigEl
									.getChildrenWithLocalName("principalPassword");
							// A missing mode attribute counts as "message"; any other mode value
							// leaves the principalPassword element in the definition.
							if (principalPasswordEl.hasNext()
									&& (mode == null || mode.equals("message"))) {
								OMElement passwordEl = principalPasswordEl
										.next();
								// The element text is Base64; the decoded bytes become a String in
								// the platform default charset.
								password = new String(
										Base64.decode(passwordEl.getText()));
								// Detached so the password text leaves the service definition;
								// setKerberosConfig later puts it back only into the cloned
								// RampartConfig, taken from the password manager.
								passwordEl.detach();
								IPasswordManager passman;
								try {

									// The password manager is looked up by the bean name "passman"
									// on each call rather than held in a field.
									passman = (IPasswordManager) ConfigUtil
											.getInstance().getBean("passman");
									passman.storePassword(pgService.getName()
											+ "-" + kerberosConfigSuffix,
											password);

								} catch (Exception exception) {
									throw exception;
								}
							}

						}
					}
				}
			}
		}
	}

	// Returns true only when a cloned RampartConfig was appended; returns false when no policy
	// alternative exists or init left rampartElement null after a parse failure.
	public boolean handleDeploy(Service service) throws DeploymentException {
		boolean serviceChanged = false;

		// Get the policy element (if any)
		OMElement vsdDefinition = service.getVSDElement();
		OMElement wspAllElement = findPolicyElement(vsdDefinition);

		// If the rampart configuration element is not null, insert it
		if (wspAllElement != null && this.rampartElement != null) {
			if (preventCreation) { // Prevent deployment of the service in
									// case there are issues with the
									// Rampart configuration
				logger.fatal(
						"0050.0007",
						new Object[] { VersioningUtils
								.getServiceNameWithVersion(service) });

				throw new DeploymentException(RampartCreationHandler.class,
						"0050.0007",
						VersioningUtils.getServiceNameWithVersion(service));
			}

			// Each service gets its own copy, so Kerberos children added for one service never
			// reach the shared rampartElement or other services.
			OMElement clonedRampEl = this.rampartElement.cloneOMElement();

			// Only a kerberosConfig that is a direct child of the configuration template triggers
			// filling in principal details.
			Iterator<OMElement> kerberosConfigItr = clonedRampEl
					.getChildrenWithLocalName("kerberosConfig");
			if (kerberosConfigItr.hasNext()) {
				OMElement kerberosConfigElement = kerberosConfigItr.next();
				try {
					this.setKerberosConfig(clonedRampEl,
							kerberosConfigElement, vsdDefinition,
							service.getName());
				} catch (Exception exception) {
					logger.error(
							"0070.0160",
							new Object[] {
									VersioningUtils
											.getServiceNameWithVersion(service),
									exception.getMessage() }, exception);

					throw new DeploymentException(this.getClass(),
							"0070.00160",
							new Object[] {
									VersioningUtils
											.getServiceNameWithVersion(service),
									exception.getMessage() }, exception);
				}
			}

			// Appended after findPolicyElement has detached any earlier RampartConfig, so this
			// copy takes the place of the old one.
			wspAllElement.addChild(clonedRampEl);
			serviceChanged = true;
		}

		return serviceChanged;
	}

	// Reads principal name and name form from the first params/kerberosConfig in the definition,
	// fetches the stored password and appends three children to the cloned kerberosConfig.
	// Defaults are an empty name and form "username"; e.g. principalName "svc" with no form
	// element adds principalName "svc", the stored password and servicePrincipalNameForm
	// "username".
	@SuppressWarnings("rawtypes")
	private void setKerberosConfig(OMElement clonedRampEl,
			OMElement kerberosConfigElement, OMElement vsdDefinition,
			String serviceName) throws Exception {
		String principalName = "";
		String password = "";
		String principalNameForm = "username";
		OMElement definitionEl = (OMElement) vsdDefinition
				.getChildrenWithLocalName("definition").next();
		OMElement insequenceEl = (OMElement) definitionEl
				.getChildrenWithLocalName("inSequence").next();
		Iterator enforcementActionsItr = insequenceEl
				.getChildrenWithLocalName("enforcement-actions");
		if (enforcementActionsItr.hasNext()) {
			OMElement enforcementactionsEl = (OMElement) enforcementActionsItr
					.next();

			Iterator<OMElement> expressionsElItr = enforcementactionsEl
					.getChildrenWithLocalName("expressions");
			while (expressionsElItr.hasNext()) {
				OMElement expressionsEl = expressionsElItr.next();

				Iterator<OMElement> expressionElItr = expressionsEl
						.getChildrenWithLocalName("expression");
				while (expressionElItr.hasNext()) {
					OMElement expression = expressionElItr.next();

					Iterator<OMElement> paramsElItr = expression
							.getChildrenWithLocalName("params");
					while (paramsElItr.hasNext()) {
						OMElement params = paramsElItr.next();
						Iterator<OMElement> kerberosConfigItr = params
								.getChildrenWithLocalName("kerberosConfig");
						if (kerberosConfigItr.hasNext()) {
							OMElement kerConfigEl = kerberosConfigItr.next();
							Iterator<OMElement> principalNameEl = kerConfigEl
									.getChildrenWithLocalName("principalName");
							if (principalNameEl.hasNext()) {
								principalName = principalNameEl.next()
										.getText();
							}
							Iterator<OMElement> principalNameFormEl = kerConfigEl
									.getChildrenWithLocalName("servicePrincipalNameform");
							if (principalNameFormEl.hasNext()) {
								principalNameForm = principalNameFormEl.next()
										.getText();
							}
							IPasswordManager passman = (IPasswordManager) ConfigUtil
									.getInstance().getBean("passman");
							try {
								// The password comes from the store, not the definition, because
								// handleCreate detached it from there; the key matches the one
								// used at creation.
								password = passman.retrievePassword(serviceName
										+ "-" + kerberosConfigSuffix);

							} catch (Exception exception) {
								throw exception;
							}
							// The new children take the namespace of the template's kerberosConfig
							// element so they sit in the same Rampart namespace as their parent.
							OMNamespace namespace = kerberosConfigElement
									.getNamespace();
							OMElement principalNameNode = clonedRampEl
									.getOMFactory().createOMElement(
											"principalName", namespace);
							OMText principalNameVal = clonedRampEl
									.getOMFactory().createOMText(principalName);
							principalNameNode.addChild(principalNameVal);

							OMElement principalPasswordNode = clonedRampEl
									.getOMFactory().createOMElement(
											"principalPassword", namespace);
							// The password is written as plain text, not re-encoded as Base64.
							OMText principalPasswordVal = clonedRampEl
									.getOMFactory().createOMText(password);
							principalPasswordNode.addChild(principalPasswordVal);

							OMElement principalNameFormNode = clonedRampEl
									.getOMFactory().createOMElement(
											"servicePrincipalNameForm",
											namespace);
							OMText principalNameFormVal = clonedRampEl
									.getOMFactory().createOMText(
											principalNameForm);
							principalNameFormNode.addChild(principalNameFormVal);

							kerberosConfigElement.addChild(principalNameNode);
							kerberosConfigElement
									.addChild(principalPasswordNode);
							kerberosConfigElement
									.addChild(principalNameFormNode);
							// Stops at the first kerberosConfig found; later params elements are
							// not consulted.
							return;
						}
					}

				}

			}
		}
	}

	// During shutdown the stored Kerberos password is left in place; otherwise it is removed, and
	// any failure is only logged so undeployment carries on.
	public void handleUndeploy(Service service, boolean shuttingDown) {
		if (!shuttingDown) {
			try {
				IPasswordManager passman = (IPasswordManager) ConfigUtil
						.getInstance().getBean("passman");
				passman.removePassword(service.getName() + "-"
						+ kerberosConfigSuffix);
			} catch (Exception exception) {
				logger.error("0070.0161", new Object[] {
						VersioningUtils.getServiceNameWithVersion(service),
						exception.getMessage() }, exception);
			}

		}
	}

	/**
	 * Spring bean initialization:
	 * <ul>
	 * <li>Replace properties like signingCertAlias in the rampart configuration</li>
	 * <li>Parse the rampart configuration into the RampartConfig element</li>
	 * </ul>
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void init() {
		Properties props = this.createPropertyValues();
		// createPropertyValues never returns null, so this skips substitution only when no
		// property at all could be gathered.
		if (props != null && props.size() > 0) {
			this.replacePropertyValues(props);
		}

		try {
			// If parsing fails the assignment does not happen and rampartElement keeps its
			// previous value, null on the first run.
			this.rampartElement = AXIOMUtil
					.stringToOM(this.rampartConfiguration);
			if (this.shldDetachTrustStoreProperties) {
				this.removeTrustStorePropertyValues(this.rampartElement);
				// the text the outbound policies are built from (RampartPolicyGenerator) drops them too
				this.rampartConfiguration = this.rampartElement.toString();
			}
		} catch (XMLStreamException e) {
			logger.error("0050.0004", e.getMessage(), e);
		}

		try {
			// Selects the first wsp:All under any wsp:ExactlyOne in the WS-Policy 2004/09
			// namespace; findPolicyElement depends on this being built.
			this.firstAllAlternative = new AXIOMXPath(
					"//wsp:ExactlyOne/wsp:All[1]");
			firstAllAlternative.addNamespace("wsp",
					"http://schemas.xmlsoap.org/ws/2004/09/policy");
		} catch (JaxenException e) {
			logger.error("0050.0005", e.getMessage());
		}
	}

	// Null or empty input is ignored, keeping the configuration already held.
	public void setRampartConfiguration(String rampartConfig) {
		if (rampartConfig != null && rampartConfig.length() > 0) {
			this.rampartConfiguration = rampartConfig;
		}
	}

	public String getRampartConfiguration() {
		return this.rampartConfiguration;
	}

	public void setSigningCertAlias(String signingAlias) {
		this.signingCertAlias = signingAlias;
	}

	public String getSigningCertAlias() {
		return this.signingCertAlias;
	}

	public void setUsernameTokenUser(String usernameTokenUser) {
		this.usernameTokenUser = usernameTokenUser;
	}

	public String getUsernameTokenUser() {
		return usernameTokenUser;
	}

	public String getResponseTimeToLive() {
		return responseTimeToLive;
	}

	public void setResponseTimeToLive(String responseTimeToLive) {
		this.responseTimeToLive = responseTimeToLive;
	}

	// Returns the first wsp:All alternative under the resources element, or null when resources or
	// the alternative is missing; an XPath error, or calling before init has built
	// firstAllAlternative, is logged and also yields null.
	protected OMElement findPolicyElement(OMElement runtimeVSD) {
		OMElement wspElement = null;

		// Get resources element
		OMElement resources = runtimeVSD
				.getFirstChildWithName(PGServiceFactory.Q_RESOURCES_ELEMENT);

		if (resources != null) {
			try {
				wspElement = (OMElement) this.firstAllAlternative
						.selectSingleNode(resources);
				this.removeExistingRampartConfigs(wspElement);
			} catch (Exception e) {
				logger.error("0050.0001", e.getMessage(), e);
			}
		}

		return wspElement;
	}

	@SuppressWarnings("rawtypes")
	protected void removeExistingRampartConfigs(OMElement allAlternative) {
		if (allAlternative == null)
			return;

		try {
			// Remove all existing configs from first All alternative
			AXIOMXPath rampXPath = new AXIOMXPath("//ramp:RampartConfig");
			rampXPath.addNamespace("ramp",
					"http://ws.apache.org/rampart/policy");
			// Matches are collected into a list before detaching, so removing nodes does not
			// disturb the traversal.
			List rampElements = rampXPath.selectNodes(allAlternative);
			if (rampElements != null && rampElements.size() > 0) {
				Iterator it = rampElements.iterator();
				while (it.hasNext()) {
					OMElement rampElement = (OMElement) it.next();
					rampElement.detach();
				}
			}
		} catch (JaxenException e) {
			logger.error("0050.0006", e.getMessage(), e);
		}
	}

	@SuppressWarnings("rawtypes")
	protected void removeTrustStorePropertyValues(OMElement rampartConfigElement) {
		if (rampartConfigElement == null)
			return;

		try {
			// Remove property values of truststore in RampartConfig of PG
			// Service
			AXIOMXPath tsType = new AXIOMXPath(
					"//ramp:property[@name='org.apache.ws.security.crypto.merlin.truststore.type']");
			tsType.addNamespace("ramp",
					"http://ws.apache.org/rampart/policy");

			AXIOMXPath tsFile = new AXIOMXPath(
					"//ramp:property[@name='org.apache.ws.security.crypto.merlin.truststore.file']");
			tsFile.addNamespace("ramp",
					"http://ws.apache.org/rampart/policy");

			AXIOMXPath tsPassword = new AXIOMXPath(
					"//ramp:property[@name='org.apache.ws.security.crypto.merlin.truststore.password']");
			tsPassword.addNamespace("ramp",
					"http://ws.apache.org/rampart/policy");

			List tsTypeElement = tsType.selectNodes(rampartConfigElement);
			if (tsTypeElement != null && tsTypeElement.size() > 0) {
				Iterator it = tsTypeElement.iterator();
				while (it.hasNext()) {
					OMElement property = (OMElement) it.next();
					property.detach();
				}
			}

			List tsFileElements = tsFile.selectNodes(rampartConfigElement);
			if (tsFileElements != null && tsFileElements.size() > 0) {
				Iterator it = tsFileElements.iterator();
				while (it.hasNext()) {
					OMElement property = (OMElement) it.next();
					property.detach();
				}
			}

			List tsPasswordElements = tsPassword
					.selectNodes(rampartConfigElement);
			if (tsPasswordElements != null && tsPasswordElements.size() > 0) {
				Iterator it = tsPasswordElements.iterator();
				while (it.hasNext()) {
					OMElement property = (OMElement) it.next();
					property.detach();
				}
			}

		} catch (JaxenException e) {
			logger.error("0050.0006", e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	protected Properties createPropertyValues() {
		this.preventCreation = false;
		Properties props = new Properties();
		if (this.signingCertAlias != null) {
			props.put(
					"pg.RampartDeploymentConfigurator.signingCertAlias",
					this.signingCertAlias);
		}

		if (this.usernameTokenUser != null) {
			props.put(
					"pg.RampartDeploymentConfigurator.usernameTokenUser",
					this.usernameTokenUser);
		}

		if (this.responseTimeToLive != null) {
			// If Spring left its own placeholder unresolved, the literal text arrives here and the
			// time to live defaults to "300" seconds.
			if (this.responseTimeToLive
					.equals("${pg.rampartdeploymenthandler.responseTimeToLive}")) {
				props.put(
						"pg.RampartDeploymentConfigurator.responseTimeToLive",
						"300");
			} else {
				props.put(
						"pg.RampartDeploymentConfigurator.responseTimeToLive",
						this.responseTimeToLive);
			}

		}

		// Take the keystore location from the PG config
		try {
			// Any Throwable while reading the keystore manager is logged and the properties
			// gathered so far are still returned.
			IKeystoreManager pgKMgr = (IKeystoreManager) ConfigUtil
					.getInstance().getBean("keystore");
			if (pgKMgr != null) {
				if (pgKMgr.getKeyStoreType() != null) {
					props.put(
							"pg.RampartDeploymentConfigurator.keystoreType",
							pgKMgr.getKeyStoreType());
				} else {
					this.preventCreation = true;
					logger.debug("0050.0008", "type");
				}
				File file = pgKMgr.getKeyStoreFile();
				if (file != null) {
					props.put(
							"pg.RampartDeploymentConfigurator.keystoreFile",
							file.getAbsolutePath());
				} else {
					this.preventCreation = true;
					logger.debug("0050.0008", "file");
				}
				if (pgKMgr.getKeyStorePwd() != null) {
					props.put(
							"pg.RampartDeploymentConfigurator.keystorePassword",
							pgKMgr.getKeyStorePwd());
				} else {
					this.preventCreation = true;
					logger.debug("0050.0008", "password");
				}
				// Truststore gaps never set preventCreation; they only mark the truststore
				// properties for removal in init.
				createTrustStorePropertyValues(props, pgKMgr);
			} else {
				this.preventCreation = true;
				logger.debug("0050.0008", "Keystore Manager");
			}
		} catch (Throwable t) {
			logger.error("0050.0002", t.getMessage(), t);
		}

		return props;
	}

	// An empty handle or missing file returns early with no truststore properties added; a missing
	// type or password still adds the file path, but marks the properties for removal.
	private void createTrustStorePropertyValues(Properties props,
			IKeystoreManager pgKMgr) {
		try {
			String tstHandle = pgKMgr.getTrustStoreHandle();
			if (StringUtils.isEmpty(tstHandle)) {
				this.shldDetachTrustStoreProperties = true;
				return;
			}
			File file = pgKMgr.getTrustStoreFile();
			if (file == null) {
				this.shldDetachTrustStoreProperties = true;
				return;
			} else {
				props.put(
						"pg.RampartDeploymentConfigurator.truststoreFile",
						file.getAbsolutePath());
			}

			if (pgKMgr.getTrustStoreType() != null) {
				props.put(
						"pg.RampartDeploymentConfigurator.truststoreType",
						pgKMgr.getTrustStoreType());
			} else {
				this.shldDetachTrustStoreProperties = true;
				logger.debug("0050.0008", "trustore-type");
			}

			if (pgKMgr.getTrustStorePwd() != null) {
				props.put(
						"pg.RampartDeploymentConfigurator.truststorePassword",
						pgKMgr.getTrustStorePwd());
			} else {
				this.shldDetachTrustStoreProperties = true;
				logger.debug("0050.0008", "truststore-password");
			}
		} catch (Throwable t) {
			logger.error("0050.0002", t.getMessage(), t);
		}

	}

	@SuppressWarnings("unchecked")
	protected void replacePropertyValues(Properties props) {
		// Substitutes placeholders in the bean definition, not in a bean: restores the original
		// XML into it, registers it in a throwaway context and runs a placeholder configurer whose
		// "$(" and ")" delimiters leave "${...}" text untouched.
		BeanDefinition bDef = ConfigUtil.getInstance().getBeanDefinition(
				BEAN_NAME);

		if (bDef != null) {
			// Captured once, before the first substitution overwrites the XML held in the
			// definition.
			if (this.origRampartConfigXml == null) {
				this.origRampartConfigXml = getRampartConfigXml(bDef);
			}

			try {
				// Writes into the shared definition object itself, so it must be restored to the
				// original text before each substitution.
				setRampartConfigXml(this.origRampartConfigXml,
						(AbstractBeanDefinition) bDef);

				GenericApplicationContext ctx = new GenericApplicationContext();
				ctx.registerBeanDefinition(BEAN_NAME, bDef);

				PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
				// Placeholders with no matching property stay as literal "$(name)" text instead of
				// failing the substitution.
				cfg.setIgnoreUnresolvablePlaceholders(true);
				cfg.setProperties(props);
				cfg.setPlaceholderPrefix("$(");
				cfg.setPlaceholderSuffix(")");
				cfg.postProcessBeanFactory(ctx.getBeanFactory());

				// Read back from the context, whose factory holds the definition the configurer
				// has just resolved.
				bDef = ctx.getBeanDefinition(BEAN_NAME);
				this.rampartConfiguration = getRampartConfigXml(bDef);

				if (logger.isDebugEnabled()) {
					// Passwords in the substituted XML are masked before it is written to the
					// debug log.
					logger.debug(
							"0050.0092",
							new RampartConfigPasswordMasker()
									.maskPassword(this.rampartConfiguration));
				}
			} catch (BeansException be) {
				logger.error("0050.0003", be.getMessage(), be);
			}
		}
	}

	// Returns an empty string when the definition has no rampartConfiguration property; the value
	// is expected to be a TypedStringValue.
	protected String getRampartConfigXml(BeanDefinition beanDef) {
		String rampCfg = "";
		MutablePropertyValues pValues = beanDef.getPropertyValues();
		if (pValues != null) {
			PropertyValue pValue = pValues
					.getPropertyValue(RAMPART_CONFIGURATION_ELEMENT_NAME);
			if (pValue != null) {
				rampCfg = ((TypedStringValue) pValue.getValue()).getValue();
			}
		}

		return rampCfg;
	}

	// addPropertyValue replaces any existing rampartConfiguration value in the definition with the
	// given XML.
	protected void setRampartConfigXml(String rampCfgXml,
			AbstractBeanDefinition beanDef) {
		MutablePropertyValues propVal = beanDef.getPropertyValues();
		propVal.addPropertyValue(new PropertyValue(
				RAMPART_CONFIGURATION_ELEMENT_NAME, new TypedStringValue(
						rampCfgXml)));
	}
}
