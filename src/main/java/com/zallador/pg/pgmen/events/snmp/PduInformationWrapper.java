/*
 * Carries an alert kind and its SNMP variable map as one serializable object, provided the map's
 * values serialize.
 */
package com.zallador.pg.pgmen.events.snmp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper class for holding the information about the SNMP alert and its related
 * payload. 
 */
public class PduInformationWrapper implements Serializable {
	private static final long serialVersionUID = 1L;
	private Map<SnmpVariables,Object> varsMap;
	private SnmpAlerts alertType;
	
	/**
	 * Stores a copy, so later changes to the caller's map do not show here. A null argument fails
	 * in putAll.
	 */
	public void setVarsMap(Map<SnmpVariables, Object> inVarsMap) {
		this.varsMap = new HashMap<SnmpVariables, Object>();
		this.varsMap.putAll(inVarsMap);
	}
	
	public Map<SnmpVariables,Object> getVarsMap() {
		return this.varsMap;
	}
	
	public SnmpAlerts getAlertType() {
		return alertType;
	}
	
	public void setAlertType(SnmpAlerts inAlertType) {
		this.alertType = inAlertType;
	}
	
}
