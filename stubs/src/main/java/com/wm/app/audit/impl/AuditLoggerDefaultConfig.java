// Stands in for the host server's com.wm.app.audit.impl.AuditLoggerDefaultConfig: the default configuration an audit
// logger is registered with.
package com.wm.app.audit.impl;

/**
 * Configuration of one audit logger: whether it is enabled, how it delivers (queue, synchronous or not,
 * guaranteed or not, retries and backoff) and its database and file destinations.
 */
public class AuditLoggerDefaultConfig {

	private final String loggerName;
	private volatile boolean enabled;
	private String queueName;
	private boolean destinationDatabase;
	private boolean asynchronous;
	private boolean guaranteed;
	private int retries;
	private long backoff;
	private String dbDestinationName;
	private String dbDestinationUri;
	private String fsDestinationName;
	private String fsDestinationUri;

	public AuditLoggerDefaultConfig(String loggerName) {
		this.loggerName = loggerName;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * True when the logger writes to its database destination, false when to its file destination.
	 */
	public boolean isDestinationDatabase() {
		return destinationDatabase;
	}

	public void setDestinationDatabase(boolean destinationDatabase) {
		this.destinationDatabase = destinationDatabase;
	}

	public void setAsynchronous(boolean asynchronous) {
		this.asynchronous = asynchronous;
	}

	public void setGuaranteed(boolean guaranteed) {
		this.guaranteed = guaranteed;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	/**
	 * @param backoff wait between retries, in milliseconds
	 */
	public void setBackoff(long backoff) {
		this.backoff = backoff;
	}

	public void setDBDestinationName(String name) {
		this.dbDestinationName = name;
	}

	public void setDBDestinationUri(String uri) {
		this.dbDestinationUri = uri;
	}

	public void setFSDestinationName(String name) {
		this.fsDestinationName = name;
	}

	public void setFSDestinationUri(String uri) {
		this.fsDestinationUri = uri;
	}

	@Override
	public String toString() {
		return loggerName + "[enabled=" + enabled + ", queue=" + queueName + ", "
				+ (destinationDatabase ? "database " + dbDestinationName + " " + dbDestinationUri
						: "files " + fsDestinationName + " " + fsDestinationUri)
				+ ", asynchronous=" + asynchronous + ", guaranteed=" + guaranteed + ", retries=" + retries
				+ ", backoff=" + backoff + "]";
	}
}
