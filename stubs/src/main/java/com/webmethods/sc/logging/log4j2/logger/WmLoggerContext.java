// Stand-in for the maker's shared logging component (log4j 2 flavour): the logger context naming the
// message bundle (with the class loader it loads from), the component and the sub-component (facility).
package com.webmethods.sc.logging.log4j2.logger;

/**
 * Message bundle and its class loader, component id and sub-component id of a journal logger.
 */
public class WmLoggerContext {

	private final String resourceBundleName;
	private final String componentId;
	private final String subcomponentId;
	private final ClassLoader loader;

	private WmLoggerContext(String resourceBundleName, String componentId, String subcomponentId, ClassLoader loader) {
		this.resourceBundleName = resourceBundleName;
		this.componentId = componentId;
		this.subcomponentId = subcomponentId;
		this.loader = loader;
	}

	public static WmLoggerContext getInstance(String resourceBundleName, String componentId, String subcomponentId,
			ClassLoader loader) {
		return new WmLoggerContext(resourceBundleName, componentId, subcomponentId, loader);
	}

	public String getResourceBundleName() {
		return resourceBundleName;
	}

	public String getComponentId() {
		return componentId;
	}

	public String getSubcomponentId() {
		return subcomponentId;
	}

	ClassLoader getClassLoader() {
		return loader;
	}
}
