/*
 * A static factory for Variables instances. Every method returns a MashupResponseVariables; the
 * caller picks the method by the inputs it has: a MessageContextReader with transient properties,
 * the map passed as nsMap, or only the message context. The private constructor keeps the class
 * from being instantiated.
 */
package com.zallador.pg.common;

import com.zallador.pg.mediators.mashup.MashupResponseVariables;
import com.zallador.pg.mediators.utils.MessageContextReader;

import java.util.Map;

import org.apache.synapse.MessageContext;

public final class VariableFactory {

    private VariableFactory() {
    }

    /**
     * Provide Variables instance.
     * 
     * @param mcReader
     * @param transientProperties
     * @param messageContext
     * @return Variables
     * @throws Exception
     */
    public static Variables getVariable(MessageContextReader mcReader, Map<String, String> transientProperties, MessageContext messageContext) throws Exception {
        /*
         * Currently only returning Mashup Variables.
         */
        return new MashupResponseVariables(mcReader, transientProperties, messageContext);
    }

    /**
     * Unlike getVariable, the two createVariables overloads declare no checked exception.
     */
    public static Variables createVariables(Map<String, String> nsMap, MessageContext messageContext) {
        return new MashupResponseVariables(nsMap, messageContext);
    }

    public static Variables createVariables(MessageContext messageContext) {
        return new MashupResponseVariables(messageContext);
    }
}
