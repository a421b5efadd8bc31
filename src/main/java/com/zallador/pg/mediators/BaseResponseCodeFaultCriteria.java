/*
 * Decides whether a response status code equals a configured code, as a fault criterion in the
 * response-processing stage. In plain mode the configured string is parsed as an integer and
 * compared with the code on the current context. In custom-variable mode the string is resolved
 * through Variables to a message context, and the integer after the first '=' is compared with
 * that context's code. Lookup, cast or parse failures in custom mode are logged and yield false.
 * In plain mode a non-numeric code or a cast failure propagates to the caller.
 */
package com.zallador.pg.mediators;

import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.mediators.utils.MessageContextReader;

import org.apache.synapse.MessageContext;

@SuppressWarnings("rawtypes")
public class BaseResponseCodeFaultCriteria extends FaultCriteria
        implements IBaseMessageContextReaderWriter {

    String responseCode = "";
    /**
     * Selects which of the two ways the configured response code is read.
     */
    boolean responseCodeCustomVariable = false;


    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public boolean isResponseCodeCustomVariable() {
        return responseCodeCustomVariable;
    }

    public void setResponseCodeCustomVariable(boolean responseCodeCustomVariable) {
        this.responseCodeCustomVariable = responseCodeCustomVariable;
    }

    @Override
    public boolean isCriteriaSatisified(MessageContext synCtx, WmJournalLogger logger) {
        LOG_RES.logger().debugString(() -> "HTTP Response code Error Condition criteria started");

        int statusCode;
        int evaluatedResponseCode;
        if (isResponseCodeCustomVariable()) {
            MessageContextReader mcReader = getMessageContextReader(synCtx);
            try {
                Variables variable = VariableFactory.getVariable(mcReader, null, synCtx);
                MessageContext messageContext = variable.getMessageContext(responseCode);
                if (messageContext == null) {
                    LOG_RES.logger()
                            .debugString(() -> " Message context not found for key - " + responseCode);
                    return false;
                }
                // The resolved context must be a GatewayMessageContext; a ClassCastException is
                // caught below and gives false.
                statusCode = ((GatewayMessageContext) messageContext).getResponseCode();
                // The second '='-separated segment is parsed, so "a=404" gives 404; a string with
                // no '=' throws, and the catch returns false.
                evaluatedResponseCode = Integer.parseInt(this.responseCode.split("=")[1]);

            } catch (Exception e) {
                LOG_RES.logger().error("0105.9999", e);
                return false;
            }

        } else {
            // Nothing here is caught, so a non-numeric configured code throws
            // NumberFormatException out of this method.
            statusCode = ((GatewayMessageContext) synCtx).getResponseCode();
            evaluatedResponseCode = Integer.parseInt(this.responseCode);
        }

        LOG_RES.logger().debugString(() -> "HTTP Response code Error Condition criteria finished");
        return evaluatedResponseCode == statusCode;
    }

    @Override
    public String getPolicyStageKey() {
        return "responseProcessing";
    }
}
