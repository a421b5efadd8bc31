/*
 * Names the kinds of value an SNMP variable can carry.
 */
package com.zallador.pg.pgmen.events.snmp;

public enum VariableTypes {
	OctetString, Null, Oid, Long, Integer
}
