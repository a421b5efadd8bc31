/*
 * Stand-in for the host's helper that finds services in its OSGi service registry. Its registry
 * holds the event bus (EDA) services the host offers: the EventEmitter and the MessageCreator.
 */
package com.zallador.is.osgi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

import com.zallador.eda.nerv.EventEmitter;
import com.zallador.eda.nerv.MessageCreator;

public final class OSGiServiceHelper {

	private static final Map<String, Object> SERVICES = new ConcurrentHashMap<String, Object>();

	static {
		SERVICES.put(EventEmitter.class.getName(), new EventEmitter());
		SERVICES.put(MessageCreator.class.getName(), new MessageCreator());
	}

	private OSGiServiceHelper() {
	}

	/**
	 * @return the reference of the service registered under the class name, or null
	 */
	public static ServiceReference getServiceReference(String className) {
		return SERVICES.containsKey(className) ? new Reference(className) : null;
	}

	/**
	 * @return the service the reference points to, or null
	 */
	public static Object getService(ServiceReference reference) {
		return reference == null ? null : SERVICES.get(reference.getProperty("objectClass"));
	}

	/**
	 * Reference to a registered service; its "objectClass" property is the class name.
	 */
	private static final class Reference implements ServiceReference<Object> {

		private final String className;

		Reference(String className) {
			this.className = className;
		}

		public Object getProperty(String key) {
			return "objectClass".equals(key) ? className : null;
		}

		public String[] getPropertyKeys() {
			return new String[] { "objectClass" };
		}

		public Bundle getBundle() {
			return null;
		}

		public Bundle[] getUsingBundles() {
			return null;
		}

		public boolean isAssignableTo(Bundle bundle, String name) {
			return true;
		}

		public int compareTo(Object other) {
			return className.compareTo(((Reference) other).className);
		}
	}
}
