/*
 * Localized exception for a policy violation. It holds a vsName and a policyName, both set after
 * construction. getDescription wraps the exception's own localized message inside message
 * 0205.1000, taken from a bundle shared by every instance.
 */
package com.zallador.pg.exceptions;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;

public class PolicyViolationException extends PGException implements IPolicyViolationException {
    public PolicyViolationException(Class<?> source, String msg, Object ... args) {
        super(source, msg, args);
    }

    public PolicyViolationException(Class<?> source, Throwable cause, String msg, Object ... args) {
        super(source, cause, msg, args);
    }
    
    public String getVsName() {
        return vsName;
    }
    
    public void setVsName(String inName) {
        vsName = inName;
    }

    public String getPolicyName() {
        return this.policyName;
    }
    
    public void setPolicyName(String inName) {
        policyName = inName;
    }
    
    /**
     * A null localized message is replaced, so message 0205.1000 always receives exactly one
     * non-null substitution.
     */
    public String getDescription() {
        String exceptMsg = this.getLocalizedMessage();
        if (exceptMsg == null) {
            exceptMsg = ""; //$NON-NLS-1$
        }
        Object[] params = { exceptMsg };
        LocalizedMessage msg = LOG_RES.newMessage("0205.1000", params);
        return msg.getMessage();
     }

    private static final long serialVersionUID = 2L;
    
    private String vsName;
    private String policyName;
    
    /**
     * This field is static and built once, bound to this class and the IAM logging facility;
     * RejectedRequestException inherits it.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyViolationException.class, ILoggerProvider.LoggingFacility.IAM); 
}
