// Stands in for the host server's com.wm.app.b2b.server.jms.JMSSubsystem: the JMS subsystem of the server and its
// connection aliases.
package com.wm.app.b2b.server.jms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JMS subsystem: its runtime configuration holds the connection aliases by name.
 */
public class JMSSubsystem {

	private static final JMSSubsystem INSTANCE = new JMSSubsystem();

	private final RuntimeConfiguration runtimeConfiguration = new RuntimeConfiguration();

	public static JMSSubsystem getInstance() {
		return INSTANCE;
	}

	public RuntimeConfiguration getRuntimeConfiguration() {
		return runtimeConfiguration;
	}

	/**
	 * The connection aliases of the subsystem, by name.
	 */
	public static class RuntimeConfiguration {

		private final Map<String, ConnectionAlias> aliases = new ConcurrentHashMap<String, ConnectionAlias>();

		/**
		 * Registers alias under its name, replacing an earlier one, and connects it.
		 *
		 * @throws JMSSubsystemException when it cannot connect; it stays registered, not connected
		 */
		public void addConnectionAlias(ConnectionAlias alias) throws JMSSubsystemException {
			aliases.put(alias.getName(), alias);
			alias.connect();
		}

		/**
		 * The connection alias called name.
		 *
		 * @throws JMSSubsystemException when there is none
		 */
		public ConnectionAlias getConnectionAlias(String name) throws JMSSubsystemException {
			ConnectionAlias alias = name == null ? null : aliases.get(name);
			if (alias == null) {
				throw new JMSSubsystemException("There is no JMS connection alias " + name);
			}
			return alias;
		}

		/**
		 * Starts the delivery of incoming messages on the alias's connection.
		 *
		 * @throws JMSSubsystemException when the alias is not connected
		 */
		public void startConnectionAlias(ConnectionAlias alias) throws JMSSubsystemException {
			alias.start();
		}
	}
}
