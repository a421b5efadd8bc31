/*
 * Fault criterion that is met when the response's HTTP status code equals the configured code. For
 * example, "503" matches a status of 503.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;

public class ResponseCodeFaultCriteria extends FaultCriteria {

    String responseCode = "";

    public void setResponseCode(String responseCode) {

        this.responseCode = responseCode;
    }

    @Override
    public boolean isCriteriaSatisified(MessageContext synCtx, WmJournalLogger logger) {

        // Auto-unboxing requires the status property to be present. A null value throws
        // NullPointerException.
        int statusCode = (Integer) MessageContextUtils.getProperty(synCtx,
                HTTPConstants.MC_HTTP_STATUS_CODE);
        // responseCode must be set to a decimal string first. The default "" makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(responseCode) == statusCode;
    }

}
