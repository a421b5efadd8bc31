package com.zallador.pg.init;

import com.zallador.pg.axis2.builder.PGMultipartFormDataBuilder;
import com.zallador.pg.axis2.builder.PGTextPlainBuilder;
import com.zallador.pg.axis2.builder.PGXFormURLEncodedBuilder;
import com.zallador.pg.axis2.formatter.PGTextPlainFormatter;
import com.zallador.pg.axis2.formatter.PGXFormURLEncodedFormatter;
import com.zallador.pg.axis2.rest20.PGRestDispatcher;
import com.zallador.pg.axisfree.AxisFreeConfiguration;
import com.zallador.pg.axisfree.MediatorHttpHandler;
import com.zallador.pg.axisfree.builder.AxisFreeBuilder;
import com.zallador.pg.axisfree.builder.PGAxisFreeXFormURLEncodedBuilder;
import com.zallador.pg.axisfree.contenttype.AxisFreeContentTypesManager;
import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.dispatch.PGVersionURLBasedDispatcher;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.handlers.factory.PGNtlmAuthHandlerFactory;
import com.zallador.pg.integration.deployment.cluster.ClusterStartupDeploymentHelper;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.LifeCycleEventPublisher;
import com.zallador.pg.pgmen.events.smtp.EmailSender;
import com.zallador.pg.pgmen.events.uddi.UddiPerformanceMetricsSender;
import com.zallador.pg.upgrade.PGUpgradeException;
import com.zallador.pg.upgrade.UpgradeManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.HTTPRootWebServicesHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageState;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.jaas.ConfigFileUtil;
import com.wm.app.b2b.server.wss.HTTPTransportListener;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpAuthManager;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.axis2.builder.Builder;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AbstractDispatcher;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.engine.Phase;
import org.apache.axis2.format.BinaryBuilder;
import org.apache.axis2.format.BinaryFormatter;
import org.apache.axis2.transport.TransportListener;

/**
 * <code>PackageLifecycleHelper</code> 
 * Static methods to Start up and Shut down the Service Package
 */
public class PackageLifeCycleHelper {

	private static Builder oldXFormURLBuilder ;

	private static AxisFreeBuilder oldAxisFreeXFormURLBuilder ;

	private static PGRestDispatcher pgRESTDispatcher;

	private static String mediatorHttpDirective;

	
	

	private PackageLifeCycleHelper() {
	
	}

	

	/** Default name for the mediator ACL name */
	private final static String DEPLOYER_ACL_NAME = "MediatorDeployer";

	

	/**
	 * Method to be called on start up of the service package
	 * This codes does all of the configuration the package needs at start up
	 */
	static public final void startup() {

		// Any Throwable thrown during startup, including from postStartupProcessing, lands in the
		// catch below and marks the package as not loaded instead of propagating.
		try {
			// register this bundle with logging so it knows its
			// for server use only

			JournalLogger.registerComponent(PGLoggingResources.getComponentID(),
					"Mediator", "com.zallador.pg.init.MediatorFacilitiesBundle");
			final PGLoggingResources logRes = new PGLoggingResources(PackageLifeCycleHelper.class,
					PGLoggingResources.LoggingFacility.CORE);
			
			// JAAS entries for the inbound Kerberos login
			String contextEntries = "IS_KERBEROS_INBOUND_FOR_MEDIATOR {\r\n" + 
			"\tcom.wm.app.b2b.server.auth.jaas.KerberosLoginModule requisite;\r\n"  
			+ "\tcom.wm.app.b2b.server.auth.jaas.KerberosPrincipalMapper requisite\r\n"
			+ "\t\tparse_kerberos_principal=true;\n};";
			ConfigFileUtil.addToConfigFile("IS_KERBEROS_INBOUND_FOR_MEDIATOR", contextEntries);
			// register NTLM as an inbound authentication handler
			InitialiseNtlmListener();
			setPackageFolderProtections();
			/*
			 * Create the deployer group and configure the deployment acl to include that group
			 */
			setDeployerServiceProtections(logRes);
			
			// get the directory of the package
			File mediatorHomeDir = null;
			mediatorHomeDir=PackageLifeCycleHelper.getPackageDirectory();

			final String synapseHome = PackageLifeCycleHelper.findSynapseHome(mediatorHomeDir);

			if (synapseHome != null) {

				final ConfigUtil cUtil = ConfigUtil.getInstance();
				cUtil.setPackageConfigPath(synapseHome);
				// With a package at /x/WmMediator the beans are read from
				// /x/WmMediator/config/resources/pg-config.xml.
				cUtil.setBeanConfigRelativePath("resources/pg-config.xml");
				
				// Upgrade failures do not stop startup: PGUpgradeException is ignored silently,
				// anything else is logged, and cUtil.init() still runs.
				try {

					final UpgradeManager mediatorUpgradeMgr = new UpgradeManager(mediatorHomeDir);
					mediatorUpgradeMgr.upgrade();
				}

				catch (PGUpgradeException pgu) {
					// upgrade anomalies are ignored here
				} catch (Throwable t) {
					logRes.logger().error("0010.0702", t.getMessage(),t);
					logRes.logger().error("0010.0715");
					}
				
				// Runs after the upgrade so the bean configuration is read from the upgraded
				// files.
				cUtil.init();
			}
			postStartupProcessing(logRes);
		} // anything that failed during start up marks the package as not loaded
		catch (Throwable t) {
			// The package is looked up by the literal name "WmMediator"; if it is not found, the
			// startup failure is swallowed without any state change.
			com.wm.app.b2b.server.Package medPkg = PackageManager.getPackage("WmMediator");
			if (medPkg != null) {
				PackageState pkgState = medPkg.getState();
				pkgState.setNotLoaded("pg.config:init", new LocalizedException(t));
			}

		}
	}
	
	public static final void shutdown() {
		try {
			
			//publish shutdown event to SM
			LifeCycleEventPublisher.shuttingDown();
			//shutdown any active startup deployments and remove associated SM listeners
			ClusterStartupDeploymentHelper.inst().shutdown();
			//  NTLM handler
			final PGNtlmAuthHandlerFactory ntlmFac = new PGNtlmAuthHandlerFactory();
			// A fresh factory is built only to get the name that startup registered under.
			HttpAuthManager.unregisterHandlerFactory(ntlmFac.getName());

			//unregister custom dispatchers and message builders
			//as well as PGVersionURLBasedDispatcher which was
			//added after package was loaded.
			shudDownCustomPlugins();
			
			// ConfigUtil is shut down last because shudDownCustomPlugins still fetches beans from
			// it.
			ConfigUtil cUtil = ConfigUtil.getInstance();
			
			cUtil.shutdown();

		} catch (Throwable t) {
			com.wm.app.b2b.server.Package medPkg = PackageManager.getPackage("WmMediator");
			if (medPkg != null) {
				PackageState pkgState = medPkg.getState();
				pkgState.setNotLoaded("pg.config:shutdown", new LocalizedException(t));
			}
		}
	}
	
	/**
	 * Removes the custom dispatchers and message builders registered at start up.
	 */
	private static void shudDownCustomPlugins() {
		// unregister custom dispatchers and message builders

		IConfigurationContextSupplier configContextSupplier = (IConfigurationContextSupplier) ConfigUtil
				.getInstance().getBean("configurationcontextsupplier");
		ConfigurationContext configurationContext = configContextSupplier
				.getConfigurationContext();

		AxisConfiguration axisConfiguration = configurationContext
				.getAxisConfiguration();

		// Restored previous AbstractDispatcher list
		List<AbstractDispatcher> existingRestMessageDispatchers = (List<AbstractDispatcher>) configurationContext
				.getProperty("restMessagesDispatchers");
		// Removal relies on the same instance stored by setRestDispatcher; the list is set back
		// even when it is null.
		if (existingRestMessageDispatchers != null
				&& existingRestMessageDispatchers.contains(pgRESTDispatcher)) {
			existingRestMessageDispatchers.remove(pgRESTDispatcher);
		}
		configurationContext.setProperty("restMessagesDispatchers", existingRestMessageDispatchers);

		// Restores the builder saved at startup; if none was registered then, the PG builder stays
		// in place.
		if (oldXFormURLBuilder != null)
			axisConfiguration.addMessageBuilder("application/x-www-form-urlencoded",
					oldXFormURLBuilder);

		if (mediatorHttpDirective != null) {
			HTTPDispatch.removeHandler(mediatorHttpDirective);
			mediatorHttpDirective = null;
		}

		if (oldAxisFreeXFormURLBuilder != null) {
			AxisFreeContentTypesManager mgr = (AxisFreeContentTypesManager) ConfigUtil.getInstance().getBean("contentTypeHandlerAxisFree");
			mgr.getAxisFreeConfiguration().addMessageBuilder("application/x-www-form-urlencoded", oldAxisFreeXFormURLBuilder);
		}

		TransportInDescription transportIn = axisConfiguration
				.getTransportIn("http");

		TransportListener receiver = transportIn.getReceiver();
		// The listener is only handed back when the http receiver is an HTTPTransportListener.
		if (receiver instanceof HTTPTransportListener) {
			HTTPRootWebServicesHandler handler = (HTTPRootWebServicesHandler) HTTPDispatch
					.getHandler("ws");

			HTTPRootWebServicesHandler
					.setHTTPTransportListener(((HTTPTransportListener) receiver));

		}
		
		List<Phase> inFlowPhases = axisConfiguration
				.getInFlowPhases();

		for (Phase inFlowPhase : inFlowPhases) {
			if (!("Transport".equals(inFlowPhase.getName()))) {
				continue;
			}

			// Only index 0 of the first Transport phase is checked, matching where startup
			// inserted the version dispatcher.
			Handler handler = inFlowPhase.getHandlers().get(0);
			if (handler instanceof PGVersionURLBasedDispatcher){
				HandlerDescription versionHandlerDesc = new HandlerDescription(
						"PGVersionURLBasedDispatcher");
				versionHandlerDesc.setHandler(handler);
				// remove dispatcher from inflow phase
				inFlowPhase.removeHandler(versionHandlerDesc);
			}
	

			// Only the first phase named Transport is handled.
			break;

		}

	}
	
	/**
	 * Special processing that we don't really want to do during full initialization
	 * because any errors that occur during this step are fatal
	 * @param logRes - access to local logger
	 * @throws PGException - any exception that might occur during setting post startup processing is a kind of fatal error
	 */
	static void postStartupProcessing(PGLoggingResources logRes) throws PGException {
		
		PackageState pkgState = null;

		com.wm.app.b2b.server.Package medPkg = PackageManager.getPackage("WmMediator");
		/*
		 * Start up event publisher first so that we know early on details of the node and its configuration
		 */
		try {
			LifeCycleEventPublisher.startingUp();
		} catch (Throwable t) {
			LocalizedMessage lm = logRes.newMessage("0205.0021");
			logIt(logRes, pkgState, lm.getMessage(), t);
		}

		/*
		 * Each of these helpers is protected with a try...catch block
		 * so that a failure in one of them is only logged
		 */
		try {
			/*
			 * The metrics sender is only initialized if it is active
			 */
			UddiPerformanceMetricsSender metricsClient = (UddiPerformanceMetricsSender) ConfigUtil
					.getInstance().getBean("MetricsSender");
			// Skips the sender when the bean is null or inactive.
			if (metricsClient != null && metricsClient.isActive()) {

				metricsClient.lazyInit();
			}
		}

		catch (Throwable t) {
			logIt(logRes, pkgState, "MetricsSender", t);
		}
		/*
		 * The email client is only initialized if it is active
		 */
		try {
			EmailSender emailClient = (EmailSender) ConfigUtil.getInstance()
					.getBean("EmailSender");
			if (emailClient != null && emailClient.isActive()) {

				emailClient.lazyInit();
			}
		}

		catch (Throwable t) {
			logIt(logRes, pkgState, "EmailSender", t);
		}

		/*
		 * Register the custom message builders, formatters and dispatchers
		 * with the Axis2 configuration
		 */

		IConfigurationContextSupplier configContextSupplier = (IConfigurationContextSupplier) ConfigUtil
				.getInstance().getBean("configurationcontextsupplier");
		// These steps are outside any try block, so a failure here propagates to startup() and
		// marks the package as not loaded.
		ConfigurationContext configurationContext = configContextSupplier
				.getConfigurationContext();

		AxisConfiguration axisConfiguration = configurationContext
				.getAxisConfiguration();

		axisConfiguration.addMessageBuilder("multipart/form-data",
				new PGMultipartFormDataBuilder());

		axisConfiguration.addMessageBuilder("text/plain",
				new PGTextPlainBuilder());
		axisConfiguration.addMessageFormatter("text/plain",
				new PGTextPlainFormatter());

		List<Phase> inFlowPhases = axisConfiguration
				.getInFlowPhases();

		// The version dispatcher goes in at index 0 of the first Transport phase so it runs before
		// the other transport handlers; shutdown looks for it there.
		for (Phase inFlowPhase : inFlowPhases) {
			if (!("Transport".equals(inFlowPhase.getName()))) {
				continue;
			}

				// add dispatcher to inflow phase
				inFlowPhase.addHandler(new PGVersionURLBasedDispatcher(), 0);
			

			break;

		}
		
		axisConfiguration.addMessageBuilder(
				"application/octet-stream",
				new BinaryBuilder());
		axisConfiguration.addMessageFormatter(
				"application/octet-stream",
				new BinaryFormatter());

		/*
		 * Now do the same as above for REST
		 */
		setRestDispatcher();
		
		//register the AxisFree HTTP handler and form builder
		setAxisFreeDispatcher();

		Properties config = PGPropertyPlaceholderConfigurer.getAllProperties();

		String listenerEnabled = config.getProperty("pg.http.listener");
		if (listenerEnabled != null) {
			// Only "true" in any letter case enables the listener; an absent property or any other
			// value leaves it off.
			boolean isListenerEnabled = Boolean.parseBoolean(listenerEnabled);
			if (isListenerEnabled) {

				// The listener starts on its own thread, and startup does not wait for it.
				PGHTTPTransportListenerInitializer initializerThread = new PGHTTPTransportListenerInitializer();
				initializerThread.start();

			}
		}
		
		/*
		 * Formatter for application/x-www-form-urlencoded messages
		 */
		axisConfiguration.addMessageFormatter("application/x-www-form-urlencoded", new PGXFormURLEncodedFormatter());

		
	}

	/**
	 * Registers the mediator HTTP handler under the configured directive and
	 * replaces the AxisFree form-urlencoded builder.
	 */
	private static void setAxisFreeDispatcher() {
		Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
		String mediatorDirective = cfgProps.getProperty("pg.mediator.directive");
		// A missing property defaults to "mediator"; an empty value skips registering the HTTP
		// handler.
		if (mediatorDirective ==null) mediatorDirective="mediator";
		if (!mediatorDirective.isEmpty()) {
			MediatorHttpHandler handler=(MediatorHttpHandler) ConfigUtil.getInstance().getBean("mediatorHttpHandler");
			
			HTTPDispatch.addHandler(mediatorDirective, handler);
			mediatorHttpDirective = mediatorDirective;
		}
		
		
		
		AxisFreeContentTypesManager mgr = (AxisFreeContentTypesManager) ConfigUtil.getInstance().getBean("contentTypeHandlerAxisFree");
		AxisFreeConfiguration ac = mgr.getAxisFreeConfiguration();
		// The previous AxisFree builder is kept in a field before being replaced.
		oldAxisFreeXFormURLBuilder = ac.getMessageBuilder("application/x-www-form-urlencoded");
		ac.addMessageBuilder("application/x-www-form-urlencoded", new PGAxisFreeXFormURLEncodedBuilder());
		
	}
	

	/**
	 * Puts the PG REST dispatcher in front of the existing REST dispatchers
	 * and replaces the form-urlencoded message builder.
	 */
	public static void setRestDispatcher() {
		
		IConfigurationContextSupplier configContextSupplier = (IConfigurationContextSupplier) ConfigUtil
				.getInstance().getBean("configurationcontextsupplier");
		ConfigurationContext configurationContext = configContextSupplier
				.getConfigurationContext();

		AxisConfiguration axisConfiguration = configurationContext
				.getAxisConfiguration();

		// Save previous AbstractDispatcher list
		List<AbstractDispatcher> existingRestMessageDispatchers = (List<AbstractDispatcher>) configurationContext
				.getProperty("restMessagesDispatchers");
		// The PG dispatcher comes first so it is consulted before any dispatcher that was already
		// configured.
		List<AbstractDispatcher> restDispatchers = new ArrayList<AbstractDispatcher>();
		
		// Each call creates a new instance and overwrites the field; shutdown removes only the
		// instance held here.
		pgRESTDispatcher = new PGRestDispatcher();
		
		restDispatchers.add(pgRESTDispatcher);
		
		if(existingRestMessageDispatchers != null && !existingRestMessageDispatchers.isEmpty()){
			
			restDispatchers.addAll(existingRestMessageDispatchers);
		}
		
		configurationContext.setProperty("restMessagesDispatchers", restDispatchers);
		
		// Saved before replacement so shutdown can restore it; this is null if no builder was
		// registered.
		oldXFormURLBuilder = axisConfiguration.getMessageBuilder("application/x-www-form-urlencoded");
		
		axisConfiguration.addMessageBuilder("application/x-www-form-urlencoded",
				new PGXFormURLEncodedBuilder());
		
	}

	

	/**
	 * This method sets a warning on the package state, if any, and logs the
	 * exception as a warning unless it is a PGException or PgMenException.
	 * 
	 * @param logRes
	 *            Reference to the logging resources for current component.
	 * @param pkgState
	 *            Current state of the server package
	 * @param module
	 *            Module for which exception was caught.
	 * @param thrown
	 *            Exception that was caught
	 */
	private static void logIt(PGLoggingResources logRes, PackageState pkgState, String module,
			Throwable thrown) {

		LocalizedException le = new LocalizedException(thrown);
		// With a null state only the log warning is written.
		if (pkgState != null) {
			pkgState.setLoadedWithWarning(module, le.getLocalizedMessage());
		}

		// PGException and PgMenException are not logged here; other throwables are logged as
		// warnings.
		if (thrown instanceof PGException || thrown instanceof PgMenException) {

		} else {
			logRes.logger().warn("0010.0083", new Object[] { module, le.getMessage() });
		}
	}

	/**
	 * 
	 * @return null if it can't figure out where the invoke state (service) is
	 *         located... in which package, not much I can do about it in that
	 *         case
	 */
	private static final File getPackageDirectory() {
		File pkgDir = null;

		// Returns null when there is no current invoke state, service or package.
		InvokeState currState = InvokeState.getCurrentState();
		if (currState != null) {
			NSService currService = InvokeState.getCurrentService();
			if (currService != null) {
				com.wm.app.b2b.server.Package currPkg = (com.wm.app.b2b.server.Package) (Object) currService.getPackage();
				if (currPkg != null) {
					pkgDir = currPkg.getPackageDir();
				}
			}
		}

		return pkgDir;
	}

	/**
	 * Synapse Home is <Package>/config
	 * 
	 * @param mediatorPackageHome
	 * @return the location of the synapse home for this package
	 */
	private static final String findSynapseHome(File mediatorPackageHome) {
		// A null package directory is treated like new File("config"), so the path then resolves
		// against the process working directory.
		File configDir = new File(mediatorPackageHome, "config");
		return configDir.getAbsolutePath();
	}
	
	private static void setPackageFolderProtections() {
		/*
		 * Restrict all ACLs of the pg folder to Administrators
		 */
		setAllAclTypes("pg", "Administrators");
		/*
		 * Restrict all ACLs of the mediator.util folder to Administrators
		 */
		setAllAclTypes("mediator.util", "Administrators");
		/*
		 * The OAuth2 services are open to Anonymous
		 */
		
		setAllAclTypes("pub.mediator.oauth2","Anonymous");
		
	}
	private static void setDeployerServiceProtections(PGLoggingResources inLogRes) {
		// The group is created only when missing, so an existing definition is kept; the ACL is
		// still applied to mediator.integration on every startup.
		if (ACLManager.getGroup(DEPLOYER_ACL_NAME) == null) {
			defineDeployerAcl();
			inLogRes.logger().info("0010.0054");
		} else {

			inLogRes.logger().debug("0010.0055");

		}

		setAllAclTypes("mediator.integration", DEPLOYER_ACL_NAME);

	}
	
	private static void InitialiseNtlmListener() {

		final PGNtlmAuthHandlerFactory ntlmFac = new PGNtlmAuthHandlerFactory();
		// A failed registration is only printed, and startup continues.
		if (!HttpAuthManager.registerHandlerFactory(ntlmFac))
			System.out.println("unable to register ntlm handler");
	}
	private static void defineDeployerAcl() {

		// the Mediator Deployer ACL allows the administrators group

		Group adminGroup = UserManager.getGroup("Administrators");

		Group[] allow = new Group[] { adminGroup };
		Group[] deny = new Group[] {};
		// The deny list is empty, so the ACL only allows Administrators.
		ACLManager.addGroup(DEPLOYER_ACL_NAME, allow, deny);

		return;
	}
	
	/**
	 * Sets the invoke, browse, read and write ACLs of the target to the given ACL.
	 * 
	 * @param inTargetName
	 * @param inAclName
	 */
	private static void setAllAclTypes(String inTargetName, String inAclName) {
		/*
		 * 1. ACL (Invoke ACL) 2. BrowseACL 3. ReadACL 4. WriteACL (This must
		 * be the last one set after all the other ACL values are set)
		 */
		ACLManager.setAclGroup(inTargetName, inAclName);
		ACLManager.setBrowseAclGroup(inTargetName, inAclName);
		ACLManager.setReadAclGroup(inTargetName, inAclName);
		// write must be last
		ACLManager.setWriteAclGroup(inTargetName, inAclName);

	}
	
	
	public static boolean isWindowsOS() {
		// Determine which operating system is being used.
		String mOS_name = System.getProperty("os.name");

		// A missing or empty os.name counts as not Windows.
		if ((mOS_name == null) || mOS_name.isEmpty()) {
				return false;
		}

		// Change the OS string to upper case.
		mOS_name = mOS_name.toUpperCase();

		// Matching is done on the upper-cased name, so "Windows 10" matches.
		return mOS_name.startsWith("WINDOWS");
	}
}
