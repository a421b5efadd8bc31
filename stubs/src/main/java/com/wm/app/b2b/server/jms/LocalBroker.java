// Stands in for the JMS provider the host server's connection aliases point at: an embedded ActiveMQ broker in the
// host's JVM, on loopback only.
package com.wm.app.b2b.server.jms;

import java.io.File;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Started by the host when the setting {@code host.jms.alias} names a connection alias: the broker {@code pg-host}
 * (not persistent) reached in the JVM as {@code vm://pg-host}, and also on {@code tcp://127.0.0.1:<host.jms.port>}
 * when that setting is given; the alias is registered in the JMS subsystem, connected to it.
 */
public final class LocalBroker {

	private static BrokerService broker;

	private LocalBroker() {
	}

	public static synchronized void start(File home) throws Exception {
		String alias = System.getProperty("host.jms.alias");
		if (alias == null || alias.isEmpty() || broker != null) {
			return;
		}
		broker = new BrokerService();
		broker.setBrokerName("pg-host");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.setDataDirectoryFile(new File(home, "activemq-data"));
		String port = System.getProperty("host.jms.port");
		if (port != null && !port.isEmpty()) {
			broker.addConnector("tcp://127.0.0.1:" + Integer.parseInt(port));
		}
		broker.start();
		broker.waitUntilStarted();
		JMSSubsystem.getInstance().getRuntimeConfiguration()
				.addConnectionAlias(new ConnectionAlias(alias, new ActiveMQConnectionFactory("vm://pg-host?create=false")));
	}

	public static synchronized void stop() throws Exception {
		if (broker != null) {
			broker.stop();
			broker.waitUntilStopped();
			broker = null;
		}
	}
}
