/*
 * Exception type for context-variable errors: both constructors pass the source class, an optional
 * cause, a message and its format arguments straight to PGException.
 */
package com.zallador.pg.ctxvar;

import com.zallador.pg.exceptions.IContextVariableException;
import com.zallador.pg.exceptions.PGException;

/**
 * Exception of the Context Variables component.
 */
public class ContextVariableException extends PGException implements IContextVariableException {
	private static final long serialVersionUID = 2L;

	public ContextVariableException(Class<?> source, String msg, Object... args) {
		super(source, msg, args);
	}

	public ContextVariableException(Class<?> source, Throwable cause, String msg, Object... args) {
		super(source, cause, msg, args);
	}
}
