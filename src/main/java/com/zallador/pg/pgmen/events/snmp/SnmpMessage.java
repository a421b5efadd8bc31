package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.pgmen.policy.config.LogLevelType;

import java.io.Serializable;

/**
 * Class that describes the structure of the SNMP message for sending out to third parties
 *
 */
public class SnmpMessage implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String messageKey;
	/**
	 * Null until setSubstitutionParameters() is called; the array is stored by reference.
	 */
	private String [] params;
	private LogLevelType level;
	
	/**
	 * Parameters are not set here; they are added separately.
	 */
	public SnmpMessage(String inKey, LogLevelType inLevel){
		messageKey = inKey;
		level = inLevel;
	}
	
	public String getMessageKey(){
		return messageKey;
	}

	public String[] getSubstitutionParameters(){
		return params;
	}
	
	public void setSubstitutionParameters(String [] inParams){
		params = inParams;
	}
	
	public LogLevelType getLevel(){
		return level;
	}
}
