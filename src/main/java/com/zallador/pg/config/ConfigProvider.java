package com.zallador.pg.config;

import com.zallador.apigateway.api.DefaultSupplierContext;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.pg.config.beans.IBeanProvider;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.util.ConfigUtil;

import java.util.List;
import java.util.function.Supplier;

/**
 * Gives the gateway's classes their logging resources, their beans and their supplier context.
 * <p>
 * Until {@link #init(ILoggerProvider, IBeanProvider, SupplierContext)} installs other providers, the first
 * {@link #getInstance()} installs the defaults: logging resources per class and facility
 * ({@link GatewayLoggingResources}), and the beans of the one Spring context of the gateway, the one that
 * {@link ConfigUtil} loads from the package's bean configuration.
 */
public class ConfigProvider {

	private static ConfigProvider _instance;

	private final ILoggerProvider loggingProvider;

	private final IBeanProvider beanProvider;

	private final SupplierContext supplierContext;

	/**
	 * Supplies the deployment handlers of the current gateway configuration.
	 */
	private Supplier<? extends List<?>> deploymentHandlersProvider;

	private ConfigProvider(ILoggerProvider loggingProvider, IBeanProvider beanProvider, SupplierContext supplierContext) {
		this.loggingProvider = loggingProvider;
		this.beanProvider = beanProvider;
		this.supplierContext = supplierContext;
	}

	/**
	 * Installs the given providers in place of the current ones.
	 */
	public static synchronized void init(ILoggerProvider loggingProvider, IBeanProvider beanProvider, SupplierContext supplierContext) {
		_instance = new ConfigProvider(loggingProvider, beanProvider, supplierContext);
	}

	public static synchronized ConfigProvider getInstance() {
		if (_instance == null) {
			init(new ILoggerProvider() {
				public ILoggingResources getLoggingResources(LoggingFacility facility) {
					return new GatewayLoggingResources(facility);
				}

				public ILoggingResources getLoggingResources(Class c, LoggingFacility facility) {
					return new GatewayLoggingResources(c, facility);
				}
			}, new IBeanProvider() {
				// Each call goes to ConfigUtil's singleton, so lookups see the context it holds at that time.
				public Object getBean(String beanName) {
					return ConfigUtil.getInstance().getBean(beanName);
				}

				public String getResourceByPath(String pathToResource) throws Exception {
					return ConfigUtil.getInstance().getResourceByPath(pathToResource);
				}

				public boolean isContextLoaded() {
					return ConfigUtil.getInstance().isContextLoaded();
				}
			}, DefaultSupplierContext.getInstance());
		}
		return _instance;
	}

	public ILoggerProvider getLoggingProvider() {
		return loggingProvider;
	}

	public IBeanProvider getBeanProvider() {
		return beanProvider;
	}

	public SupplierContext getSupplierContext() {
		return supplierContext;
	}

	public void setDeploymentHandlersProvider(Supplier<? extends List<?>> deploymentHandlersProvider) {
		this.deploymentHandlersProvider = deploymentHandlersProvider;
	}
}
