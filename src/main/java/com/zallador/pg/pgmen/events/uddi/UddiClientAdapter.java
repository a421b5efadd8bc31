package com.zallador.pg.pgmen.events.uddi;

import com.centrasite.uddiv3.client.commons.api.RegistryService;
import com.centrasite.uddiv3.client.commons.be.RegistryConfiguration;
import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

/**
 * UDDI registry client used to publish to the SA CentralRegistry.
 */
public class UddiClientAdapter implements UddiPublisher {

	protected static final PGLoggingResources LOG_RES = 
		new PGLoggingResources(UddiClientAdapter.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);
	/**
	 * These are passed to PgMenException so its message resolves from the same bundle as the log
	 * messages.
	 */
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	protected String rootContext = null;
	private String clearTextPassword = null;
	protected String axis2ClientCfgPath = null;
	protected String username = null;
	protected static final String PW_HANDLE = "pg.uddiClient.password";
	protected String hostName = null;
	protected int uddiPort = 0;
	protected String protocol = null;
	protected RegistryService registryService = null;
	protected long timeout = 0;
	private ConfigurationContext clientCfgCtx = null;

	public UddiClientAdapter() {
	}

	/**
	 * Return install level User Name.
	 * 
	 * @return install level user name.
	 */
	@Override
	public String getUsername() {
		return this.username;
	}

	/**
	 * Set the user name used to authenticate with the SA CentralRegstry.
	 * 
	 * @param username
	 *            User name for the CentralRegistry
	 */
	@Override
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Get the password used with this UDDI client. If the password was not
	 * explicitly set with a set call, then the password is retrieved using the
	 * PasswordManager.
	 * 
	 * @return the password used with this UDDI client
	 */
	public String getPassword() throws Exception {
		// A null or empty password triggers a lookup. If the lookup also yields null or empty,
		// every call repeats it.
		if (CollectionUtils.eitherNullOrEmpty(this.clearTextPassword)) {
			this.clearTextPassword = lookupPassword();
		}
		return this.clearTextPassword;
	}

	/**
	 * Set the password used with this UDDI client. This method should only be
	 * used to set the client password. The password used to authenticate with
	 * the SA CentralRegistry is normally managed in the password manager.
	 * 
	 * @param clearTextPassword
	 *            the password used with this UDDI client
	 */
	protected void setPassword(String clearTextPassword) {
		this.clearTextPassword = clearTextPassword;
	}

	/**
	 * Get the timeout value used in creating a UDDI client.
	 * 
	 * @return the timeout for this UDDI client.
	 */
	@Override
	public long getTimeout() {
		return this.timeout;
	}

	/**
	 * Set the timeout value used in creating a UDDI client.
	 * 
	 * @param timeout
	 *            the timeout to use for the UDDI client
	 */
	@Override
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Lookup the password for the user pgmen user for the CentralRegistry.
	 * 
	 * @return the password for the user pgmen user
	 */
	public static String lookupPassword() throws Exception {
		String password = null;

		ConfigUtil beanHelper = ConfigUtil.getInstance();
		Object bean = beanHelper.getBean("passman");
		IPasswordManager passMan = (IPasswordManager) bean;

		// With no password manager bean this returns null. onInit turns that null into error
		// 0205.0063.
		if (passMan == null) {
			// Issue the message and just return null.
			LOG_RES.logger().debug("0205.0080");
		}
		else {
			password = passMan.retrievePassword(PW_HANDLE);
		}
		return password;
	}

	@Override
	public void clearInMemoryPassword() {
		this.clearTextPassword = null;
	}

	@Override
	public String getHostName() {
		return this.hostName;
	}

	@Override
	public void setHostName(String host) {
		this.hostName = host;
	}

	@Override
	public int getUddiPort() {
		return this.uddiPort;
	}

	@Override
	public void setUddiPort(int port) {
		this.uddiPort = port;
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

	@Override
	public void setProtocol(String prot) {
		this.protocol = prot;
	}

	@Override
	public String getProtocol() {
		return this.protocol;
	}

	private ConfigurationContext getClientCfgCtx() throws AxisFault {
		if (clientCfgCtx == null) {
			// create the axis2 client configuration context
			String axis2XmlPath = this.axis2ClientCfgPath + "/axis2.xml";
			clientCfgCtx = ConfigurationContextFactory.createConfigurationContextFromFileSystem(
					axis2ClientCfgPath, axis2XmlPath);

		}
		return clientCfgCtx;
	}

	private RegistryConfiguration getRegistryConfig() throws Exception {
		// The port is passed as text, so 8080 becomes "8080". getPassword may reach the password
		// manager here.
		RegistryConfiguration registryConfig = new RegistryConfiguration(this.hostName, ""
				+ this.uddiPort, this.username, getPassword(), this.protocol, this.rootContext);
		registryConfig.setConfigurationContext(getClientCfgCtx());
		registryConfig.setTimeout(timeout);
		return registryConfig;
	}

	@Override
	public void test() throws Exception {
		test(getProtocol(), getUsername(), getHostName(), getUddiPort(), getPassword());
	}

	@Override
	public void test(String inProtocol, String inUserName, String inHostName, int inPort,
			String inPassword) throws Exception {

		// Only a flag saying whether a password was given is logged, never the password.
		if (LOG_RES.logger().isTraceEnabled()) {
			boolean isPasswordSet = neitherNullNorEmptyTrimmed(inPassword);
			Object[] params = { inProtocol, inHostName, inPort, inUserName, this.rootContext,
					isPasswordSet };
			LOG_RES.logger().trace("0205.0078", params);
		}

		ConfigurationContext clientCfgCtx = null;
		RegistryService registryService = null;

		// This test builds its own configuration context from the repository path with the default
		// axis2.xml. It never touches the cached context, the cached service or the stored
		// password.
		try {
			// create the RegistryConfiguration for the uddi registry client
			RegistryConfiguration testCfg = new RegistryConfiguration(inHostName, "" + inPort,
					inUserName, inPassword, inProtocol, this.rootContext);

			// no axis2.xml path given, the default is used
			clientCfgCtx = ConfigurationContextFactory.createConfigurationContextFromFileSystem(
					axis2ClientCfgPath, null);

			testCfg.setConfigurationContext(clientCfgCtx);
			registryService = RegistryService.Factory.newInstance(testCfg);
			registryService.reConnect();

			if (LOG_RES.logger().isDebugEnabled()) {
				URL uddiPublish = new URL(testCfg.getPublishURL());
				URL uddiQuery = new URL(testCfg.getInquiryURL());
				Object[] params = { uddiQuery.toExternalForm(), uddiPublish.toExternalForm() };
				LOG_RES.logger().debug("0205.0079", params);
			}
		}
		finally {
			if (clientCfgCtx != null) {
				clientCfgCtx.cleanupContexts();
			}
			if (registryService != null) {
				try {
					// Disconnect errors are swallowed so they cannot replace the outcome or
					// exception of the test itself.
					registryService.disConnect();
				}
				catch (Exception ue) {
					// just consume;
				}
			}
		}
	}

	// not thread safe
	RegistryService getRegistryService() throws Exception {

		RegistryConfiguration regCfg = null;
		try {
			// The service is built once and cached. Later calls return it without reconnecting or
			// probing the server again.
			if (registryService == null) {

				String pwd = getPassword();
				boolean isPasswordSet = (pwd != null) && (pwd.trim().length() > 0);

				LOG_RES.logger().trace(
						"0205.0065",
						new Object[] { protocol, hostName, uddiPort + "", timeout, username,
								rootContext, axis2ClientCfgPath, isPasswordSet });

				regCfg = getRegistryConfig();

				// Building these URLs up front makes a malformed publish or inquiry URL fail
				// before any connection is tried. They are kept only for the debug message.
				URL uddiPublish = new URL(regCfg.getPublishURL());
				URL uddiQuery = new URL(regCfg.getInquiryURL());

				// The server is probed before the registry service is created, so an unreachable
				// server fails here with the plain connection error.
				ensureUddiServerIsUp(regCfg);

				registryService = RegistryService.Factory.newInstance(regCfg);
				registryService.reConnect();

				LOG_RES.logger().debug("0205.0066",
						new Object[] { uddiQuery.toExternalForm(), uddiPublish.toExternalForm() });
			}
		}
		catch (Exception e) {
			// Any failure tears the adapter down, so the next call rebuilds the service from
			// scratch. Because destroy also clears the cached password, the next call looks it up
			// again. The original exception is then rethrown unchanged.
			this.destroy();
			throw e;
		}

		return registryService;
	}

	private void ensureUddiServerIsUp(RegistryConfiguration regCfg) throws Exception {

		IAuthorizationManager authMgr = (IAuthorizationManager) ConfigUtil.getInstance().getBean(
				"authorizationManager");
		// Without an authorization manager bean, the probe is skipped rather than failed.
		if (authMgr == null) {
			LOG_RES.logger().trace("0205.0083");
		}
		else {

			URLConnection urlConn = this.getCsUddiConnection(regCfg);
			if (urlConn != null) {
				// The long timeout is narrowed to int for URLConnection, where 0 means no connect
				// timeout.
				urlConn.setConnectTimeout((int) regCfg.getTimeout());
				try {
					urlConn.connect();
				}
				finally {
					// The connection came from the authorization manager, so it is handed back
					// there even when connect throws.
					authMgr.closeHttpURLConnection(urlConn);
				}
			}
		}
	}

	private URLConnection getCsUddiConnection(RegistryConfiguration regCfg)
			throws MalformedURLException {

		URLConnection csUddiConnection = null;

		if (csUddiConnection == null) {

			URL uddiSecurity = new URL(regCfg.getSecurityURL());

			IAuthorizationManager authMgr = (IAuthorizationManager) ConfigUtil.getInstance()
					.getBean("authorizationManager");
			if (authMgr == null) {
				LOG_RES.logger().trace("0205.0083");
			}
			else {
				csUddiConnection = authMgr.getHttpURLConnection(uddiSecurity);
			}
		}
		return csUddiConnection;
	}

	private static boolean neitherNullNorEmptyTrimmed(String inString) {
		// Null or whitespace-only input counts as not set.
		return inString == null ? false : (inString.trim().length() > 0);
	}

	/**
	 * Performs common late initialization, and then calls onInit. This method
	 * should NOT be overridden.
	 * 
	 */
	@Override
	public final void init() {
		// init never throws. A PgMenException was already logged by onInit, and any other
		// throwable is logged here.
		try {
			// When PD collection is disabled, onInit is never called and no registry connection is
			// made.
			if (this.reportingMetrics()) {
				// exceptions thrown by this method should be treated as severe
				onInit();
			}
			else {
				LOG_RES.logger().debug("0205.0077");
			}
		}
		catch (PgMenException pgE) {
			// Error has already been logged
		}
		catch (Throwable t) {
			LOG_RES.logger().error("0205.0074", new Object[] { t.getMessage() }, t);
			// too severe to re-throw exception
		}
	}

	/**
	 * Returns true if reporting metrics to PD is enable.
	 * 
	 * @return true if reporting metrics to PD is enabled
	 */
	private boolean reportingMetrics() {
		return PgMenConfiguration.inst().isPdCollectionEnabled();
	}

	/**
	 * Initializes the internal registry service connection.
	 * 
	 * @throws com.zallador.pg.pgmen.PgMenException
	 */
	@Override
	public void onInit() throws Exception {

		// If we don't already have a path to the axis2.xml client
		// configuration
		// then get that now.
		if (this.axis2ClientCfgPath == null) {
			ConfigUtil beanHelper = ConfigUtil.getInstance();
			Object bean = beanHelper.getBean("configurationcontextsupplier");
			IConfigurationContextSupplier csupplier = (IConfigurationContextSupplier) bean;
			// The path is fetched only when none was set, so a path given through the setter is
			// kept.
			this.axis2ClientCfgPath = csupplier.getAxisClientRepoPath();
		}

		// Get password and perform some validation
		String clearTextPwd = null;
		// A null password throws 0205.0063 inside this try. The handler below catches it and
		// rethrows it as 0205.0073, so both messages are logged.
		try {
			clearTextPwd = getPassword();
			if (clearTextPwd == null) {
				LOG_RES.logger().error("0205.0063", new Object[] { this.username });
				throw new PgMenException(BUNDLE_NAME, "0205.0063",
						new Object[] { this.username }, CLASS_LOADER);
			}
		}
		catch (Throwable t) {
			LOG_RES.logger().error("0205.0073", new Object[] { this.username, t.getMessage() }, t);
			throw new PgMenException(BUNDLE_NAME, "0205.0073", new Object[] { this.username,
					t.getMessage() }, t, CLASS_LOADER);
		}

		try {
			getRegistryService();
			LOG_RES.logger().debug("0205.0081");
		}
		catch (Throwable t) {

			LOG_RES.logger().error("0205.0064",
					new Object[] { this.protocol, this.hostName, this.uddiPort + "", t.getMessage() },
					t);

			throw new PgMenException(
					BUNDLE_NAME,
					"0205.0064",
					new Object[] { this.protocol, this.hostName, this.uddiPort + "", t.getMessage() },
					t, CLASS_LOADER);
		}
	}

	/**
	 * Cleans up resources.
	 */
	@Override
	public final void destroy() {
		try {
			// Disconnect runs before context cleanup, and cleanup runs even if disconnect throws.
			try {
				if (this.registryService != null) {
					this.registryService.disConnect();
				}
			}
			finally {
				if (this.clientCfgCtx != null) {
					this.clientCfgCtx.cleanupContexts();
				}
			}
		}
		catch (Throwable t) {
			LOG_RES.logger().debug(
					"0205.0067",
					new Object[] { this.protocol, this.hostName, this.uddiPort, t.getMessage() }, t);
		}
		finally {
			this.registryService = null;
			this.clientCfgCtx = null;
			this.clearTextPassword = null;
			LOG_RES.logger().debug("0205.0082");
		}
	}

}
