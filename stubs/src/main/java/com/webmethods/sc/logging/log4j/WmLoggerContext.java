// Stand-in for the maker's shared logging component (log4j 1.2 flavour): the logger context naming the
// message bundle, the component and the sub-component (facility) a journal logger writes for.
package com.webmethods.sc.logging.log4j;

/**
 * Message bundle, component id and sub-component id of a journal logger.
 */
public class WmLoggerContext {

	private final String resourceBundleName;
	private final String componentId;
	private final String subcomponentId;

	private WmLoggerContext(String resourceBundleName, String componentId, String subcomponentId) {
		this.resourceBundleName = resourceBundleName;
		this.componentId = componentId;
		this.subcomponentId = subcomponentId;
	}

	public static WmLoggerContext getInstance(String resourceBundleName, String componentId, String subcomponentId) {
		return new WmLoggerContext(resourceBundleName, componentId, subcomponentId);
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
}
