package com.zallador.pg.config.beans;

/**
 * Looks up the beans and resources of the gateway's bean context.
 */
public interface IBeanProvider {

	/**
	 * Returns the bean of that name, or null when there is none or no context is loaded.
	 */
	Object getBean(String beanName);

	/**
	 * Returns the path of a resource, relative to the gateway's configuration directory.
	 */
	String getResourceByPath(String pathToResource) throws Exception;

	boolean isContextLoaded();
}
