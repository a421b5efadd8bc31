package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.util.ConfigUtil;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.engine.Handler;

/**
 * This will convert Axis2 fault during runtime to appropriate policy violation fault.
 */
public class PGServiceViolationHandler extends BasePgMenHandler {

    /**
     * Initialise
     */
    @Override
    public void init(HandlerDescription handlerdesc) {
        super.init(handlerdesc);
        // Fetched once; the override below never refreshes it, so a null bean means faults pass
        // through unchanged.
        pViolationDetector = (PolicyViolationDetector) ConfigUtil.getInstance().getBean("policyviolationDetector");

    }

    /**
     * Replaces the failure reason in the message context with the policy violation exception, if any,
     * and continues the flow.
     */
    public Handler.InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
        populatePolicyViolationException(msgContext);
        // Always continues the flow, whether or not the failure reason was replaced.
        return Handler.InvocationResponse.CONTINUE;
    }

    @Override
    protected void populatePolicyViolationException(MessageContext msgContext) {
        // Unlike the base class, this replaces the failure reason in the message context itself
        // and does not touch the service invoke event.
        Exception faultReason = msgContext.getFailureReason();
        if (faultReason != null && pViolationDetector != null) {
            PolicyViolationException pve = pViolationDetector.getPolicyViolationException(msgContext, faultReason);
            if (pve != null) {
                msgContext.setFailureReason(pve);
            }
        }
    }

    /**
     * Overrides the base class implementation: populates the policy violation exception and traces
     * the failure reason left in the message context.
     */
    @Override
    public void flowComplete(MessageContext msgContext) {

        // Runs without the module engagement check and without calling the base class
        // flowComplete.
        populatePolicyViolationException(msgContext);
        // Guarded so that the display name is only resolved when tracing is enabled.
        if (LOG_RES.logger().isTraceEnabled()) {
            LOG_RES.logger().trace(
                               "0201.0045",  //$NON-NLS-1$
                               new Object[] { getServiceDisplayName(msgContext), msgContext.getFailureReason() });
        }

    }

}
