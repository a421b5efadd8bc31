/*
 * Receives traps instead of sending them. It reuses SnmpSender's target and session fields, but
 * binds its transport to the target's own address, registers itself as the command responder and
 * counts the PDUs that arrive. init sets up the USM user for user targets and retries listen when
 * the port is busy. processPdu prints each PDU, rejects any with fewer than three bindings, and
 * increments the count that getTrapCount reports.
 */
package com.zallador.pg.pgmen.events.snmp;

import java.io.IOException;
import java.net.BindException;
import java.util.Vector;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpReceiverMock extends SnmpSender implements CommandResponder
{
	protected int _trapCount = 0;

	@Override
	public void init()
	{
		try {
			// Unlike SnmpSender.init, this skips the logging setup and resetSender, and the
			// mapping listens on the target address.
			snmp = new Snmp( getTransportMapping() );
			MessageDispatcher dispatcher = snmp.getMessageDispatcher();
			MessageProcessingModel mpModel = dispatcher.getMessageProcessingModel(MessageProcessingModel.MPv3);

			//  must set up user information in the session USM for response to the trap to work
			// also set up our local engine id on session otherwise response Pdu cannot be sent
			if( snmpTarget instanceof SnmpUserTarget ) {
				SnmpUserTarget ut = (SnmpUserTarget)snmpTarget;
				snmp.getUSM().addUser(new OctetString( ut.getUserName() ),
					ut.getUsmUser() );
				
				MPv3 v3MpModel = (MPv3)mpModel;
				v3MpModel.setLocalEngineID( ut.getLocalEngineId().getValue() );
			}

			snmp.addCommandResponder(this);
			
			// The counter drops before each attempt, giving four attempts with 30000 ms (120000/4)
			// sleeps between them. Three failures each sleep, and the fourth failure leaves
			// retryCount at 0 and rethrows.
			int retryCount = 4;
			boolean okToProceed = false;
			
			do {
				try {
					--retryCount;
					getSnmpSession().listen();
					okToProceed = true;
				} catch( BindException be ) {
					if( retryCount <= 0 ) {
						throw be;
					}
					Thread.sleep( 120000/4 );
					System.err.println( "SnmpReceiverMock server socket bind exception, retrying socket listen." );
				}
			} while( !okToProceed );
			
		} catch (Exception e) {
			// Every exception, including the final BindException, is only logged, so init returns
			// normally even if listen never succeeded.
			logger.errorString(LOG_RES.getExceptionAsString(e));
		}
	}

	@Override
	public void close()
	{
		try {
			if( snmp != null ) {
				// Each transport mapping is closed explicitly, and then super.close sleeps any
				// configured delay and closes the session. The finally nulls snmp even if a close
				// throws.
				for( Object tm : snmp.getMessageDispatcher().getTransportMappings() ) {
					((TransportMapping)tm).close();
				}
				super.close();
			}
		} catch( Throwable t ) {
			t.printStackTrace();
		} finally {
			snmp = null;
		}
	}

	@Override
	protected TransportMapping getTransportMapping() throws IOException
	{
		TransportMapping o = null;
		// Returns null when the target is missing or its address is neither UDP nor TCP.
		Target target = getSnmpTarget().getTarget();
		if( target != null ) {
			if( target.getAddress() instanceof UdpAddress ) {
				o = new DefaultUdpTransportMapping( (UdpAddress)target.getAddress() );
			} else if( target.getAddress() instanceof TcpAddress ) {
				// Server mode lets the TCP mapping accept incoming connections rather than connect
				// out.
				o = new DefaultTcpTransportMapping( (TcpAddress)target.getAddress() );
				((DefaultTcpTransportMapping)o).setServerEnabled( true );
				((DefaultTcpTransportMapping)o).setAsyncMsgProcessingSupported( false );
			}
		}

		return o;
	}


	@Override
	@SuppressWarnings("unchecked")
	public synchronized void processPdu(CommandResponderEvent event)
	{
		PDU trapPDU = event.getPDU();
		System.err.println( "trapPDU[" + _trapCount + "]" + trapPDU );
		
		@SuppressWarnings("unused")
		Address addr = event.getPeerAddress();
		Vector<? extends VariableBinding> bindings = trapPDU.getVariableBindings();

		VariableBinding binding = null;
		Variable variable = null;
		String value = null;
		int sz = bindings.size();

		// A PDU with fewer than three bindings throws from the responder before the count is
		// incremented, so it is not counted.
		if( sz < 3 ) {
			throw new RuntimeException( "Missing data? " + sz + ", " + trapPDU );
		}

		// Each binding's variable is read and converted to a string, but the values are kept
		// nowhere.
		for ( int idx = 0; idx < sz; ++idx ) {
			binding = bindings.get( idx );
			binding.getOid();

			variable = binding.getVariable();
			value = variable.toString();
		}

		// The method already holds this lock, so this reentrant block adds nothing, and the
		// assignment leaves _trapCount one higher.
		synchronized( this ) {
			_trapCount = ++_trapCount;
		}
	}


	/**
	 * @return the _trapCount
	 */
	public synchronized int getTrapCount() {
		return _trapCount;
	}

	/**
	 * @param count the _trapCount to set
	 */
	public void setTrapCount( int count ) {
		_trapCount = count;
	}

}
