/*
 * Builds and manages a client connection to a UDDI registry, using the registry client library on
 * top of an Axis2 client configuration. The host, port, user and protocol are read from the
 * "centraSiteDestinationCommunicationConfig" configuration group on every call. The password comes
 * from the password manager bean and the timeout from the "extended" group. onInit fills in the
 * Axis2 repository path, and only after that can getRegistryService build one RegistryService and
 * one Axis2 context, cache both, and reuse them until destroy disconnects and clears them. The
 * test methods build a throwaway configuration and service, connect, and release them without
 * touching the cached fields.
 */
package com.zallador.pg.pgmen.events.uddi;

import com.centrasite.uddiv3.client.commons.api.RegistryService;
import com.centrasite.uddiv3.client.commons.be.RegistryConfiguration;
import com.zallador.pg.IConfigurationContextSupplier;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.security.IHttpURLConnectionManager;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

public class UddiClientAdapter implements UddiPublisher {
	/**
	 * Shared by all instances; each instance copies the bundle name and class loader from it.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(UddiClientAdapter.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	
	/**
	 * Passed into every RegistryConfiguration, for both the cached service and the test
	 * connections.
	 */
	protected String rootContext = null;
	/** the path of the UDDI client configuration */
	protected String axis2ClientCfgPath = null;
	
	protected static final String PW_HANDLE = "pg.uddiClient.password";

	protected String protocol = null;

	/**
	 * Cached by getRegistryService; destroy sets it back to null so the next call rebuilds it.
	 */
	protected RegistryService registryService = null;

	/**
	 * Created lazily by getClientCfgCtx and released in destroy; test uses its own local context
	 * instead.
	 */
	private ConfigurationContext clientCfgCtx = null;

	@Override
	public String getUsername() {
		return (String) Utils.getConfigurationPropertyValue("centraSiteDestinationCommunicationConfig", "userName");
	}

	/**
	 * The password handle is fixed, and the result is null when no password manager bean is
	 * registered.
	 */
	public String getPassword() throws Exception {
		String passwordHandle = "gateway.destination.cs.handle";
		return lookupPassword(passwordHandle);
	}

	@Override
	public long getTimeout() {
	    // Long.parseLong throws NumberFormatException when the value is null or not a decimal
	    // number, so a missing timeout makes the caller fail.
	    String configurationPropertyValue = (String) Utils.getConfigurationPropertyValue(
				 "extended", "pg.uddiClient.uddiClientTimeout");
	    return Long.parseLong(configurationPropertyValue);
	}

    /**
     * Static so that any handle can be resolved; it logs at debug level and returns null when the
     * "passman" bean is absent.
     */
    public static String lookupPassword(String passwordHandle) throws Exception {
		String password = null;
		BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();
		Object bean = beanHelper.getBean("passman"); 
		IPasswordManager passMan = (IPasswordManager) bean;
		if (passMan == null){
			LOG_RES.logger().debug("0205.0080", new Object[0]);
		} else {
			password = passMan.retrievePassword(passwordHandle);
		}
		return password;
	}

	@Override
	public String getHostName() {
		return (String) Utils.getConfigurationPropertyValue("centraSiteDestinationCommunicationConfig", "hostName");
	}

	@Override
	public int getUddiPort() {
		int port = 0;
		String configurationPropertyValue = (String) Utils.getConfigurationPropertyValue("centraSiteDestinationCommunicationConfig", "UDDIPort");
		// An empty string keeps port 0, which the registry configuration then receives as "0";
		// "8080" gives 8080.
		if (!configurationPropertyValue.isEmpty()) {
			port = Integer.parseInt(configurationPropertyValue);
		}
		return port;
	}

	@Override
	public void setRootContext(String context) {
		this.rootContext = context;
	}

	@Override
	public String getRootContext() {
		return this.rootContext;
	}

	public String getAxis2ClientCfgPath() {
		return axis2ClientCfgPath;
	}

	public void setAxis2ClientCfgPath(String axis2ClientCfgPath) {
		this.axis2ClientCfgPath = axis2ClientCfgPath;
	}

	public void setProtocol(String prot) {
		protocol = prot;
	}

	@Override
	public String getProtocol() {
		// Reads the configuration again on every call and stores the result in the field, so a
		// value set through setProtocol lasts only until the next call; getRegistryService and
		// destroy log this field.
		protocol = (String) Utils.getConfigurationPropertyValue("centraSiteDestinationCommunicationConfig", "protocol");
		return protocol;
	}

	/**
	 * Built once from the repository directory and the axis2.xml inside it, e.g. "/repo" gives
	 * "/repo/axis2.xml"; later calls return the same context until destroy clears it.
	 */
	private ConfigurationContext getClientCfgCtx() throws AxisFault {
		if (clientCfgCtx == null) {
			String axis2XmlPath = axis2ClientCfgPath + "/axis2.xml";
			clientCfgCtx = ConfigurationContextFactory.createConfigurationContextFromFileSystem(
					axis2ClientCfgPath, axis2XmlPath);
		}
		return clientCfgCtx;
	}

	/**
	 * Combines the current configuration values with the cached Axis2 context and the configured
	 * timeout; getPassword may throw, which aborts the build.
	 */
	private RegistryConfiguration getRegistryConfig() throws Exception {
		RegistryConfiguration registryConfig = new RegistryConfiguration(getHostName(),
				String.valueOf(getUddiPort()), getUsername(), getPassword(), getProtocol(), rootContext);
		registryConfig.setConfigurationContext(getClientCfgCtx());
		registryConfig.setTimeout(getTimeout());
		return registryConfig;
	}

	/**
	 * This method is used to test the configuration of a UDDI CentraSite.
	 * 
	 * @throws Exception
	 */
	@Override
	public void test() throws Exception {
		test(getProtocol(), getUsername(), getHostName(),
				getUddiPort(), getPassword());
	}
	/**
	 * Uses the given values instead of the configuration, plus this instance's rootContext and
	 * repository path; the locals shadow the fields, so the cached service and context stay as
	 * they were.
	 */
	@Override
	public void test(final String inProtocol,
			final String inUserName, final String inHostName,
			final int inPort, final String inPassword)
			throws Exception {
		if (LOG_RES.logger().isTraceEnabled()) {
			// Only whether a password is present is logged, never the password itself.
			boolean isPasswordSet = neitherNullNorEmptyTrimmed(inPassword);
			final Object[] params = { inProtocol, inHostName, inPort, inUserName,
					rootContext, isPasswordSet };
			LOG_RES.logger().trace("0205.0078", params);
		}
		ConfigurationContext clientCfgCtx = null;
		RegistryService registryService = null;
		try {
			RegistryConfiguration testCfg = new RegistryConfiguration(inHostName,
					String.valueOf(inPort), inUserName, inPassword, inProtocol,
					rootContext);
			clientCfgCtx = ConfigurationContextFactory
					.createConfigurationContextFromFileSystem(
							axis2ClientCfgPath, null);
			testCfg.setConfigurationContext(clientCfgCtx);
			registryService = RegistryService.Factory.newInstance(testCfg);
			// The connect is the actual check; a failure propagates to the caller after the
			// finally block has released the resources.
			registryService.reConnect();
			if (LOG_RES.logger().isDebugEnabled()) {
				URL uddiPublish = new URL(testCfg.getPublishURL());
				URL uddiQuery = new URL(testCfg.getInquiryURL());
	
				final Object[] params = { uddiQuery.toExternalForm(),
						uddiPublish.toExternalForm() };
				LOG_RES.logger().debug("0205.0079", params);
			}
		} finally {
			if (clientCfgCtx != null) {
				clientCfgCtx.cleanupContexts();
			}
			if (registryService != null) {
				// A disconnect failure is swallowed so that it cannot replace an exception already
				// thrown by the connect.
				try {
					registryService.disConnect();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Lazily creates and caches the service. On any failure, destroy clears any partly built state
	 * before the exception is rethrown, so the next call starts again from scratch.
	 */
	RegistryService getRegistryService() throws Exception {
		RegistryConfiguration regCfg = null;
		try {
			if (registryService == null) {
				String pwd = getPassword();
				// The trace is written only when a password exists, and it logs only whether the
				// trimmed password is non-empty.
				if (pwd != null) {
					String trim = pwd.trim();
					boolean isPasswordSet = trim.length() > 0;
					LOG_RES.logger().trace(
							"0205.0065",
							new Object[] { protocol, getHostName(),
									String.valueOf(getUddiPort()), getTimeout(), getUsername(),
									rootContext, axis2ClientCfgPath,
									isPasswordSet });
				}
				regCfg = getRegistryConfig();
				// Parsing the publish and inquiry URLs before connecting makes a malformed URL
				// fail early with MalformedURLException.
				URL uddiPublish = new URL(regCfg.getPublishURL());
				URL uddiQuery = new URL(regCfg.getInquiryURL());
				// Probes the server before creating the service, so an unreachable host fails here
				// within the configured timeout.
				ensureUddiServerIsUp(regCfg);
				registryService = RegistryService.Factory.newInstance(regCfg);
				registryService.reConnect();
				LOG_RES.logger().debug(
						"0205.0066",
						new Object[] { uddiQuery.toExternalForm(),
								uddiPublish.toExternalForm() });
			}
		} catch (Exception e) {
			destroy();
			throw e;
		}
		return registryService;
	}

	/**
	 * Opens the security URL through the connection manager bean, using the registry timeout as
	 * the connect timeout. A connect failure propagates to the caller, and the connection is
	 * closed through the manager either way. Without the bean, the probe is skipped and only a
	 * trace is logged.
	 */
	private void ensureUddiServerIsUp(RegistryConfiguration regCfg) throws Exception {
		IHttpURLConnectionManager connectionManager = (IHttpURLConnectionManager) BeanConfigUtil.getInstance()
				.getBean("httpURLConnectionManager");
		if (connectionManager == null) {
			LOG_RES.logger().trace("0205.0083");
		} else {
			URLConnection urlConn = this.getCsUddiConnection(regCfg);
			if (urlConn != null) {
				urlConn.setConnectTimeout((int) regCfg.getTimeout());
				try {
					urlConn.connect();
				} finally {
					connectionManager.closeHttpURLConnection(urlConn);
				}
			}
		}
	}

	/**
	 * Returns a connection for the registry's security URL, or null when no connection manager
	 * bean exists.
	 */
	private URLConnection getCsUddiConnection(RegistryConfiguration regCfg)
			throws MalformedURLException {
		URLConnection csUddiConnection = null;

		if (csUddiConnection == null) {
			URL uddiSecurity = new URL(regCfg.getSecurityURL());
			IHttpURLConnectionManager connectionManager = (IHttpURLConnectionManager) BeanConfigUtil.getInstance()
					.getBean("httpURLConnectionManager");
			if (connectionManager == null) {
				LOG_RES.logger().trace("0205.0083");
			} else {
				csUddiConnection = connectionManager.getHttpURLConnection(uddiSecurity);
			}
		}
		return csUddiConnection;
	}

	/**
	 * Returns false for null, for "" and for "  "; returns true for " a ".
	 */
	private static boolean neitherNullNorEmptyTrimmed(String inString) {
		if (inString == null) {
			return false;
		}
		String trim = inString.trim();
		return trim.length() > 0;
	}

	@Override
	public final void init() {
		try {
			onInit();
		} catch (PgMenException ignore) {
		} catch (Throwable t) {
			LOG_RES.logger().error("0205.0074", new Object[]{t.getMessage()}, t);
		}
	}
	@Override
	public void onInit() throws Exception{
		if (axis2ClientCfgPath == null){
	        BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();
			Object bean = beanHelper.getBean("configurationcontextsupplier");
	        axis2ClientCfgPath =  ((IConfigurationContextSupplier) bean).getAxisClientRepoPath();
		}
	}

	@Override
	public final void destroy() {
		try {
			try {
				if (registryService != null) {
					registryService.disConnect();
				}
			} finally {
				if (clientCfgCtx != null) {
					clientCfgCtx.cleanupContexts();

				}
			}
		} catch (Throwable t) {
			LOG_RES.logger().debug("0205.0067", new Object[]{protocol, getHostName(), getUddiPort(), t.getMessage()}, t);
		} finally {
			registryService = null;
			clientCfgCtx = null;
			LOG_RES.logger().debug("0205.0082", new Object[0]);
		}
	}
}
