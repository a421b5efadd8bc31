/*
 * Builds a CORS mediator from the first parameter group of a policy action by reading values under
 * known template keys. Unknown keys are skipped, missing ones keep their defaults, and the sets
 * drop duplicate values.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.mediators.CORSMediator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.synapse.Mediator;

public class CORSMediatorFactory extends PolicyActionMediatorFactory
{
    public Mediator createMediator(PolicyAction action)
    {
        Set<String> allowedOrigins = new HashSet<String>();
        Set<String> allowHeaders = new HashSet<String>();
        Set<String> exposeHeaders = new HashSet<String>();
        Set<String> allowMethods = new HashSet<String>();
        // -1 stays when no maxAge is given, and allowCredentials stays false unless it is set.
        long maxAge = -1;
        boolean allowCredentials = false;
        
        // Only group 0 is read; an action with no groups fails here with
        // IndexOutOfBoundsException.
        List<PolicyActionParameter> parameters =  action.getParameters().get(0).getParameters();
        for (PolicyActionParameter parameter :parameters)
        {
            switch (parameter.getTemplateKey())
            {
            case "allowedOrigins":
                 allowedOrigins.addAll(parameter.getValues());
                 break;
            case "maxAge":
                 // Only the first value counts, and a non-numeric one throws
                 // NumberFormatException.
                 maxAge = Long.valueOf(parameter.getValues().get(0));
                 break;
            case "allowMethods":
                 allowMethods.addAll(parameter.getValues());
                 break;
            case "allowHeaders":
                 allowHeaders.addAll(parameter.getValues());
                 break;
            case "exposeHeaders":
                 exposeHeaders.addAll(parameter.getValues());
                 break;
            case "allowCredentials":
                 // Boolean.valueOf is true only for "true" in any case, so a value such as "yes"
                 // turns credentials off.
                 allowCredentials = Boolean.valueOf(parameter.getValues().get(0));
                 break;
            }
        }
        return new CORSMediator(allowedOrigins, allowMethods, allowHeaders, exposeHeaders, maxAge, allowCredentials);
    }
}
