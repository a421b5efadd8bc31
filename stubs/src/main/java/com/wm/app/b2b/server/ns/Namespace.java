// Stands in for the host server's com.wm.app.b2b.server.ns.Namespace: the server's namespace of web service descriptors.
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSWSDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The web service descriptors of the server, by namespace name.
 */
public class Namespace {

	private static final Map<String, NSWSDescriptor> DESCRIPTORS = new ConcurrentHashMap<String, NSWSDescriptor>();

	public static void addWebServiceDescriptor(String name, NSWSDescriptor descriptor) {
		DESCRIPTORS.put(name, descriptor);
	}

	public static NSWSDescriptor getWebServiceDescriptor(String name) {
		return name == null ? null : DESCRIPTORS.get(name);
	}
}
