package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * This creates and populates SNMP v1 and v3 PDU objects for Traps.
 * 
 */
public class PduBuilder {
    /**
     * Largest unsigned 32-bit value (4294967295); time ticks are capped here.
     */
    private static final long MAX_TIME_TICK = 0xFFFFFFFFL;
    /**
     * sysUpTime.0 and snmpTrapOID.0 from SNMPv2-MIB, used as the leading bindings of v3 traps.
     */
    public static final OID sysUpTimeOID   = new OID("1.3.6.1.2.1.1.3.0");
    public static final OID snmpTrapOID    = new OID("1.3.6.1.6.3.1.1.4.1.0");
	
	/**
	 * Stays null until init() runs, and getTrapV3Pdu uses it as the context engine ID, so call
	 * init() before building v3 traps.
	 */
	private OctetString engineId = null;
	
    //resources
    static final PGLoggingResources LOG_RES = new PGLoggingResources(PduBuilder.class, 
                                                 PGLoggingResources.LoggingFacility.MEN_ALERT);
    static final WmJournalLogger logger = LOG_RES.logger(); 
	
    /**
     * Call this once to cache the internal state of this builder.
     */
    public void init() {
    	String targetName = PolicyGateway.getInstance().getTargetName();
    	// A null target name gives an empty engine ID instead of failing.
    	engineId = new OctetString((targetName == null) ? "" : targetName);
    }
	
    /**
     * Creates an SNMPv1 Trap that represents the passed SNMP Trap and sysUpTime value.
     * @param trap             The intended trap
     * @param sysUpTimeMillis  The elapsed time of the running Integration Server. (sysUpTime in mS)
     * @return An SNMPv1 Trap PDU
     */
	public PDU getTrapV1Pdu(SnmpAlerts trap, long sysUpTimeMillis,
			Map<SnmpVariables, Object> variables) {
    	// The v1 trap carries the agent address and uptime in its header, not as a sysUpTime
    	// binding.
    	PDUv1 pdu = new PDUv1();
    	pdu.setType(PDU.V1TRAP);
        pdu.setAgentAddress(getAgentAddress());
        pdu.setTimestamp(getTimeTicks(sysUpTimeMillis));
        
        // With null variables, the enterprise OID and trap types are not set either; only the
        // header is filled.
        if (variables != null) {
        	addTrapOid(trap, pdu);
        	addTrapVariables(variables, pdu);
        }
    	return pdu;
	}

	/**
	 * Converts a period of milliseconds to SNMP "time ticks" represented as 32-bit unsigned integers.
	 * Since accuracy is not critical, the truncated result is used.
	 * The maximum value returned is 0xFFFFFFFF. Individual SNMP values have to be converted further still to 32-bit values.
	 * SysUpTime has 10 mS TimeTicks.
	 * @param milliseconds   A period of milliseconds
	 * @return An unsigned 32-bit long (MAX_TIME_TICK max)
	 */
	private long getTimeTicks(long milliseconds) {
		// Negative input is returned unchanged. Otherwise 12345 ms gives 1234 ticks, and anything
		// above 42949672950 ms (about 497 days) caps at MAX_TIME_TICK.
		long timeTicks = milliseconds;
		if (milliseconds >= 0) {
			timeTicks = milliseconds / 10;
			if (timeTicks > MAX_TIME_TICK) { // maximum of 32-bit number
				timeTicks = MAX_TIME_TICK;
			}
		}
		return timeTicks;
	}
	
    /**
     * Attempt to get the default IP address of the host system.
     * Return 0.0.0.0 if unsuccessful.
     * @return  An IpAddress of the primary interface on the host.
     */
    private IpAddress getAgentAddress() {
        IpAddress addr = null;
        try {
            // If the host cannot be resolved, the error is logged and the trap is still built.
            addr = new IpAddress(InetAddress.getLocalHost());
        }
        catch (UnknownHostException e) {
            LOG_RES.logger().error("0202.0019");
            addr = new IpAddress();
        }
        return addr;
    }
    
    /**
     * Creates an SNMPv3 Notification Trap that represents the passed SNMP Trap and sysUpTime value.
     * @param trap             The intended trap.
     * @param sysUpTimeMillis  The elapsed time of the running Integration Server (sysUpTime in mS).
     * @return An SNMPv3 Notification Trap PDU
     */
	public ScopedPDU getTrapV3Pdu(SnmpAlerts trap, long sysUpTimeMillis,
			Map<SnmpVariables, Object> variables) {
    	ScopedPDU pdu = new ScopedPDU();
    	pdu.setType(PDU.TRAP);
    	// The context name is the alert's event name.
    	pdu.setContextName(new OctetString(trap.getEventName()));
    	pdu.setContextEngineID(engineId);
    	// The sysUpTime binding always comes first, even when variables is null.
    	pdu.add(new VariableBinding(sysUpTimeOID, new TimeTicks(getTimeTicks(sysUpTimeMillis))));
        if (variables != null) {
        	addTrapOid(trap, pdu);
        	addTrapVariables(variables, pdu);
        }
		return pdu;
	}


	/**
	 * Adds a VariableBinding for the SNMP trap OID as well as one for the specific trap event OID that matches the argument.  
	 * For v1 PDUs it sets the genericTrapType, specificTrapType, and enterpriseOid for the enterprise.
	 * @param trap The defined alerts enumeration in the SNMP plugin
	 * @param pdu  The output PDU
	 */
	private void addTrapOid(SnmpAlerts trap, PDU pdu) throws PGException {
        // v3 gets a snmpTrapOID binding pointing at the alert OID, then a binding at that OID
        // holding the event name. v1 instead sets an enterprise-specific generic type with the
        // alert id as its specific type.
        if (pdu instanceof ScopedPDU) {
        	ScopedPDU scopedPdu = (ScopedPDU)pdu;		
        	scopedPdu.add(new VariableBinding(snmpTrapOID, new OID(trap.getOid())));
        	scopedPdu.add(new VariableBinding(new OID(trap.getOid()), new OctetString(trap
                			.getEventName())));
        } else if (pdu instanceof PDUv1) {
        	((PDUv1)pdu).setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
        	((PDUv1)pdu).setSpecificTrap(trap.getId());
        	((PDUv1)pdu).setEnterprise(new OID(trap.getOid()));
        }
	}


	/**
	 * Takes in the variables from the Trap formatter and creates a list of variable bindings.
	 * @param variables  A map of SnmpVariables to Object values.
	 * @param pdu        The output PDU (v1 or v3)
	 */
	private void addTrapVariables(Map<SnmpVariables, Object> variables, PDU pdu) {
    	// Bindings follow the map's iteration order, which for a HashMap is unspecified.
    	Set<Map.Entry<SnmpVariables, Object>> entries = variables.entrySet();
		for (Map.Entry<SnmpVariables, Object> entry : entries) {
			SnmpVariables variable = entry.getKey();
			Object data = entry.getValue();
			Object o = null;
			OID oid = new OID(variable.getOid());
			boolean badData = false;
			// A null value becomes a Null binding whatever the declared type.
			if (data == null) {
				o = new Null();
			} 
			else 
			if (variable.getDataType() == VariableTypes.Integer) {
				if (data instanceof Integer) {
	    			o = new Integer32(((Integer)data).intValue());
				}
				else {
					try {
						// Non-Integer values are parsed from their string form, e.g. "42" becomes
						// 42. "4.2" fails and the variable is dropped.
						o = new Integer32(Integer.parseInt(""+data));
					} catch (NumberFormatException nfe) {
						badData = true;
					}
				}
			} 
			else 
			if (variable.getDataType() == VariableTypes.OctetString) {
    			o = new OctetString(""+data);
			} 
			else 
			if (variable.getDataType() == VariableTypes.Long) {
				if (data instanceof Long) {
					o = new UnsignedInteger32(((Long)data).longValue());
				}
				else {
					try {
						o = new UnsignedInteger32(Long.parseLong(""+data));
					} catch (NumberFormatException nfe) {
						badData = true;
					}
				}
			}
			else {	
				// Any other declared type is sent as a string.
				o = new OctetString(""+data);
			}
			// A value that fails to parse is logged and left out, while the other bindings are
			// still added.
			if (badData) {
				LOG_RES.logger().error("0202.0002", 
						new Object[]{variable.getPduName(), variable.getDataType(), data});
			} else {
				pdu.add(new VariableBinding(oid, (Variable)o));
			}
		}
	}
}
