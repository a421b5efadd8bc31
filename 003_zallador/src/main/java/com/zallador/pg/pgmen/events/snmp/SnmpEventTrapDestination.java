package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.metrics.ComponentMetrics;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.EnumMap;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;

/**
 * SNMP event sender. Custom class for handling "SNMP Trap" messages.
 */
public class SnmpEventTrapDestination extends EventSender {

    public static final String PGMEN_EID = "1783";
    /**
     * 1.3.6.1.4.1 is the SNMP private enterprises arc; appending PGMEN_EID with a dot gives
     * 1.3.6.1.4.1.1783.
     */
    public static final String PRIVATE_ENTERPRISE_ROOT_OID = "1.3.6.1.4.1";
    public static final String PDU_BUILD_BEAN_NAME = "pduBuilder";

    // Fields
    // --------------------------------------------------------------------------------------------------------------
    
	protected PduBuilder pduBuilder = null;
	protected AbstractSnmpTarget snmpTarget = null;
	protected SnmpSender snmpSender = null;
	protected boolean closeAfterSend = false;
    protected boolean toCs = true;	// Sending messages to CentraSite
	protected PduType pduType = null;            

	/**
	 * Used when no target is set, so a missing target still yields a PDU type.
	 */
	private static final PduType DEFAULT_PDU_TYPE = PduType.v3;

	/**
	 * Constructs a new {@code SnmpEventTrapDestination}.
	 */
	public SnmpEventTrapDestination() {
        setDestinationConfigType(DestinationConfigType.SNMP); 
	}
        
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.pg.pgmen.events.EventSender#onDestroy()
	 */
	protected void onDestroy() throws Exception {
		if (snmpSender != null) {
			snmpSender.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.pg.pgmen.events.EventSender#onInit()
	 */
	protected void onInit() throws Exception {
		// nothing to initialize here; the sender is set up in onLazyInit()
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.pg.pgmen.events.EventSender#onLazyInit()
	 */
   public void onLazyInit() throws Exception {
	   // Taken from getSnmpTarget(), which may swap in a configured target, so the PDU type and
	   // the sender use the same target.
	   pduType = pduTypeFromTarget(getSnmpTarget());
       snmpSender = new SnmpSender();
       // Timeout and target must be set before init(), which builds the transport from them. Delay
       // and close flag are read only when sending or closing, so they may follow init().
       snmpSender.setConnectionTimeOut(getConnectionTimeout());
       snmpSender.setSnmpTarget(getSnmpTarget());
       snmpSender.init();
       snmpSender.setDelayBetweenSends(getSendDelay());
       snmpSender.setCloseAfterSend(getCloseAfterSend());
   }

   public PduType getPduType() {
	  // Computed once and cached; a later setSnmpTarget() does not change it.
	  if (pduType == null) {
		  pduType = pduTypeFromTarget(snmpTarget);
	  }
      return pduType;
   }

   private static PduType pduTypeFromTarget (AbstractSnmpTarget inTarget) {
	   return inTarget == null ? DEFAULT_PDU_TYPE : inTarget.getPduType();
   }
   
   /**
     * Set the type of the SNMP targetted for this publisher
     * 
     * @param inFlag
     */
    public void setToCs(boolean inFlag) {
    	this.toCs = inFlag;
    	
        // Keeps the destination config type in step with the flag.
        DestinationConfigType newType = this.toCs
                ? DestinationConfigType.CENTRASITE
                : DestinationConfigType.SNMP;
        setDestinationConfigType(newType);
    }
    
	public boolean isToCs() {
		return toCs;
	}
	
	public void setSnmpTarget(AbstractSnmpTarget target) {
		snmpTarget = target;
	}

	public AbstractSnmpTarget getSnmpTarget() {
	    // Use bootstrap to get the correct target based on the configuration value and the destination for the target
		// Look up snmpTarget based on the configuration value if the destination is not CS
	    if (!isToCs()) {
		    // For non-CentraSite destinations, "user" or "community" (any case) replaces the
		    // target with that bean; any other value keeps the injected target.
		    String targetType = (String)Utils.getConfigurationPropertyValue("snmpDestinationConfig", "snmpTargetType");
		    if ("user".equalsIgnoreCase(targetType))
			    snmpTarget = (AbstractSnmpTarget)BeanConfigUtil.getInstance().getBean("userTarget");
			else if ("community".equalsIgnoreCase(targetType))
		        snmpTarget = (AbstractSnmpTarget)BeanConfigUtil.getInstance().getBean("communityTarget");
	    }
		// The flag is pushed to the target on every call.
		snmpTarget.setToCs(isToCs()); 
		return snmpTarget;
	}
	
    public int getSendDelay() {
    	// Read on each call, in milliseconds; a missing or non-numeric value throws
    	// NumberFormatException.
    	String delay = (String) Utils.getConfigurationPropertyValue("extended", "pg.3pSnmpSender.sendDelay");
        return Integer.parseInt(delay);
    }
 
    public int getConnectionTimeout() {
    	// Read on each call; a missing or non-numeric value throws NumberFormatException.
    	String timeout = (String) Utils.getConfigurationPropertyValue("extended", "pg.snmp.customTarget.connTimeout");
    	return Integer.parseInt(timeout);
    }
    
	public boolean getCloseAfterSend() {
		return closeAfterSend;
	}

	public void setCloseAfterSend(boolean flag) {
		closeAfterSend = flag;
	}

	public void setPduBuilder(PduBuilder pduBuilder) {
		this.pduBuilder = pduBuilder;
	}
	
	public PduBuilder getPduBuilder() {
		return pduBuilder;
	}

	/**
	 * SNMP TRAP Event Sending Method. Failures are counted and logged, not
	 * propagated.
	 * 
	 * @param eventContent
	 *            the PduInformationWrapper holding the data
	 * @throws PgMenException
	 *             general exception
	 */
	protected void onSend(Serializable eventContent) throws PgMenException {
		try {

			// Null content is logged and dropped without counting an error.
			if (eventContent == null) {
				LOG_RES.logger().error(
						"0205.0018", new Object[] {});
				return;
			}

			EventSender.traceLogInvoke("onSend(SNMP): " + eventContent);
			// should never happen!
			if (!(eventContent instanceof PduInformationWrapper)) {
				LOG_RES.logger().error(
						"0205.0019", new Object[] { eventContent.getClass().getName() });
				// Thrown inside the try, so it is caught below and only counted and logged; it
				// never reaches the caller.
				throw new PgMenException(getBundleName(), "0205.0019", new Object[] {eventContent.getClass().getName() }, CLASS_LOADER);
			}

			PduInformationWrapper pduWrapper = (PduInformationWrapper) eventContent;
			PDU pdu = null;
			
		    if (getPduType() == PduType.v3) {
		    	pdu = makeV3(pduWrapper);
		    } else if (getPduType() == PduType.v1) {
		    	pdu = makeV1(pduWrapper);
		    }
		    
			snmpSender.sendTrap(pdu);
		} catch (Exception t) {
			// Every failure is counted and logged at debug, and onSend returns normally.
			ComponentMetrics.incrementErrorCount(ComponentMetrics.Component.SNMP_DESTINATION);
			EventSender.traceLogInvoke(
					"SNMP onSend: failed with " + t);

			LOG_RES.logger().debug("0205.0020", new Object[] {t.getMessage()}, t);
		}
	}

	private PDU makeV1(PduInformationWrapper inInfo) throws PgMenException {
		EnumMap<SnmpVariables, Serializable> vars = inInfo.getVarsMap();
		RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
		// The JVM uptime in milliseconds is passed as the trap time value.
		return pduBuilder.getTrapV1Pdu(inInfo.getAlertType(), mx.getUptime(), vars);
	}
	

	private ScopedPDU makeV3(PduInformationWrapper inInfo) throws PgMenException {
		EnumMap<SnmpVariables, Serializable> vars = inInfo.getVarsMap();
		RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
		return pduBuilder.getTrapV3Pdu(inInfo.getAlertType(), mx.getUptime(), vars);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.pg.pgmen.events.EventSender#send(java.io.Serializable,
	 * java.lang.String)
	 */
	public void send(Serializable eventContent, String eventType) throws PgMenException {
		// no op is needed as this sender does not have to do anything custom
	}
	

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.pg.pgmen.events.EventSender#isActive()
     */
	// This implementation of isActive handles both the CS destination
	// as well as the third party SnmpSender in one place
    @Override
    public boolean isActive() {
        // If we are publishing to the CentraSite then look at the appropriate script property first
    	if (toCs) {
    	   	// A String is parsed with Boolean.parseBoolean, so only "true" in any case counts. A
    	   	// Boolean is used as is; any other value falls through to the third-party setting.
    	   	Object configurationPropertyValue = Utils.getConfigurationPropertyValue("centraSiteDestinationSNMPConfig",
                "sendTRAPsToCentrasite");
		    if (configurationPropertyValue instanceof String) {
		    	String isActive = (String) configurationPropertyValue;
		    	return Boolean.parseBoolean(isActive);
		    } else if (configurationPropertyValue instanceof Boolean) {
		    	Boolean isActive = (Boolean) configurationPropertyValue;
		    	return isActive;
		    }
    	}
    	
        // Now handle isActive for third party SnmpSender
    	// use "snmpDestinationConfig", "sendTRAPs"
    	Object configurationPropertyValue = Utils.getConfigurationPropertyValue("snmpDestinationConfig", "sendTRAPs");
	    if (configurationPropertyValue instanceof String) {
	    	String isActive = (String) configurationPropertyValue;
	    	return Boolean.parseBoolean(isActive);
	    } else if (configurationPropertyValue instanceof Boolean) {
	    	Boolean isActive = (Boolean) configurationPropertyValue;
	    	return isActive;
	    }
	    // An absent value, or one that is neither String nor Boolean, means inactive.
	    return false;
    	
       }

}
