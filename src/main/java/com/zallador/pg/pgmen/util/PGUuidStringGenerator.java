package com.zallador.pg.pgmen.util;

import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 *	Provides an implementation to generate a unique identifier 
 */
public class PGUuidStringGenerator {
	
	private static final String STR_EMPTY = "" ;
	private static final String STR_ID_SEPERATOR = "-" ;
	private static final long LIMIT = 9000000000L;
	private static final long CYCLE = 1000000000L;
	
	public PGUuidStringGenerator(){
		super();
	}
	
	/**
	 *	Generates a random ten digit numeric string
	 *	@return correlationID value 			
	 * 				
	 */		
	public String getCorrelationID(){
		// Math.random() is in [0, 1), so the value lies in 1000000000..9999999999 and always has
		// ten digits.
		long corrID = ((long)Math.floor(Math.random() * LIMIT) + CYCLE);
		return String.valueOf(corrID);		
	}
	
	/**
	 * 	Generating PGLogger friendly correlationID with an encoded thread id value to be used
	 *  to distinguish the source of the requesting node
	 * 
	 *  @param threadID is the threads uniqueID that generated this activity
	 *  @return correlationID value 			
	 * @see #getCorrelationID()
	 */		
	public String getPGCorrelationID(String threadID){
		// Produces e.g. "1234567890-T7" for thread ID "T7".
		return new String( getCorrelationID() + STR_ID_SEPERATOR + threadID);
	}

	/**
	 * A missing MedCorrelationID property yields an empty string, never null.
	 */
	public String getCorrelationIDFromMsgCntx(org.apache.axis2.context.MessageContext mc){
		Object corrIDObj = mc.getProperty("MedCorrelationID");
		return (corrIDObj != null) ? corrIDObj.toString() : STR_EMPTY ;
	}

	public String getCorrelationIDFromMsgCntx(org.apache.synapse.MessageContext mc){
		// For Axis2-backed contexts the property is read from the underlying Axis2 context.
		if ( mc instanceof Axis2MessageContext ){
			return getCorrelationIDFromMsgCntx(((Axis2MessageContext)mc).getAxis2MessageContext());
		} else {
			Object corrIDObj = mc.getProperty("MedCorrelationID");
			return (corrIDObj != null) ? corrIDObj.toString() : STR_EMPTY ;
		}
	}

}
