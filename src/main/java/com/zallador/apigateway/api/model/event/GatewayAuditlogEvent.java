/*
 * Holds one audit log entry: who took which action on which object, its status, a payload and
 * where the request came from. All fields are strings with getters and setters and no logic; each
 * starts null and is set on its own.
 */
package com.zallador.apigateway.api.model.event;

import com.zallador.apigateway.api.model.Event;

/**
 * An audit log entry as sent to the gateway destination.
 */
public class GatewayAuditlogEvent extends Event {

	private String id;
	private String user;
	private String action;
	private String message;
	/**
	 * object and objectType are separate free strings; nothing here checks that they agree.
	 */
	private String object;
	private String objectType;
	private String status;
	/**
	 * A single String, so structured content must be turned into text by the caller before it is
	 * set.
	 */
	private String payload;
	/**
	 * clientIPAddress and sourceMachine are stored as given, with no address format checked.
	 */
	private String clientIPAddress;
	private String sourceMachine;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getClientIPAddress() {
		return clientIPAddress;
	}

	public void setClientIPAddress(String clientIPAddress) {
		this.clientIPAddress = clientIPAddress;
	}

	public String getSourceMachine() {
		return sourceMachine;
	}

	public void setSourceMachine(String sourceMachine) {
		this.sourceMachine = sourceMachine;
	}

	/**
	 * Under Java serialization this fixed value keeps stored entries readable across builds, as
	 * long as it stays 1.
	 */
	private static final long serialVersionUID = 1L;
}
