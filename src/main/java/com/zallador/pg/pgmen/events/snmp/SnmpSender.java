package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.log.Log4jLogFactory;
import org.snmp4j.log.LogFactory;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Owns one snmp4j session for one target. snmp is null before init and after close, and sendTrap
 * needs it set.
 */
public class SnmpSender
{
	Snmp snmp;

	AbstractSnmpTarget snmpTarget;

	protected long _delayBetweenSends = 0;

	protected boolean _closeAfterSend = false;

	protected int _connectionTimeOut = 0;

	static final PGLoggingResources LOG_RES = new PGLoggingResources(SnmpSender.class,
			PGLoggingResources.LoggingFacility.MEN_ALERT);

	static final WmJournalLogger logger = LOG_RES.logger();

	/**
	 * Sets up the SNMP session and, for a user target, registers the USM user and local engine id.
	 *
	 * @throws Exception
	 *             if the transport mapping or the USM user setup fails.
	 */
	public void init() throws Exception
	{
		// Configure the SNMP stack to trace to the Log4j logging system
		Logger logger = LOG_RES.logger().getLog4jLogger().getLoggerRepository().getLogger("org.snmp4j");

		// LogFactory is process-wide, so this redirects snmp4j logging for the whole JVM. The
		// snmp4j level is DEBUG only when this class traces, otherwise INFO.
		Log4jLogFactory l4jLogFact = new Log4jLogFactory();
		LogFactory.setLogFactory( l4jLogFact );

		if( logger != null ) {
			logger.setAdditivity(true);
			if (LOG_RES.logger().isTraceEnabled()) {
				logger.setLevel(Level.DEBUG);
			} else {
				logger.setLevel(Level.INFO);
			}
			LogFactory.getLogger( "org.snmp4j" );
		}

		if( getSnmpTarget() != null ) {
			getSnmpTarget().resetSender();
		}

		// The target must be set here, because getTransportMapping dereferences it without the
		// check above. getTransportMapping returns null for an address that is neither UDP nor
		// TCP.
		snmp = new Snmp(getTransportMapping());

		MessageDispatcher dispatcher = snmp.getMessageDispatcher();
		MessageProcessingModel mpModel = dispatcher.getMessageProcessingModel(MessageProcessingModel.MPv3);

		// Only user targets get a USM user and a local engine id. The cast relies on the MPv3
		// model that a Snmp session registers by default.
		if( snmpTarget instanceof SnmpUserTarget ) {
			SnmpUserTarget ut = (SnmpUserTarget)snmpTarget;
			snmp.getUSM().addUser(new OctetString( ut.getUserName() ),
				ut.getUsmUser() );
			
			MPv3 v3MpModel = (MPv3)mpModel;
			v3MpModel.setLocalEngineID( ut.getLocalEngineId().getValue() );
		}
	}

	/**
	 * Close the socket this PDU producer may be holding open. Note that this will always close the socket.
	 *
	 * @throws IOException
	 */
	public void close() throws IOException
	{
		if( snmp != null ) {
			try {
				// Pauses once more before closing, matching the gap after each send. The finally
				// clears snmp even if close throws.
				if( _delayBetweenSends > 0L ) {
					try {
						Thread.sleep( _delayBetweenSends );
					} catch (InterruptedException e) {
						LOG_RES.logger().warn("0202.0001");
					}
				}
				snmp.close();
			} finally {
				snmp = null;
			}
		}
	}


	protected TransportMapping getTransportMapping() throws IOException {
		TransportMapping o = null;
		Target target = getSnmpTarget().getTarget();
		if( target != null ) {
			if( target.getAddress() instanceof UdpAddress ) {
				o = new DefaultUdpTransportMapping();
				DefaultUdpTransportMapping udpMapping = (DefaultUdpTransportMapping) o;
				// The same timeout value serves as the UDP socket timeout and the TCP connect
				// timeout.
				udpMapping.setSocketTimeout(_connectionTimeOut);
			} else if( target.getAddress() instanceof TcpAddress ) {
				o = new MediatorTcpTransportMapping( (TcpAddress)target.getAddress() );
				MediatorTcpTransportMapping tcpMapping = (MediatorTcpTransportMapping) o;
				// Client-only TCP, so no incoming connections are accepted.
				tcpMapping.setServerEnabled(false);
				tcpMapping.setConnectionTimeout(_connectionTimeOut);
			}
		}

		return o;
	}

	/**
	 * @param pdu
	 * @throws IOException
	 */
	@SuppressWarnings("rawtypes")
	public void sendTrap( PDU pdu ) throws IOException
	{
		if (LOG_RES.logger().isDebugEnabled() && snmpTarget.getTarget() != null) {
			// Log the trap details. The target is contained in the snmpTarget 
			debugPDU( snmpTarget.getTarget(), pdu );
		}
		
		// Locking the session serializes sends, so the delay spaces out consecutive traps. With a
		// null target nothing is sent, but the delay and close still apply.
		synchronized(snmp) {
			if( snmpTarget.getTarget() == null ) {
				LOG_RES.logger().warn("0202.0016");
			} else {
				snmp.send(pdu, snmpTarget.getTarget());
			}

			// Add a minor delay between trap sends
			if( _delayBetweenSends > 0L ) {
				try {
					Thread.sleep( _delayBetweenSends );
				} catch (InterruptedException e) {
					LOG_RES.logger().warn("0202.0001");
				}
			}

			// If the configuration calls for the connection to be closed after each send then close
			// the internal snmp object.
			if( isCloseAfterSend() ) {
				snmp.close();
			}
		}
	}

	/**
	 * @return the snmpTarget
	 */
	public AbstractSnmpTarget getSnmpTarget() {
		return snmpTarget;
	}

	/**
	 * @param snmpTarget the snmpTarget to set
	 */
	public void setSnmpTarget(AbstractSnmpTarget snmpTarget) {
		this.snmpTarget = snmpTarget;
	}

	/**
	 * @return the snmp
	 */
	public Snmp getSnmpSession() {
		return snmp;
	}


	/**
	 * Set the amount of lag between sending successive PDUs. The code sending the PDU is responsible for adding
	 * this inter-PDU delay. It sleeps the duration after sending a PDU and before closing the connection.
	 *
	 * @param msecs
	 */
	public void setDelayBetweenSends( long msecs )
	{
		// Zero or less disables both the per-send sleep and the pre-close sleep.
		_delayBetweenSends = msecs;
	}

	public long getDelayBetweenSends()
	{
		return _delayBetweenSends;
	}

	/**
	 * @return the _closeAfterSend
	 */
	public boolean isCloseAfterSend() {
		return _closeAfterSend;
	}

	/**
	 * @param inCloseAfterSend the _closeAfterSend to set
	 */
	public void setCloseAfterSend(boolean inCloseAfterSend) {
		_closeAfterSend = inCloseAfterSend;
	}

	/**
	 * @return the _connectionTimeOut
	 */
	public int getConnectionTimeOut() {
		return _connectionTimeOut;
	}

	/**
	 * @param timeout the _connectionTimeOut to set
	 */
	public void setConnectionTimeOut( int timeout ) {
		_connectionTimeOut = timeout;
	}

	void debugPDU(Target target, PDU pdu) {
		@SuppressWarnings("rawtypes")
		Vector		bindings = pdu.getVariableBindings();
		// A PDU with no binding vector logs a count of 0.
		int			bindingSize = (bindings == null) ? 0 : bindings.size();
        LOG_RES.logger().debug("0202.0014",
                            new Object[] { Integer.valueOf(target.getMaxSizeRequestPDU()), target.getAddress() });
        LOG_RES.logger().debug("0202.0013",
                            new Object[] { Integer.valueOf(pdu.getBERPayloadLength()), Integer.valueOf(pdu.getErrorStatus()),
                            pdu.getRequestID(), Integer.valueOf(bindingSize) });

		VariableBinding binding = null;

		String varValue = null;

    	for ( int idx = 0; idx < bindingSize; ++idx ) {
    		binding = (VariableBinding) bindings.get(idx);
    		varValue = binding.getVariable().toString();
            LOG_RES.logger().trace("0202.0020", new Object[] { binding.getOid(), varValue });
    	}
	}

}
