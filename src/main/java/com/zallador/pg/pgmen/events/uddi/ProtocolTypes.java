/*
 * The two URL schemes, written in lower case so that name() gives the scheme text directly.
 */
package com.zallador.pg.pgmen.events.uddi;

public enum ProtocolTypes {
	http, https
}
