package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.events.EventSender;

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

/**
 * An instance of this class holds the configured attributes for a SNMP Target.
 */
public abstract class AbstractSnmpTarget {
    /**
     * Logging resources class
     */
    protected final static PGLoggingResources LOG_RES = new PGLoggingResources(AbstractSnmpTarget.class,
            PGLoggingResources.LoggingFacility.MEN_ALERT);

    // required target attributes
    /**
     * transport protocol, 'udp' or 'tcp'
     */
    String transportProtocol;

    /**
     * Trap receiver's IP address
     */
    String ipAddress;

    /**
     * Port for the destination
     */
    int port;

    /**
     * Whether the configured properties are base64 encoded.
     */
    boolean isBase64Encoded;

    /**
     * Time out for this request
     */
    long timeOut;

    /**
     * Number of retries
     */
    int retries;

    // other required attributes for SNMP
    /**
     * Max PDU size
     */
    int maxRequestSize = 65535;

    /**
     * Security model
     */
    SecurityModel securityModel;

    /**
     * Engine ID for the destination
     */
    OctetString engineId;

    /**
     * trap receiver's address
     */
    Address address;

    /**
     * Event destination address
     */
    Target target;

    /**
     * Event sender instance
     */
    EventSender eventSender = null;

    /**
     * Get the target instance.
     *
     * @return The constructed target instance.
     */
    public abstract Target getTarget();

    /**
     * Get the pdu type.
     *
     * @return Pdu type enum for this target.
     */
    public abstract PduType getPduType();

    /**
     * Return the transport protocol used by this trap, e.g., 'udp' or 'tcp'.
     *
     * @return The currently configured transport protocol.
     */
    public String getTransportProtocol() {
        return transportProtocol;
    }

    /**
     * <p>
     * Notification to self that the event sender is invalid; changes were made that need to be reinitialized.
     * </p>
     *
     */
    public void resetSender() {
        // Only the cached target and the sender's initialized flag are cleared; the configured
        // attributes stay as they are. A null event sender is allowed.
        target = null;
        if (eventSender != null) {
            eventSender.setSenderInitialized(false);
        }
    }

    /**
     * Set the transport protocol.
     *
     * @param transportProtocol
     */
    public void setTransportProtocol(String transportProtocol) {
        this.transportProtocol = transportProtocol;
    }

    /**
     * Get the IP address of the trap receiver.
     *
     * @return The currently configured IP address.
     */
    public String getIpAddress() {
        return this.ipAddress;
    }

    /**
     * Set the trap receiver's IP address, resolved through the event sender.
     *
     * @param ipAddress
     */
    public void setIpAddress(String ipAddress) {
        // The stored value is whatever EventSender.resolveServerAddress returns, so getIpAddress
        // may not echo the exact string passed in here.
        this.ipAddress = EventSender.resolveServerAddress(ipAddress);
    }

    /**
     * Return the port currently set for the trap receiver.
     *
     * @return The port number.
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Set up the port for sending trap destination.
     *
     * @param port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * set the max request size
     *
     * @param size
     */
    public void setMaxRequestSize(int size) {
        this.maxRequestSize = size;
    }

    /**
     * Return the max request size.
     *
     * @return The currently configured request size.
     */
    public int getMaxRequestSize() {
        return this.maxRequestSize;
    }

    /**
     * Decode base64 encoded string
     *
     * @param base64EncodedValue
     * @return the decoded string, or an empty string if the input is empty
     */
    public String decode(String base64EncodedValue) {
        String decodedString = "";
        if (!StringUtils.isEmpty(base64EncodedValue)) {
            // A null or empty input yields an empty string rather than an exception. The decoded
            // bytes become a string in the platform default charset.
            decodedString = new String(Base64.decode(base64EncodedValue));
        }
        return decodedString;
    }

    /**
     * Checks if the properties are base64 encoded.
     *
     * @return TRUE if they are encoded
     */
    public boolean isBase64Encoded() {
        return isBase64Encoded;
    }

    /**
     * Set the base 64 encoding flag.
     *
     * @param isBase64Encoded Set to true if the properties of this bean are base64 encoded.
     */
    public void setBase64Encoded(boolean isBase64Encoded) {
        this.isBase64Encoded = isBase64Encoded;
    }

    /**
     * Get the address of the trap receiver as a SNMP4J address object. This will have either an IPv4 IP address or an
     * IPv6 address, as well as the port and the transport protocol.
     *
     * @return The trap destination address.
     */
    public Address getAddress() {
        // The address is rebuilt from the current IP, port and protocol on every call. If the host
        // cannot be resolved, or the protocol is neither tcp nor udp, the address from an earlier
        // call is returned, or null if there was none.
        try {
            InetAddress inetAddr = InetAddress.getByName(getIpAddress());
            // The protocol match ignores case, so "TCP" and "Udp" are accepted.
            if (getTransportProtocol().equalsIgnoreCase("tcp")) {
                address = new TcpAddress(inetAddr, getPort());
            } else if (getTransportProtocol().equalsIgnoreCase("udp")) {
                address = new UdpAddress(inetAddr, getPort());
            }
        } catch (UnknownHostException e) {
            // A lookup failure is only logged, never thrown, so callers must cope with a stale or
            // null address.
            LOG_RES.logger().error("0202.0015", new Object[] { getIpAddress() });
        }
        return address;
    }

    /**
     * Get the number of milliseconds before a trap destination times out.
     *
     * @return The number of milliseconds to wait before issuing a timeout error.
     */
    public long getTimeOut() {
        return this.timeOut;
    }

    /**
     * Set the amount of time SNMP should wait before timing out on sending a trap to the trap receiver.
     *
     * @param timeOut The number of milliseconds to wait before timing out.
     */
    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * Get the number of retries SNMP should attempt after a trap has timed out.
     *
     * @return The number of retries that should be attempted after a timeout.
     */
    public int getRetries() {
        return this.retries;
    }

    /**
     * Set the number of retries SNMP should attempt after a trap has timed out.
     *
     * @param retries
     */
    public void setRetries(int retries) {
        this.retries = retries;
    }

}
