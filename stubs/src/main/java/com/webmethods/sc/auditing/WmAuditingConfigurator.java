// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): reads the auditing configuration file.
package com.webmethods.sc.auditing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.webmethods.sc.auditing.api.WmAuditException;
import com.webmethods.sc.auditing.api.config.IWmAuditingConfig;
import com.webmethods.sc.auditing.api.config.IWmDestinationConfig;
import com.webmethods.sc.auditing.api.config.IWmLoggerConfig;
import com.webmethods.sc.auditing.api.config.IWmQueueConfig;

/**
 * Reads an auditing configuration file from the shared configuration directory (system property
 * {@code com.webmethods.sc.config.configRoot}, else the working directory). The file lists its
 * entries as elements with attributes:
 * <pre>
 * &lt;AuditConfig&gt;
 *   &lt;Destination name="..." type="DataSource|File"/&gt;
 *   &lt;Queue name="..." destination="..."/&gt;
 *   &lt;Logger name="..." destination="..." queue="..."/&gt;
 * &lt;/AuditConfig&gt;
 * </pre>
 */
public class WmAuditingConfigurator {

	public IWmAuditingConfig readAuditingConfig(String fileName) {
		File file = new File(fileName);
		if (!file.isAbsolute()) {
			file = new File(System.getProperty("com.webmethods.sc.config.configRoot", "."), fileName);
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = dbf.newDocumentBuilder().parse(file).getDocumentElement();
			Config cfg = new Config();
			cfg.loggers = entries(root, "Logger");
			cfg.queues = entries(root, "Queue");
			cfg.destinations = entries(root, "Destination");
			return cfg;
		} catch (Exception e) {
			throw new WmAuditException("Auditing configuration " + file + " cannot be read: " + e, e);
		}
	}

	private static Entry[] entries(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		List<Entry> list = new ArrayList<Entry>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			list.add(new Entry(e.getAttribute("name"), e.getAttribute("destination"), e.getAttribute("queue"),
					"DataSource".equalsIgnoreCase(e.getAttribute("type"))));
		}
		return list.toArray(new Entry[list.size()]);
	}

	/**
	 * The configuration as read.
	 */
	private static class Config implements IWmAuditingConfig {

		Entry[] loggers;
		Entry[] queues;
		Entry[] destinations;

		public IWmLoggerConfig[] getLoggers() {
			return loggers;
		}

		public IWmQueueConfig[] getQueues() {
			return queues;
		}

		public IWmDestinationConfig[] getDestinations() {
			return destinations;
		}
	}

	/**
	 * A logger, queue or destination entry.
	 */
	private static class Entry implements IWmLoggerConfig, IWmQueueConfig, IWmDestinationConfig {

		private final String name;
		private final String destination;
		private final String queue;
		private final boolean dataSource;

		Entry(String name, String destination, String queue, boolean dataSource) {
			this.name = name;
			this.destination = destination;
			this.queue = queue;
			this.dataSource = dataSource;
		}

		public String getName() {
			return name;
		}

		public String getDestination() {
			return destination;
		}

		public String getQueue() {
			return queue;
		}

		public boolean isDataSource() {
			return dataSource;
		}
	}
}
