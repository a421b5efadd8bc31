/*
 * Holds the shared settings of an SNMP destination and reads most of them live from configuration,
 * choosing between two configuration groups by the toCs flag: when it is set, the alternate
 * destination group and its extended keys are used, otherwise "snmpDestinationConfig". Host, port,
 * transport, the active switch and the base64 switch are looked up anew on each call, so a
 * configuration change is seen without rebuilding the object. getAddress combines the resolved
 * host, port and transport into an SNMP4J address, and subclasses supply the concrete Target and
 * PDU type.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.lang.StringUtils;
import org.snmp4j.Target;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;

public abstract class AbstractSnmpTarget {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(AbstractSnmpTarget.class, ILoggerProvider.LoggingFacility.MEN_ALERT);

	boolean active;
	String transportProtocol;
	String ipAddress;
	int port;
	boolean isBase64Encoded;
	long timeOut;
	int retries;
	int maxRequestSize = 65535; // Max. size supported by UDP
	SecurityModel securityModel;
	OctetString engineId;
	Address address;
	Target target;
	EventSender eventSender = null;

	/**
	 * Selects the configuration group read by every configuration-backed getter below, so set it
	 * through setToCs before calling any of them.
	 */
	private boolean toCs;
	
	public abstract Target getTarget();

	public abstract PduType getPduType();

	public String getTransportProtocol() {
		if (isToCs()) {
			// Also stores the looked-up value in the transportProtocol field, which the next call
			// overwrites.
			transportProtocol = (String) Utils.getConfigurationPropertyValue("centraSiteDestinationSNMPConfig", "transport");
		} else {
			transportProtocol = (String) Utils.getConfigurationPropertyValue("snmpDestinationConfig", "transport");
		}
		return transportProtocol;
	}

	/**
	 * Drops the cached Target and, when a sender is attached, marks it as not initialized, so
	 * neither counts as ready any more.
	 */
	public void resetSender() {
		target = null;
		if (eventSender != null) {
			eventSender.setSenderInitialized(false);
		}
	}

	public String getIpAddress() {
		if (isToCs()) {
			return EventSender.resolveServerAddress((String) Utils.getConfigurationPropertyValue("centraSiteDestinationSNMPConfig", "hostName"));
		} else {
			return EventSender.resolveServerAddress((String) Utils.getConfigurationPropertyValue("snmpDestinationConfig", "hostName"));
		}
	}

	public int getPort() {
		if (isToCs()) {
			// The port is stored as a string; a missing or non-numeric value makes parseInt throw
			// NumberFormatException.
			return Integer.parseInt((String) Utils.getConfigurationPropertyValue("centraSiteDestinationSNMPConfig", "port"));
		} else {
			return Integer.parseInt((String) Utils.getConfigurationPropertyValue("snmpDestinationConfig", "port"));
		}
	}

	public String decode(String base64EncodedValue) {
		String decodedString = "";
		// Null or empty input returns "" without decoding; if the charset is rejected, the error
		// is logged and "" is returned as well.
		if (!StringUtils.isEmpty(base64EncodedValue)) {
			try {
				decodedString = new String(Base64.decode(base64EncodedValue), "utf8");
			} catch (UnsupportedEncodingException e) {
				LOG_RES.logger().error("0202.0015", new Object[] { e.getMessage() });
			}
		}
		return decodedString;
	}

	public boolean isBase64Encoded() {
		if (isToCs()) {
			return Boolean.valueOf((String) Utils.getConfigurationPropertyValue("extended", "pg.cs.snmpTarget.base64Encoded"));
		}
		
		// String.valueOf turns a missing value into "null", which parseBoolean reads as false;
		// only a case-insensitive "true" yields true.
		String isBaseEncoded = String.valueOf(Utils.getConfigurationPropertyValue("extended", "pg.snmp.communityTarget.base64Encoded"));
		
		return Boolean.parseBoolean(isBaseEncoded);
	}

	public Address getAddress() {
		try {
			// The host is resolved on every call. For example, a transport of "TCP" matches
			// case-insensitively and yields a TcpAddress on the configured port, while a value
			// that is neither tcp nor udp leaves the previously built address, or null, in place.
			// On an unknown host the error is logged and that same earlier value is returned.
			InetAddress inetAddr = InetAddress.getByName(getIpAddress());
			if ("tcp".equalsIgnoreCase(getTransportProtocol())) {
				address = new TcpAddress(inetAddr, getPort());
			} else if ("udp".equalsIgnoreCase(getTransportProtocol())) {
				address = new UdpAddress(inetAddr, getPort());
			}
		} catch (UnknownHostException e) {
			LOG_RES.logger().error("0202.0015", new Object[] { getIpAddress() });
		}

		return address;
	}

	public boolean isActive() {
		if (isToCs()) {
			Boolean isActive = (Boolean) Utils.getConfigurationPropertyValue("centraSiteDestinationSNMPConfig", "sendTRAPsToCentrasite");
			return isActive;
		} else {
			Boolean isActive = (Boolean) Utils.getConfigurationPropertyValue("snmpDestinationConfig", "sendTRAPs");
			return isActive;
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public boolean isToCs() {
		return toCs;
	}

	public void setToCs(boolean toCs) {
		this.toCs = toCs;
	}	
}
