package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.EventSender;

import java.io.IOException;
import java.util.Vector;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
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
 * A simple wrapper around the SNMP4J library.
 *
 * Provides functionality to send an SNMP Trap from one of our MEN
 * components to SNMP communities like eCenter or SW AG CentraSite.
 * 
 * instance usage pattern:
 *   - snmpSender.setConnectionTimeOut (int)
 *   - snmpSender.setSnmpTarget (AbstractSnmpTarget)
 *   - snmpSender.init();
 *   - snmpSender.setDelayBetweenSends (long)
 *   - snmpSender.setCloseAfterSend (boolean)
 *   repeat begin
 *   - snmpSender.sendTrap(PDU)
 *   repeat end
 *   - snmpSender.close();
 *
 * Note on how close() and setDelayBetweenSends() and related operate:
 * if DelayBetweenSends >0 then you wait, in the same thread, after
 * every send, for a duration of delayBetweenSends before continuing.
 * This a very slow way to send but it approaches synchronous behavior.
 * close() also waits delayBetweenSends before closing the SNMP session.
 *
 * If CloseAfterSend is true, the SNMP session is closed after every
 * send, which makes the instance disposable.
 */

public class SnmpSender {
    Snmp snmp;
    AbstractSnmpTarget snmpTarget;

    /**
     * Held under the session lock in sendTrap(), so it throttles every caller of this instance.
     */
    protected long delayBetweenSends = 0; // in msecs, 0 means no delay
    protected boolean closeAfterSend = false;  // close after each send and make instances disposable
    		
    /**
     * Used as the UDP socket timeout or the TCP connection timeout; must be set before init().
     */
    protected int connectionTimeOut = 0;

    static final PGLoggingResources LOG_RES =
        new PGLoggingResources(SnmpSender.class, ILoggerProvider.LoggingFacility.MEN_ALERT);
    static final PGLogger logger = LOG_RES.logger();

    public void init() throws IOException {
            // brings the SNMP library's logging under our fold                                                                                                                                  
            Logger lg = LogManager.getLogger("org.snmp4j");
            Log4jLogFactory l4jLogFact = new Log4jLogFactory();
            // The log factory is static, so this affects every SNMP4J session in the JVM.
            LogFactory.setLogFactory(l4jLogFact);

            if (lg != null) {
                // SNMP4J logs at DEBUG only when this class's logger has trace enabled, otherwise
                // at INFO.
                if (LOG_RES.logger().isTraceEnabled())
                    Configurator.setLevel(lg.getName(), Level.DEBUG);
                else
                    Configurator.setLevel(lg.getName(), Level.INFO);
            }

            if (getSnmpTarget() != null) {
                getSnmpTarget().resetSender();
            }

            // getTransportMapping() returns null when the target has no Target, or its address is
            // neither UDP nor TCP.
            snmp = new Snmp(getTransportMapping());

            MessageDispatcher dispatcher = snmp.getMessageDispatcher();
            MessageProcessingModel mpModel =
            		dispatcher.getMessageProcessingModel(MessageProcessingModel.MPv3);

            // Only USM user targets register a user and set the local engine ID; community targets
            // need neither.
            if (snmpTarget instanceof SnmpUserTarget) {
                SnmpUserTarget ut = (SnmpUserTarget)snmpTarget;
                snmp.getUSM().addUser(new OctetString(ut.getUserName()), ut.getUsmUser());
                // The cast requires the dispatcher to hold an MPv3 model.
                MPv3 v3MpModel = (MPv3) mpModel;
                v3MpModel.setLocalEngineID(ut.getLocalEngineId().getValue());
            }
    }

    public void close() throws IOException {
        if (snmp != null) {
            try {
                if (delayBetweenSends > 0) {
                    try {
                        Thread.sleep(delayBetweenSends);
                    }
                    catch (InterruptedException e) {
                        LOG_RES.logger().warn("0202.0001");
                    }
                }

                snmp.close();
            }
            finally {
                // In finally, so snmp is null even if close throws, and a second close() does
                // nothing.
                snmp = null;
            }
        }
    }

    protected TransportMapping getTransportMapping() throws IOException {
        TransportMapping transportMapping = null;
        // Requires a target to be set; init() reads it here.
        Target target = getSnmpTarget().getTarget();

        if (target != null) {
            if (target.getAddress() instanceof UdpAddress) {
                transportMapping = new DefaultUdpTransportMapping();
                ((DefaultUdpTransportMapping)transportMapping).setSocketTimeout(connectionTimeOut);
            }
            else if (target.getAddress() instanceof TcpAddress) {
                transportMapping = new MediatorTcpTransportMapping(
                    (TcpAddress)target.getAddress());
                ((MediatorTcpTransportMapping)transportMapping).setServerEnabled(false);
                ((MediatorTcpTransportMapping)transportMapping).setConnectionTimeout(connectionTimeOut);
            }
        }

        return transportMapping;
    }

    public void sendTrap(PDU pdu) throws IOException {
    	
        if (LOG_RES.logger().isDebugEnabled() && snmpTarget.getTarget() != null)
            debugPDU(snmpTarget.getTarget(), pdu);
        	
        // Locks on the session, so concurrent sends on one instance run one at a time, delay
        // included.
        synchronized(snmp) {
			// With no target the trap is dropped with a warning, but the delay and
			// close-after-send still apply.
			if (snmpTarget.getTarget() == null) {
				LOG_RES.logger().warn("0202.0016");
			} else {
			    EventSender.traceLogInvoke("SNMP send pdu to target: " + snmpTarget.getTarget() + ", centrasite: " + snmpTarget.isToCs());
				snmp.send(pdu, snmpTarget.getTarget());
			}

        	if (delayBetweenSends > 0) {
        		try { Thread.sleep(delayBetweenSends); }
          		catch (InterruptedException e) {
          			LOG_RES.logger().warn("0202.0001");
          		}
        	}
        	// The field still holds the closed session; per the class notes the instance is then
        	// disposable.
        	if (isCloseAfterSend()) {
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

    public Snmp getSnmpSession() {
        return snmp;
    }

    public void setDelayBetweenSends(long msecs) {
    	delayBetweenSends = msecs;
    }

    public long getDelayBetweenSends() {
    	return delayBetweenSends;
    }	
	
    public boolean isCloseAfterSend() {
    	return closeAfterSend;
    }	

    public void setCloseAfterSend(boolean flag) {
    	closeAfterSend = flag;
    }	

    public int getConnectionTimeOut() {
    	return connectionTimeOut;
    }

    public void setConnectionTimeOut(int timeout) {
    	connectionTimeOut = timeout;
    }	

    void debugPDU(Target target, PDU pdu) {

        Vector<?> bindings = pdu.getVariableBindings();
        // Null bindings are treated as an empty list.
        int bindingSize = (bindings == null) ? 0 : bindings.size();

        LOG_RES.logger().debug("0202.0014",
            new Object[]{target.getMaxSizeRequestPDU(), target.getAddress()});

    	LOG_RES.logger().debug("0202.0013",
            new Object[]{pdu.getBERPayloadLength(), pdu.getErrorStatus(),
                          pdu.getRequestID(), bindingSize});

        VariableBinding binding = null;
        String varValue = null;
        for (int idx = 0; idx < bindingSize; idx += 1) {
            binding = (VariableBinding)bindings.get(idx);
            varValue = binding.getVariable().toString();
            // Each binding value is logged only at trace level.
            LOG_RES.logger().trace("0202.0020",
                new Object[]{binding.getOid(), varValue});
        }
    }

}
