/*
 * Reacts to property-change notifications by working out which HTTP and HTTPS listener ports are
 * selected, writing them back into the same Properties object as comma-separated strings and
 * storing the matching listener keys in PortRegistry. update acts only when the notifier is an
 * IPropertiesManagerWithMessages, the argument is a Properties object and the server is running,
 * and it handles HTTP before HTTPS. Each protocol takes a port array first, then a single port
 * string, then the primary listener, and the chosen ports go through a numeric sort and a per-port
 * listener lookup before their keys are stored.
 */
package com.zallador.pg.ui;

import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.wss.PortRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;

/**
 * Defined as an observer, but mainly provides the available PortsInfo.
 * 
 * Updates the http/https port names and keys in the PG session.
 */
public class PortsUpdater implements Observer {

	public static final String SELECTED_HTTP_PORTS = "pg.http.ports";
	public static final String SELECTED_HTTPS_PORTS = "pg.https.ports";

	public static final WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();

	/**
	 * Assigned only by init, so getPortsInfo returns null until init has run.
	 */
	private PortsInfo portsInfo;
	
	public void init(){
		portsInfo = new PortsInfo();
	}
	
	/**
	 * @return the portsInfo
	 */
	public PortsInfo getPortsInfo() {
		return portsInfo;
	}

	@Override
	public void update(Observable o, Object arg) {
		// Other notifier or argument types are ignored silently; the Properties argument is
		// changed in place, so the notifier sees the selected ports once this returns.
		if (null != o && (o instanceof IPropertiesManagerWithMessages) && arg != null && (arg instanceof Properties)) {
			Properties properties = (Properties) arg;
			if (Server.isRunning()) {
				updateHttpPorts(properties);
				updateHttpsPorts(properties);
			}
		}
	}

	/**
	 * @param properties
	 */
	private void updateHttpsPorts(final Properties properties) {
		// An array under the list key wins over the single value; for example {"443","8443"} is
		// stored as "443,8443" and both ports are resolved to keys.
		final String[] httpsPorts = (String[]) properties.get("pg.https.portsList");
		String httpsPort = (String) properties.get("pg.https.ports");
		String pgHttpsPorts = "";
		if (httpsPorts != null) {
			pgHttpsPorts = new StrBuilder().appendWithSeparators(httpsPorts, ",").toString();
			updateHttpsPortRegistry(httpsPorts);
		} else {
			// Unlike the HTTP path, a missing single value leaves both the property and the HTTPS
			// registry untouched.
			if (httpsPort == null)
				return;
			// An empty value falls back to the primary listener, but only if it is HTTPS. The
			// registry then holds that listener's key, or is cleared if there is none.
			if (StringUtils.isEmpty(httpsPort)) {
				ServerListenerIf listener = ListenerAdmin.getPrimaryListener();
				if (listener != null && listener.getProtocol().equalsIgnoreCase("https")) {
					pgHttpsPorts = listener.getPort() + "";
				}
				updateHttpsPortRegistry(pgHttpsPorts);

			} else {
				pgHttpsPorts = httpsPort;
				updateHttpsPortRegistry(httpsPort);
			}
		}
		properties.put(SELECTED_HTTPS_PORTS, pgHttpsPorts);
	}

	/**
	 * @param properties
	 */
	private void updateHttpPorts(final Properties properties) {

		// If there is no array, no single value and no primary listener with protocol http,
		// nothing is written and the HTTP registry keeps its previous keys.
		final String[] httpPorts = (String[]) properties.get("pg.http.portsList");
		String httpPort = (String) properties.get("pg.http.ports");
		if (httpPorts != null) {
			String pgHttpPorts = new StrBuilder().appendWithSeparators(httpPorts, ",").toString();
			properties.put(SELECTED_HTTP_PORTS, pgHttpPorts);
			updateHttpPortRegistry(httpPorts);
		} else if (httpPort != null) {
			properties.put(SELECTED_HTTP_PORTS, httpPort);
			updateHttpPortRegistry(httpPort);
		} else {
			ServerListenerIf listener = ListenerAdmin.getPrimaryListener();
			if (listener != null && listener.getProtocol().equalsIgnoreCase("http")) {
				Integer port = listener.getPort();
				properties.put(SELECTED_HTTP_PORTS, port.toString());
				updateHttpPortRegistry(port.toString());
			}
		}
	}

	private void updateHttpPortRegistry(String... ports) {
		String[] keys = getKeys(ports, "HTTP");
		PortRegistry.setHttpPortKey(keys);
	}

	private void updateHttpsPortRegistry(String... ports) {
		String[] keys = getKeys(ports, "HTTPS");
		PortRegistry.setHttpsPortKey(keys);
	}

	/**
	 * Ports with no listener for the protocol are dropped, and the keys are sorted as strings at
	 * the end, so the stored order follows the keys, not the port order.
	 */
	private String[] getKeys(String[] ports, String protocol) {
		List<String> keys = new ArrayList<String>();
		if (ports != null) {
			String[] sortedPorts = sortInAscendingOrder(ports);
			for (String port : sortedPorts) {
				ServerListenerIf listener = PortsInfo.getListener(port, protocol);
				if (listener != null)
					keys.add(listener.getKey());
			}
		}
		Collections.sort(keys);
		return keys.toArray(new String[keys.size()]);
	}

	/**
	 * Empty, null or colon-containing entries keep their input order and go first; the rest are
	 * trimmed, parsed and sorted numerically, e.g. {"8443","host:5555"," 443"} gives
	 * {"host:5555","443","8443"}. A non-numeric entry without a colon throws
	 * NumberFormatException. Every entry lands in exactly one list, so the result has the input's
	 * length.
	 */
	private String[] sortInAscendingOrder(String[] ports) {
		List<Integer> unSortedPorts = new ArrayList<Integer>();
		List<String> sortedPorts = new ArrayList<String>();
		ArrayList<String> egPorts = new ArrayList<String>();
		for (String port : ports) {
			if (StringUtils.isNotEmpty(port) && !port.contains(":")) {
				unSortedPorts.add(Integer.parseInt(port.trim()));
			} else {
				egPorts.add(port);
			}
		}
		// Add these EG ports before Normal Ports
			for (String egPort : egPorts) {
				sortedPorts.add(egPort);
			}
		Collections.sort(unSortedPorts);
		for (Integer integer : unSortedPorts) {
			sortedPorts.add(integer.toString());
		}
		String[] sortedListenerPorts = new String[ports.length];
		sortedListenerPorts = sortedPorts.toArray(sortedListenerPorts);
		return sortedListenerPorts;
	}
}
