package com.zallador.pg.ctxvar;

import com.zallador.pg.exceptions.PGException;

/**
 * <font size="+2">
 * <b>API Exception</b></font>
 *
 * This exception is thrown if the service variable manager detects something wrong regarding the service variables.
 *
 *
 */
public class ContextVariableException extends PGException {

    private static final long serialVersionUID = 2;

    /**
     * Constructor taking the source bundle and a message string containing placeholders.
     *
     * @param source class providing the resource bundle
     * @param msg the message to add
     * @param args list of objects to replace placeholders in the message
     */
    public ContextVariableException(Class<?> source, String msg, Object... args) {
        // msg is a resource key, not literal text. ContextVariable, for instance, passes key
        // 0050.0323 with the rejected schema type and the variable name as args.
        super(source, msg, args);
    }

    /**
     * Constructor taking the class, a cause and a message string containing placeholders.
     *
     * @param source class providing the resource bundle
     * @param cause nested exception
     * @param msg the message to add
     * @param args list of objects to replace placeholders in the message
     */
    public ContextVariableException(Class<?> source, Throwable cause, String msg, Object... args) {
        // Same key-and-arguments contract as above, and it also keeps the cause for the exception
        // chain.
        super(source, cause, msg, args);
    }

    /**
     * Constructor taking the resource bundle, a message key to a resource bundle entry as well as a
     * cause for the exception.
     *
     * @param bundle the resource bundle providing the message entry
     * @param msgKey key value to access the text in the bundle.
     * @param cause nested exception
     */
    public ContextVariableException(final String bundle, final String msgKey, final Throwable cause) {
        super(bundle, msgKey, cause);
    }

}
