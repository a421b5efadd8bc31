package com.zallador.pg.utils;

import com.zallador.pg.logging.ILoggingContext;

import java.util.UUID;

import org.apache.axis2.context.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * Generates {@link UUID} string.
 *
 */
public class PGUuidStringGenerator {

    private static final String STR_EMPTY				= "";
    private static final String STR_ID_SEPERATOR		= ":";

    /**
     * Creates and returns new instance of {@link UUID}
     *
     * @return new instance of {@link UUID} as String
     */
    public static String generate(){
        // Random (version 4) UUID: 36 characters including hyphens.
        return UUID.randomUUID().toString();
    }

    /**
     * @return PG ID
     *
     */
    public static String getPGCorrelationID(String threadID) {

        // The format is "<uuid>:<threadID>", so thread "12" gives the UUID followed by ":12". A
        // null threadID gives the suffix ":null".
        return generate() + STR_ID_SEPERATOR + threadID;
    }

    /**
     * Return correlation id from message context.
     * @param mc - pass MessageContext
     *
     * @return PG ID
     *
     */
    public static String getCorrelationIDFromMsgCntx(MessageContext mc){
        Object corrIDObj = mc.getProperty("MedCorrelationID");

        // A missing property yields "", never null.
        return corrIDObj != null ? corrIDObj.toString():STR_EMPTY;
    }

    /**
     * Return correlation id from message context. This is for Synapse Axis message context.
     * @param mc - pass MessageContext
     *
     * @return PG ID
     *
     */
    public static String getCorrelationIDFromMsgCntx(org.apache.synapse.MessageContext mc) {
        // For an Axis2-backed Synapse context the id is read from the wrapped Axis2 context, not
        // from the Synapse properties.
        if(mc instanceof Axis2MessageContext) {
            return getCorrelationIDFromMsgCntx(((Axis2MessageContext) mc).getAxis2MessageContext());
        }

        Object corrIDObj = mc.getProperty("MedCorrelationID");
        return corrIDObj != null ? corrIDObj.toString():STR_EMPTY;
    }

    /**
     * Return correlation id from logging context.
     * @param context - pass logging context
     *
     * @return PG ID
     *
     */
    public static Object getCorrelationIDFromCntxWrapper(ILoggingContext context){

        // The declared type is Object, but the value is always a String; a null context yields "".
        if(context == null) {
            return STR_EMPTY;
        }

        Object corrIDObj = context.getProperty("MedCorrelationID");
        return corrIDObj != null ? corrIDObj.toString():STR_EMPTY;
    }
}
