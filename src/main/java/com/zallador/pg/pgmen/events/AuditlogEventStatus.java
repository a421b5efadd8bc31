/*
 * Gives the two outcomes an audit log event can record: success or failure.
 */
package com.zallador.pg.pgmen.events;

public enum AuditlogEventStatus {
	SUCCESS, FAILED
}
