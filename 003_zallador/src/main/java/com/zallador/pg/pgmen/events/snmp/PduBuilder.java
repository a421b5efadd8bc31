/*
 * Assembles SNMP trap PDUs with SNMP4J from an alert type, an uptime in milliseconds and a map of
 * SnmpVariables values. getTrapV1Pdu builds a version 1 trap stamped with the local host address.
 * getTrapV3Pdu builds a scoped PDU whose context engine ID comes from the gateway target name set
 * by init, so init must run before v3 traps are built. Both share the uptime-to-TimeTicks
 * conversion, the alert OID step and the per-variable type conversion.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class PduBuilder
{

	/**
	 * The largest unsigned 32-bit value, the upper bound of an SNMP TimeTicks value.
	 */
	private final static long MAX_TIME_TICK = 4294967295L;
	public static final OID sysUpTimeOID = new OID("1.3.6.1.2.1.1.3.0");
	public static final OID snmpTrapOID  = new OID("1.3.6.1.6.3.1.1.4.1.0");
	private OctetString engineId = null;
	
    static final PGLoggingResources LOG_RES = new PGLoggingResources(PduBuilder.class, ILoggerProvider.LoggingFacility.MEN_ALERT);
    static final PGLogger logger = LOG_RES.logger();

    public void init()
    {
	   final String targetName = PolicyGateway.getInstance().getTargetName();
	   engineId = new OctetString(targetName == null ? "" : targetName);
    }
	
	public PDU getTrapV1Pdu(SnmpAlerts trap, long sysUpTimeMillis, 
									EnumMap<SnmpVariables, Serializable> variables)
	{
		PDUv1 pdu = new PDUv1();
		pdu.setType(-92);
				
		pdu.setAgentAddress(getAgentAddress());
		pdu.setTimestamp(getTimeTicks(sysUpTimeMillis));
		
		if (variables != null)
		{
			addTrapOid(trap, pdu);
			addTrapVariables(variables, pdu);
		}
		
		return pdu;
	}

	/**
	 * TimeTicks count hundredths of a second, so milliseconds are divided by 10 and capped: 123456
	 * ms gives 12345 ticks. A negative input is returned unchanged.
	 */
	private long getTimeTicks(long milliseconds)
	{
		long timeTicks = milliseconds;
		if (milliseconds >= 0)
		{
			timeTicks = milliseconds / 10;
			if (timeTicks > MAX_TIME_TICK) timeTicks = MAX_TIME_TICK;
		}
			
		return timeTicks;
	}

	private IpAddress getAgentAddress()
	{
		IpAddress addr;
		// If the local host cannot be resolved, the error is logged and a default IpAddress is
		// used, so trap building continues.
		try
		{
			addr = new IpAddress(InetAddress.getLocalHost());
		}
		catch (UnknownHostException e)
		{
			LOG_RES.logger().error("0202.0019");
			addr = new IpAddress();
		}
		
		return addr;
	}

	public ScopedPDU getTrapV3Pdu(SnmpAlerts trap, long sysUpTimeMillis, 
			   				 EnumMap<SnmpVariables, Serializable> variables)
	{
		ScopedPDU pdu = new ScopedPDU();
			pdu.setType(-89);
		
		pdu.setContextName(new OctetString(trap.getEventName()));
		pdu.setContextEngineID(engineId);
		
		// sysUpTime is bound first and the trap OID second, the order in which SNMPv2-style
		// notifications place them. With a null variable map, only the uptime binding is added.
		pdu.add(new VariableBinding(sysUpTimeOID, new TimeTicks(
				getTimeTicks(sysUpTimeMillis))));
		
		if (variables != null)
		{
			addTrapOid(trap, pdu);
			addTrapVariables(variables, pdu);
		}
		
		return pdu;
	}

	private void addTrapOid(SnmpAlerts trap, PDU pdu) throws PGException
	{
		String oid = trap.getOid();
		// For v3, the alert OID is sent as the snmpTrapOID value, plus a binding of the alert OID
		// to the event name. For v1, it becomes the enterprise OID, with generic trap 6 and the
		// alert id as the specific trap.
		if (pdu instanceof ScopedPDU)
		{
			ScopedPDU scopedPdu = (ScopedPDU)pdu;
			scopedPdu.add(new VariableBinding(snmpTrapOID, new OID(oid)));
			scopedPdu.add(new VariableBinding(new OID(oid), 
									new OctetString(trap.getEventName())));
		}
		else if (pdu instanceof PDUv1)
		{
			((PDUv1) pdu).setGenericTrap(6);
			((PDUv1) pdu).setSpecificTrap(trap.getId());
			((PDUv1) pdu).setEnterprise(new OID(oid));
		}
	}

	private void addTrapVariables(EnumMap<SnmpVariables, Serializable> variables, 
											PDU pdu)
	{
		Set<Map.Entry<SnmpVariables, Serializable>> entries = variables.entrySet();
		for (Map.Entry<SnmpVariables, Serializable> entry : entries)
		{
			SnmpVariables variable = entry.getKey();
			Object data = entry.getValue();
			
			Variable o = null;
			OID oid = new OID(variable.getOid());
			boolean badData = false;
			// Each value is converted by its variable's declared type. Null becomes Null, Integer
			// and Long types accept boxed values or parse their string form, and everything else
			// is sent as an OctetString. For example, "42" on an Integer variable gives
			// Integer32(42), while "4x" fails parsing.
			if (data == null)
			{
				o = new Null();
			}
			else if(variable.getDataType() == VariableTypes.Integer)
			{			
				if (data instanceof Integer)
					o = new Integer32((Integer) data);
				else
				{
					try
					{
						o = new Integer32(Integer.parseInt(String.valueOf(data)));
					}
					catch (NumberFormatException nfe)
					{
						badData = true;
					}				
				}
			}
			else if (variable.getDataType() == VariableTypes.OctetString)
			{
				o = new OctetString(String.valueOf(data));
			}
			else if (variable.getDataType() == VariableTypes.Long)
			{
				if (data instanceof Long)
					o = new UnsignedInteger32((Long) data);
				else
				{
					try
					{
						o = new UnsignedInteger32(Long.parseLong(String.valueOf(data)));
					}
					catch (NumberFormatException nfe)
					{
						badData = true;
					}				
				}
			}
			else
			{
				o = new OctetString(String.valueOf(data));
			}

			// A value that fails to parse is logged with its name, type and data, and its binding
			// is skipped; the remaining variables are still added.
			if (badData)
			{
		      LOG_RES.logger().error("0202.0002", 
		    		  				   new Object[]{variable.getPduName(), 
		    		  								   variable.getDataType(),
		    		  								   data});
			}
			else
			{
				pdu.add(new VariableBinding(oid, o));
			}
		}
	}
}
