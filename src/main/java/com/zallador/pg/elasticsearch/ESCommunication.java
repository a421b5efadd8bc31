/*
 * Each field has a plain getter and setter with no checks, so values come back exactly as set;
 * none is transient, so every field is carried when the object is serialized.
 */
package com.zallador.pg.elasticsearch;

import java.io.Serializable;

/**
 * The settings of the Elasticsearch destination as they travel between cluster nodes: where the
 * server is, how to sign in (the password Base64-encoded) and which events are published. It is
 * kept in the cluster cache, hence serializable.
 */
public class ESCommunication implements Serializable {

	/**
	 * Copies serialized on other nodes are read against this value; changing it makes those copies
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String userName;
	private String password;
	private String hostName;
	/**
	 * An unset port, like an unset report interval, reads as 0 since both are int.
	 */
	private int port;
	/**
	 * Read and written through getProtocal and setProtocal, spelled the same way; any string is
	 * accepted.
	 */
	private String protocal;
	/**
	 * The flags are Boolean rather than boolean, so each is null until set, and unboxing a null
	 * one throws NullPointerException.
	 */
	private Boolean publishLifeCycleEvents;
	private Boolean publishPolicyViolationEvents;
	private Boolean publishErrorEvents;
	private Boolean perfDataEnabled;
	private int reportInterval;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the password, Base64-encoded
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Stored as given; no encoding happens here, so the caller must pass the Base64 form.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProtocal() {
		return protocal;
	}

	public void setProtocal(String protocal) {
		this.protocal = protocal;
	}

	public Boolean getPublishLifeCycleEvents() {
		return publishLifeCycleEvents;
	}

	public void setPublishLifeCycleEvents(Boolean publishLifeCycleEvents) {
		this.publishLifeCycleEvents = publishLifeCycleEvents;
	}

	public Boolean getPublishPolicyViolationEvents() {
		return publishPolicyViolationEvents;
	}

	public void setPublishPolicyViolationEvents(Boolean publishPolicyViolationEvents) {
		this.publishPolicyViolationEvents = publishPolicyViolationEvents;
	}

	public Boolean getPublishErrorEvents() {
		return publishErrorEvents;
	}

	public void setPublishErrorEvents(Boolean publishErrorEvents) {
		this.publishErrorEvents = publishErrorEvents;
	}

	public Boolean getPerfDataEnabled() {
		return perfDataEnabled;
	}

	public void setPerfDataEnabled(Boolean perfDataEnabled) {
		this.perfDataEnabled = perfDataEnabled;
	}

	public int getReportInterval() {
		return reportInterval;
	}

	public void setReportInterval(int reportInterval) {
		this.reportInterval = reportInterval;
	}
}
