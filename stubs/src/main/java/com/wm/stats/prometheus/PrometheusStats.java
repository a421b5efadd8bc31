// Stands in for the host server's com.wm.stats.prometheus.PrometheusStats: one sample for the server's Prometheus metrics page.
package com.wm.stats.prometheus;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One metric sample: name, value, time stamp, help text, type and labels. {@link #toString()} gives its lines in
 * the Prometheus text format.
 */
public class PrometheusStats {

	private final String name;

	private final String value;

	private final String timeStamp;

	private final String help;

	private final String type;

	private final Map<String, String> labels = new LinkedHashMap<String, String>();

	public PrometheusStats(String name, String value, String timeStamp, String help, String type) {
		this.name = name;
		this.value = value;
		this.timeStamp = timeStamp;
		this.help = help;
		this.type = type;
	}

	public void addLabels(String key, String labelValue) {
		labels.put(key, labelValue);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public Map<String, String> getLabels() {
		return labels;
	}

	/**
	 * "# HELP", "# TYPE" and the sample line, e.g. {@code name{env="x"} 5 1700000000000}.
	 */
	public String toString() {
		StringBuilder text = new StringBuilder();
		text.append("# HELP ").append(name).append(' ').append(help).append('\n');
		text.append("# TYPE ").append(name).append(' ').append(type).append('\n');
		text.append(name);
		if (!labels.isEmpty()) {
			text.append('{');
			boolean first = true;
			for (Map.Entry<String, String> label : labels.entrySet()) {
				text.append(first ? "" : ",").append(label.getKey()).append("=\"")
						.append(String.valueOf(label.getValue()).replace("\\", "\\\\").replace("\"", "\\\"")
								.replace("\n", "\\n"))
						.append('"');
				first = false;
			}
			text.append('}');
		}
		text.append(' ').append(value);
		if (timeStamp != null && timeStamp.length() > 0) {
			text.append(' ').append(timeStamp);
		}
		return text.append('\n').toString();
	}
}
