/*
 * Holds one audit record as plain settable fields with no checks, so any field stays null until
 * set. Only the creation date starts filled, with the time the object was built. Its event type is
 * fixed and its mnemonic is "gatewayauditlog".
 */
package com.zallador.pg.pgmen.events;

import java.util.Date;

/**
 * An audit log entry: who did which action on which object, from where, with what outcome.
 * The object type picks the audit log category (see AuditlogEventEnabled) whose destinations
 * receive it.
 */
public class AuditlogEvent extends Event {

	private static final long serialVersionUID = 1L;

	private String user;
	private String action;
	private String message;
	private String object;
	private AuditlogObjectType objectType;
	private String status;
	private String payload;
	private String clientIPAddress;
	private String sourceMachine;
	/**
	 * Taken when the object is built, not when it is published, so a slow path leaves a gap
	 * between the two.
	 */
	private Date creationDate = new Date();

	@Override
	public EventType getEventType() {
		// The same for every instance whatever objectType holds, so every audit entry reaches the
		// same event type.
		return EventType.GatewayAuditLogEvent;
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

	public AuditlogObjectType getObjectType() {
		return objectType;
	}

	/**
	 * Null is accepted here and nothing in this class checks it.
	 */
	public void setObjectType(AuditlogObjectType objectType) {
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
	 * When the event was made, unless set otherwise.
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		// Replaces the build-time value and accepts null.
		this.creationDate = creationDate;
	}
}
