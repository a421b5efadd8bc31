/*
 * Unchecked exception that records the vsName and policy name of a violation and builds a
 * localized description from its own message. LOG_RES is looked up through ConfigProvider once,
 * when the class initializes, and is then shared by every instance and subclass.
 */
package com.zallador.pg.exceptions;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

public class BasePolicyViolationException extends RuntimeException implements IPolicyViolationException {

    private final static ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
                    BasePolicyViolationException.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    private static final long serialVersionUID = 1L;

    /**
     * Both names start null and are filled only through the setters, because no constructor takes
     * them.
     */
    private String vsName;
    private String policyName;

    public String getVsName() {
        return vsName;
    }

    public void setVsName(String vsName) {
        this.vsName = vsName;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public BasePolicyViolationException(String msg) {
        super(msg);
    }

    public BasePolicyViolationException(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * getLocalizedMessage falls back to getMessage, and a null result is turned into an empty
     * string so that resource 0205.1000 always gets exactly one argument. For example, the message
     * "quota exceeded" is passed as params[0].
     */
    public String getDescription() {
        String exceptMsg = getLocalizedMessage();
        if (exceptMsg == null) {
            exceptMsg = "";
        }
        Object[] params = {exceptMsg};
        return LOG_RES.getLocalizedMessage("0205.1000", params);
    }
}
