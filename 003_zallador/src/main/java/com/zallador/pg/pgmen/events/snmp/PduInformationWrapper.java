package com.zallador.pg.pgmen.events.snmp;

import java.io.Serializable;
import java.util.EnumMap;

/**
 * Simple wrapper around a pre-populated SNMP variable map and its alert type.
 */
public class PduInformationWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private EnumMap<SnmpVariables, Serializable> varsMap;
    private SnmpAlerts alertType;


    /**
     * sets the vars map (stores a copy)
     */
    public void setVarsMap(EnumMap<SnmpVariables, Serializable> inVarsMap) {
        // Copies the entries into a new map, so later changes to the caller's map do not show
        // here. The values themselves are shared.
        this.varsMap = new EnumMap<SnmpVariables, Serializable>(SnmpVariables.class);
        this.varsMap.putAll(inVarsMap);
    }

    /**
     * gets the vars map
     */
    public EnumMap<SnmpVariables, Serializable> getVarsMap() {
        // Returns the held map itself, so changes made through it alter this wrapper.
        return this.varsMap;
    }

    /**
     * gets the alert type associated with these vars
     */
    public SnmpAlerts getAlertType() {
        return this.alertType;
    }

     /**
     * sets the alert type associated with these vars
     */
    public void setAlertType(SnmpAlerts inAlertType) {
        this.alertType = inAlertType;
    }


    /**
     * get a meaningful string representation of this class
     */
    @Override
    public String toString() {
        Object status = this.varsMap.get(SnmpVariables.REQUEST_STATUS);
        Object date = this.varsMap.get(SnmpVariables.TRANSACTION_DATE);
        // With no alert type, only "PduInformationWrapper: NULL" is produced, and status and date
        // are omitted.
        return "PduInformationWrapper: "
        		+ ((this.alertType == null) ? "NULL" : this.alertType.getEventName() + ", status: " + status
        		+ ", date: " + date);
    }
}
