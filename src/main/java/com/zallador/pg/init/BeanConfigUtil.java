package com.zallador.pg.init;

import com.zallador.apigateway.api.DefaultSupplierContext;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.config.beans.IBeanProvider;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.util.ConfigUtil;

import java.io.File;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Handles static initialization tasks of the Spring Bean Configuration Utility.
 *
 */
public class BeanConfigUtil {
	//***********************************************************************************************************************************
	// STATIC FIELDs
	//***********************************************************************************************************************************
	// Static initialization
	private static BeanConfigUtil _instance = new BeanConfigUtil();


	//***********************************************************************************************************************************
	// FIELDs
	//***********************************************************************************************************************************
	/**
	 * The Spring Bean context.
	 */
	protected GenericApplicationContext ctx;

	/**
	 * The path to the File with the configuration of the PG Bean Provider.
	 */
	protected File pgConfigFile;

	/**
	 * Root directory for bean resources. setPackageConfigPath sets it only for an existing
	 * directory, but init() always rebuilds it from packageConfigPath.
	 */
	protected File configDir;


	/**
	 * Set by setBeanContext; once true, initAppContext keeps the supplied context and never builds
	 * or parses its own.
	 */
	protected boolean externalCtx = false;

	/**
	 * Becomes true only when init() runs to the end; any failure leaves it false.
	 */
	protected boolean contextLoaded = false;
	private String packageConfigPath;
	private String beanConfigRelativePath;

	//***********************************************************************************************************************************
	// CONSTRUCTORS
	//***********************************************************************************************************************************
	private BeanConfigUtil() {
	}


	//***********************************************************************************************************************************
	// LIFE-CYCLE
	//***********************************************************************************************************************************
	public void init() {
		// packageConfigPath and beanConfigRelativePath must be set first; a null in either makes
		// the File constructors throw, and init() fails.
		try {
			// init flag will be set at the end of the init() depending on PG loading success
			contextLoaded = false;

			// init File-related structures
			initConfigDirAndFile();

			// init DefaultConfigProvider
			initConfigProvider(); // only initializes once

			// load Spring
			if (pgConfigFile.exists()) {
				// The bean file must exist even when an external context was supplied, although
				// that context is then used as is.
				initAppContext();
			} else {
				throw new RuntimeException("Spring loading failed, file does not exist: " + pgConfigFile.getAbsolutePath());
			}

			// init flag will be set at the end of the init() depending on PG loading success
			contextLoaded = true;
		} catch (Exception pge) {
			// at this point we might not have a ConfigProvider yet or the logging provider might not be ready
			System.err.println("BeanConfigUtil: init failed due to " + pge);
			// Every failure, including the missing-file error above, reaches the caller wrapped
			// once more in a RuntimeException.
			throw new RuntimeException(pge);
		}
	}

	/**
	 * Initializes the ConfigProvider with the logging and bean providers, if it is not initialized yet.
	 *
	 * @throws Exception if the ConfigProvider initialization fails
	 */
	public static void initConfigProvider() throws Exception {
		// - init ILoggingProvider
		if (ConfigProvider.getInstance() == null) {
			// Runs only while no ConfigProvider exists, so later calls never replace the providers
			// already installed.
			ConfigProvider.init(new ILoggerProvider() {
				public ILoggingResources getLoggingResources(com.zallador.pg.logging.provider.ILoggerProvider.LoggingFacility lf) {
					return new GatewayLoggingResources(lf);
				}

				public ILoggingResources getLoggingResources(Class c, com.zallador.pg.logging.provider.ILoggerProvider.LoggingFacility lf) {
					return new GatewayLoggingResources(c, lf);
				}
			}, new IBeanProvider() {
				// Left empty because the context is loaded by BeanConfigUtil.init(), not through
				// this provider.
				public void init() {
				}

				// Delegates to the singleton on each call, so lookups see whatever context is
				// current, including one set or cleared later.
				public Object getBean(String beanName) {
					return BeanConfigUtil.getInstance().getBean(beanName);
				}

				public String getResourceByPath(String pathToResource) throws Exception {
		if (BeanConfigUtil.getInstance().configDir == null)
			return ConfigUtil.getInstance().getResourceByPath(pathToResource);
					return BeanConfigUtil.getInstance().getResourceByPath(pathToResource);
				}

				public boolean isContextLoaded() {
					return BeanConfigUtil.getInstance().isContextLoaded();
				}
			}, DefaultSupplierContext.getInstance());
		}
	}

	public boolean isContextLoaded() {
		return contextLoaded || ConfigUtil.getInstance().isContextLoaded();
	}

	/**
	 * This also closes a context supplied through setBeanContext, and leaves contextLoaded and
	 * externalCtx unchanged.
	 */
	public void shutdown() {
		if (ctx != null) {
			ctx.close();
			ctx = null;
		}
	}

	public void setBeanContext(GenericApplicationContext appContext) {
		this.ctx = appContext;
		externalCtx = true;
	}

	//***********************************************************************************************************************************
	// METHODs
	//***********************************************************************************************************************************
	public static BeanConfigUtil getInstance() {
		return _instance;
	}

	/**
	 * Returns null both when no context exists and when the lookup fails; only the failure prints
	 * a stack trace.
	 */
	public Object getBean(String beanName) {
		if (this.ctx != null) {
			try {
				return this.ctx.getBean(beanName);
			} catch (BeansException be) {
				be.printStackTrace();
				return null;
			}
		}
		else {
			// The gateway has one bean context, the one ConfigUtil loads.
			return ConfigUtil.getInstance().getBean(beanName);
		}
	}

	public boolean containsBean(String beanName) {
		boolean flag = false;
		if (this.ctx != null) {
			flag = ctx.containsBean(beanName);
		}
		return flag;
	}

	public BeanDefinition getBeanDefinition(String beanName) {
		if (this.ctx != null) {
			try {
				return this.ctx.getBeanDefinition(beanName);
			} catch (NoSuchBeanDefinitionException e) {
				// Ignore and return null
			}
		}
		return null;
	}

	/**
	 * Joins the path to configDir without checking that the file exists; "a/b.xml" under "/cfg"
	 * gives "/cfg/a/b.xml". Before configDir is set, the path comes back unchanged.
	 */
	public String getResourceByPath(String pathToResource) throws Exception {
		if (configDir == null)
			return ConfigUtil.getInstance().getResourceByPath(pathToResource);

		File tempFile = new File(configDir, pathToResource);

		FileSystemResource res = new FileSystemResource(tempFile);

		return res.getPath();

	}

	/**
	 * Needs a context. Returns "" when the resource's file does not exist, and propagates the
	 * exception when the resource cannot be resolved to a file.
	 */
	public String getResource(String pathToResource) throws Exception {
		String path = "";

		Resource resource = ctx.getResource(pathToResource);
		if (resource != null) {
			File file = resource.getFile();
			if (file != null && file.exists()) {
				path = file.getAbsolutePath();
			}
		}

		return path;
	}


	public String getMediatorConfigPath() {
		return packageConfigPath;
	}

	public String getBeanRelativeConfigurationPath() {
		return beanConfigRelativePath;
	}

	/**
	 * Our conf structures are based on configDir - the root dir that contains
	 * the Bean configuration resource path.
	 */
	private void initConfigDirAndFile() throws Exception {
		String rootDir = getMediatorConfigPath();
		String pgConfigFilePath = getBeanRelativeConfigurationPath();


		// Assigned even if the directory does not exist, which overrides the check in
		// setPackageConfigPath.
		configDir = new File(rootDir);
		pgConfigFile = new File(configDir, pgConfigFilePath);

	}

	protected void initAppContext() throws Exception {
		if (!externalCtx) {
			if (this.ctx != null) {
				this.ctx.close();
			}
			this.ctx = new GenericApplicationContext();
			try {
				// this will parse the Spring Bean definition file
				XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(ctx);

				// bean loading uses the thread context class loader
				reader.setBeanClassLoader(Thread.currentThread().getContextClassLoader());

				// actual loading
				reader.loadBeanDefinitions(new FileSystemResource(pgConfigFile));
				// Instantiates the non-lazy singletons, so bean construction errors surface here
				// rather than at getBean.
				ctx.refresh();
			} catch (BeansException bde) {
				// Wrapped as a checked Exception so init() reports it like any other loading
				// failure.
				throw new Exception(bde);
			}
		}
	}

	public String getPackageConfigPath() {
		return packageConfigPath;
	}

	public void setPackageConfigPath(String packageConfigPath) {
		this.packageConfigPath = packageConfigPath;

		// ensure config dir exists
		File dir = new File(packageConfigPath);

		// For a missing or non-directory path, the previous configDir stays in place until init()
		// rebuilds it.
		if (dir.exists() && dir.isDirectory()) {
			// set new dir to new val
			this.configDir = dir;
		}
	}

	public String getBeanConfigRelativePath() {
		return beanConfigRelativePath;
	}

	public void setBeanConfigRelativePath(String beanConfigRelativePath) {
		this.beanConfigRelativePath = beanConfigRelativePath;
	}

	//***********************************************************************************************************************************
	// GET PROPERTIES EXTENDED CONFIGURATIONS
	//***********************************************************************************************************************************

	public static Object getGlobalErrorProperty(String property, String configurationType) {
		IConfigurationManager configuration = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		try {
			// If the configManager bean is missing, configuration is null here; the exception is
			// caught below and null is returned.
			Configuration keyStoreConfiguration = configuration.getConfiguration(configurationType);

			if (keyStoreConfiguration == null)
				return null;

			Map<String, Object> extendedConfigurations = keyStoreConfiguration.getProperties();

			if (extendedConfigurations == null)
				return null;

			return extendedConfigurations.get(property);
		} catch (Exception ex) {
			System.err.println(ex);
		}

		return null;
	}



}
