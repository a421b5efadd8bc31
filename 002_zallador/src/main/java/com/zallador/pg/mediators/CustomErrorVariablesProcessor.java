/*
 * Runs each registered CustomErrorVariable against one message context in insertion order. All of
 * them write into the shared "custom-error-variables" map, so a later variable with a repeated
 * name wins.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.provider.ILogger;

import java.util.ArrayList;

import org.apache.synapse.MessageContext;

public class CustomErrorVariablesProcessor {
    
    ArrayList<CustomErrorVariable> customErrorVariables = new ArrayList<>();
    
    public void addCustomVariable(CustomErrorVariable customErrorVariable) {
        customErrorVariables.add(customErrorVariable);
    }
    
    public void process(MessageContext synCtx, ILogger logger) {
        for (CustomErrorVariable var : customErrorVariables) {
            var.processAndSetVariable(synCtx, logger);
        }
    }
}
