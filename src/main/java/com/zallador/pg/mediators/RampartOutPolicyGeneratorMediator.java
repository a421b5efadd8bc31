/*
 * Stores the Rampart policy held by a RampartPolicyGenerator on the Axis2 context under
 * "rampartPolicy". If the generator asks for it, the policy is generated again for each message
 * first. Any exception, including one from a generator that was never set, is logged with its
 * message and turns into a false result.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.neethi.Policy;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class RampartOutPolicyGeneratorMediator extends AbstractMediator {

    final static PGLoggingResources LOG_RES = new PGLoggingResources(RampartOutPolicyGeneratorMediator.class,
            PGLoggingResources.LoggingFacility.MEDIATORS) ;

    static WmJournalLogger logger = LOG_RES.logger();

    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
    private String serviceName = "";

    RampartPolicyGenerator rampartPolicyGenerator;

    public RampartOutPolicyGeneratorMediator() {
        super();
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        boolean processingSucceeded = true;
        // Declared outside the try block so that the catch block can pass it to the correlation ID
        // lookup.
        org.apache.axis2.context.MessageContext mc = null;

        try {
            mc = ((Axis2MessageContext)synCtx).getAxis2MessageContext();

            Policy policyToApply = null;

            // Otherwise the policy produced earlier by the generator is reused for this message.
            if (rampartPolicyGenerator.isShouldGeneratePolicyAtRuntime() ) {
                rampartPolicyGenerator.generatePolicy();
            }

            policyToApply = rampartPolicyGenerator.getRampartPolicy();
            // The key differs from "rampartOutPolicy", which NativeServicePolicyGeneratorMediator
            // sets, so the two mediators write separate properties.
            mc.setProperty("rampartPolicy", policyToApply);
            logger.debug("0070.0192",
                    new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc), serviceName, WSSUtil.getPolicyAsString(policyToApply) });

        } catch (Exception exception) {
            // Only the exception message is logged, not its stack trace.
            logger.error("0070.0191",
                    new Object[] {pgUgen.getCorrelationIDFromMsgCntx(mc), serviceName, exception.getMessage()});
            processingSucceeded = false;
        }

        return processingSucceeded;
    }

    public RampartPolicyGenerator getRampartPolicyGenerator() {
        return rampartPolicyGenerator;
    }

    public void setRampartPolicyGenerator(
            RampartPolicyGenerator rampartPolicyGenerator) {
        this.rampartPolicyGenerator = rampartPolicyGenerator;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
