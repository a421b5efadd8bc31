/*
 * Decides whether a response header matches an expected value, as a fault criterion in the
 * response-processing stage. The setters store a header expression and an expected-value
 * expression. isCriteriaSatisified resolves both through a Variables object built from the message
 * context reader. When the header variable gives nothing usable, it falls back to the raw response
 * headers. The two values are compared ignoring case, and any exception is logged and counts as
 * not satisfied.
 */
package com.zallador.pg.mediators;

import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.Map;

import org.apache.synapse.MessageContext;

public class BaseHeaderFaultCriteria extends FaultCriteria implements IBaseMessageContextReaderWriter {

    String headerName = "";
    String headerValue = "";


    public void setName(String name) {
        this.headerName = name;
    }

    public void setValue(String value) {
        this.headerValue = value;
    }

    @Override
    public String getPolicyStageKey() {
        return "responseProcessing";
    }

    @Override
    public boolean isCriteriaSatisified(MessageContext synCtx, WmJournalLogger logger) {
        LOG_RES.logger().debugString(() -> "HTTP Header Error Condition criteria started");

        MessageContextReader mcReader = getMessageContextReader(synCtx);
        // get the header
        try {
            Variables variable = VariableFactory.getVariable(mcReader, null, synCtx);
            MessageContext context = variable.getMessageContext(this.headerName);
            // With no context for the header expression there is nothing to inspect, so the
            // criterion fails.
            if (context == null) {
                return false;
            }

            String value = variable.getValue(this.headerName);
            // If there is no value , get it from http header .
            if (value == null || value.trim().length() == 0 || value.equalsIgnoreCase(this.headerName)) {
                Map<String, String> headers = RuntimeHttpUtils.getResponseHeaders(context);
                if (headers == null || headers.isEmpty()) {
                    return false;
                }
                value = RuntimeHttpUtils.getHeaderValue(headers, this.headerName, null);
            }

            LOG_RES.logger().debugString(() -> "HTTP Header Error Condition criteria finished");
            // The expected side is also resolved as a variable; if it is null, or the header value
            // is null, the match is false.
            String actualValue = variable.getValue(this.headerValue);
            return actualValue != null && actualValue.equalsIgnoreCase(value);
        } catch (Exception e) {
            LOG_RES.logger().error("0105.9999", e);
        }
        return false;

    }
}
