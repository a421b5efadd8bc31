/*
 * Stand-in for the JDK 8 provider lookup sun.misc.Service, which Synapse 2.1's configuration finders
 * (MediatorFactoryFinder, MediatorSerializerFinder, StartupFinder, ConfigurationFactoryAndSerializerFinder) call and
 * later JDKs no longer hold. The build copies its class to target/jdk8-patch; the start and the tests run with
 * --patch-module jdk.unsupported=target/jdk8-patch, so the finders load it.
 */
package sun.misc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Service {

	private Service() {
	}

	/**
	 * Returns an instance of every provider of the given service named in a META-INF/services file that the
	 * context class loader sees, in the order found.
	 */
	public static <S> Iterator<S> providers(Class<S> service) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ClassLoader.getSystemClassLoader();
		}
		Set<String> names = new LinkedHashSet<String>();
		List<S> providers = new ArrayList<S>();
		try {
			Enumeration<URL> files = loader.getResources("META-INF/services/" + service.getName());
			while (files.hasMoreElements()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(files.nextElement().openStream(), "UTF-8"));
				try {
					for (String line; (line = in.readLine()) != null;) {
						int hash = line.indexOf('#');
						String name = (hash < 0 ? line : line.substring(0, hash)).trim();
						if (name.length() > 0 && names.add(name)) {
							providers.add(service.cast(Class.forName(name, true, loader).newInstance()));
						}
					}
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load the providers of " + service.getName(), e);
		}
		return providers.iterator();
	}
}
