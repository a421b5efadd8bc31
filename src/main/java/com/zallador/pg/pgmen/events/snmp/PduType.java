package com.zallador.pg.pgmen.events.snmp;

/**
 * SNMP PDU types supported by the PG
 */
public enum PduType {
	/**
	 * name() and valueOf() use these lower-case names as written, so a rename changes their text.
	 */
	v1,
	v3
}
