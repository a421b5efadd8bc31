/*
 * Turns event content into an SNMP trap PDU and sends it through a SnmpSender built from this
 * object's settings. Setters for target, delay, timeout, close-after-send and PDU builder must be
 * called before onLazyInit, which copies them into a new SnmpSender and initialises it. onSend
 * checks that the content is a PduInformationWrapper, builds a v1 or v3 PDU from it with the JVM
 * uptime, and sends it. onDestroy closes the sender.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;

public class SnmpEventTrapDestination extends EventSender
{
	// Enterprise ID for use in OID.
	public static final String PGMEN_EID = "1783";
	
	/**
	 * Standard SNMP private enterprises arc.
	 */
	public static final String PRIVATE_ENTERPRISE_ROOT_OID = "1.3.6.1.4.1";

	public static final String PDU_BUILD_BEAN_NAME = "pduBuilder";

	protected PduBuilder _pduBuilder = null;

	protected AbstractSnmpTarget _snmpTarget = null;

	protected SnmpSender _snmpSender = null;

	// default for back to back transmits
	protected int _sendDelay = 0;

	/**
	 * Copied to SnmpSender, which uses it as the UDP socket timeout or the TCP connection timeout,
	 * depending on the target address.
	 */
	protected int _connectionTimeout = 0;

	// default value in which the connection is always maintained
	protected boolean _closeAfterSend = false;

	/**
	 * The constructor still sets the SNMP type, so the CENTRASITE type applies only after
	 * setToCs(true) is called.
	 */
	protected boolean _toCs = true;

	protected PduType _pduType = null;

	/**
	 * Used whenever no target is set.
	 */
	private static final PduType DEFAULT_PDU_TYPE = PduType.v3;

	public SnmpEventTrapDestination()
	{
		setDestinationConfigType(DestinationConfigType.SNMP);
	}

	/**
	 * The sender exists only once onLazyInit has run, hence the null check.
	 */
	@Override
	protected void onDestroy()  throws Exception {
		if (_snmpSender != null) {
			_snmpSender.close();
		}
	}

	@Override
	protected void onInit() throws Exception {
	}

	@Override
	public void onLazyInit() throws Exception {
		// The timeout and target are set before init because init builds the transport mapping
		// from both; the delay and close flag are read only at send or close time, so setting them
		// after init is fine.
		_pduType = pduTypeFromTarget(this.getSnmpTarget());
		_snmpSender = new SnmpSender();
		_snmpSender.setConnectionTimeOut(this.getConnectionTimeout());
		_snmpSender.setSnmpTarget(this.getSnmpTarget());
		_snmpSender.init();
		_snmpSender.setDelayBetweenSends(this.getSendDelay());
		_snmpSender.setCloseAfterSend(this.getCloseAfterSend());
	}

	/**
	 * Caches the result: if called before a target is set, v3 is cached and stays until onLazyInit
	 * recomputes it.
	 */
	public PduType getPduType()
	{
		if (_pduType == null) {
			_pduType = pduTypeFromTarget(_snmpTarget);
		}
		return _pduType;
	}

	private static PduType pduTypeFromTarget(AbstractSnmpTarget inTarget) {
		return (null == inTarget) ? DEFAULT_PDU_TYPE : inTarget.getPduType();
	}

	public void setToCs(boolean inFlag)
	{
		_toCs = inFlag;
		// The flag decides the config type, e.g. false gives SNMP and true gives CENTRASITE.
		DestinationConfigType newType = (_toCs) ? DestinationConfigType.CENTRASITE :
			DestinationConfigType.SNMP;
		setDestinationConfigType(newType);
	}

	public boolean isToCs()
	{
		return _toCs;
	}

	public void setSnmpTarget(AbstractSnmpTarget target)
	{
		_snmpTarget = target;
	}

	public AbstractSnmpTarget getSnmpTarget()
	{
		return _snmpTarget;
	}


	public void setSendDelay(int sendDelay)
	{
		_sendDelay = sendDelay;
	}

	public int getSendDelay()
	{
		return _sendDelay;
	}


	public void setConnectionTimeout(int timeout)
	{
		_connectionTimeout = timeout;
	}

	public int getConnectionTimeout()
	{
		return _connectionTimeout;
	}


	public boolean getCloseAfterSend()
	{
		return _closeAfterSend;
	}

	public void setCloseAfterSend(boolean flag)
	{
		_closeAfterSend = flag;
	}


	public void setPduBuilder(PduBuilder pduBuilder)
	{
		_pduBuilder = pduBuilder;
	}

	public PduBuilder getPduBuilder()
	{
		return _pduBuilder;
	}

	@Override
    protected void onSend(Serializable eventContent) throws PgMenException {
        // Do necessary SNMP send activities

		try {
			// These checks throw inside the try, so the outer catch rewraps them as 0205.0020 with
			// the original exception as cause.
			if (null == eventContent) {
				LOG_RES.logger().error("0205.0018", new Object[0]);
				throw new PgMenException(BUNDLE_NAME, "0205.0018", new Object[0], CLASS_LOADER);
			} else if (!(eventContent instanceof PduInformationWrapper)) {
				LOG_RES.logger().error("0205.0019", new Object[] {eventContent.getClass().getName()});
				throw new PgMenException(
						BUNDLE_NAME, "0205.0019", new Object[] {eventContent.getClass().getName()},
						CLASS_LOADER);
			}

			PduInformationWrapper pduWrapper = (PduInformationWrapper) eventContent;

			PDU pdu = null;
			// Only v3 and v1 build a PDU; the second getPduType call returns the cached value.
			if( getPduType() == PduType.v3 ) {
				pdu = makeV3( pduWrapper );
			} else if( getPduType() == PduType.v1 ) {
				pdu = makeV1( pduWrapper );
			}

			// Needs the _snmpSender created by onLazyInit.
			_snmpSender.sendTrap( pdu );
		} catch (Throwable t) {
			LOG_RES.logger().error("0205.0020", new Object[] { t.getMessage() }, t);
			throw new PgMenException(BUNDLE_NAME, "0205.0020", new Object[] { t.getMessage() }, t, CLASS_LOADER);
		}
    }

	/**
	 * JVM uptime in milliseconds is passed to the builder as the trap's time value, together with
	 * the alert type and variables.
	 */
	private PDU makeV1( PduInformationWrapper inInfo ) throws PgMenException {
		PDU pdu = null;

		Map<SnmpVariables,Object> vars = inInfo.getVarsMap();

		RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
		pdu = _pduBuilder.getTrapV1Pdu( inInfo.getAlertType(), mx.getUptime(), vars );
		
        return pdu;
	}

	/**
	 * Same as makeV1, but asks the builder for a v3 ScopedPDU.
	 */
	private ScopedPDU makeV3( PduInformationWrapper inInfo ) throws PgMenException {
		Map<SnmpVariables,Object> vars = inInfo.getVarsMap();

		RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
		ScopedPDU pdu = _pduBuilder.getTrapV3Pdu( inInfo.getAlertType(), mx.getUptime(), vars );
		
        return pdu;
	}

}
