// Stands in for the host server's com.wm.app.b2b.server.lic.ComponentInfo: a component listed in the licence key.
package com.wm.app.b2b.server.lic;

/**
 * A component listed in the licence key.
 */
public class ComponentInfo {

	private final String componentName;

	public ComponentInfo(String componentName) {
		this.componentName = componentName;
	}

	public String getComponentName() {
		return componentName;
	}
}
