/*
 * Chooses the outbound security policy for each message and stores it on the Axis2 context under
 * "rampartOutPolicy". During setup, addBindingPolicy and addOperationPolicy collect policies by
 * merging them into one binding policy and one policy per operation key. mediate only reads those:
 * it merges the binding policy with the policy registered for the current operation's SOAP action.
 * If neither policy exists, it logs an error and returns false.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.neethi.Policy;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class NativeServicePolicyGeneratorMediator extends AbstractMediator {

    final static PGLoggingResources LOG_RES = new PGLoggingResources(NativeServicePolicyGeneratorMediator.class,
            PGLoggingResources.LoggingFacility.MEDIATORS) ;

    static WmJournalLogger logger = LOG_RES.logger();

    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
    /**
     * Used only in log entries.
     */
    private String serviceName = "";

    Policy bindingPolicies;
    /**
     * Keys are whatever strings callers pass to addOperationPolicy; mediate looks policies up by
     * SOAP action, so an entry is used only when its key equals that action.
     */
    Map<String, Policy> operationPolicies = new HashMap<String, Policy>();

    public NativeServicePolicyGeneratorMediator() {
        super();
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        boolean processingSucceeded = true;

        org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext)synCtx).getAxis2MessageContext();

        // get the appropriate policies.
        Policy policyToBeApplied = bindingPolicies;
        // Example: with binding policy B and policy O registered for action "urn:get", a "urn:get"
        // call gets B.merge(O); without B it gets O alone, and another action gets B alone.
        Policy operationPolicy = operationPolicies.get(mc.getAxisOperation().getSoapAction());
        if (operationPolicy != null) {
            policyToBeApplied = bindingPolicies == null ? operationPolicy : bindingPolicies.merge(operationPolicy);
        }

        if (policyToBeApplied != null) {
            mc.setProperty("rampartOutPolicy", policyToBeApplied);
            logger.debug("0070.0189",
                    new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc), serviceName, WSSUtil.getPolicyAsString(policyToBeApplied) });
        } else {
            // Reached only when there is no binding policy and no policy for this action.
            logger.error("0070.0190", new Object[] {pgUgen.getCorrelationIDFromMsgCntx(mc), serviceName});
            processingSucceeded = false;
        }
        return processingSucceeded;
    }

    public void addBindingPolicy(Policy policy) {
        // The first binding policy is kept as is; each later one is merged into the result so far.
        if (bindingPolicies == null) {
            bindingPolicies = policy;
        } else {
            bindingPolicies = bindingPolicies.merge(policy);
        }
    }

    // for each operation, we could have multiple evaluations stages and hence may have multiple policies.
    // They are merged into a single one rather than kept as a list.
    public void addOperationPolicy(String operation, Policy policy) {
        // A repeated operation key merges the new policy into the stored one, e.g. two calls for
        // "urn:get" leave one merged policy under that key.
        Policy policyToAdd = policy;
        Policy operationPolicy = operationPolicies.get(operation);
        if (operationPolicy != null) {
            policyToAdd = operationPolicy.merge(policy);
        }
        operationPolicies.put(operation, policyToAdd);
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
