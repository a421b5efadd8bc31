package com.zallador.pg.pgmen.events.snmp;

import java.io.IOException;

import org.snmp4j.smi.TcpAddress;
import org.snmp4j.transport.DefaultTcpTransportMapping;

/**
 * TCP transport through which the SNMP sender sends traps to a TCP target. The sender uses it as a
 * client only (server disabled) and sets the connection timeout after which an idle connection is
 * closed.
 */
public class MediatorTcpTransportMapping extends DefaultTcpTransportMapping {

	public MediatorTcpTransportMapping(TcpAddress address) throws IOException {
		super(address);
	}
}
