/*
 * Describes why an enforcement check failed (a status code, the failing class, a message and its
 * arguments) and turns it into the mediator's policy-violation exception.
 */
package com.zallador.pg.mediators.enforce;

import com.zallador.pg.mediators.NamedAbstractMediator;

import org.apache.synapse.MessageContext;

public class FailureReason {

	/**
	 * 403 is used by setFailure when no code is given; 401 by the unauthorized, OAuth and API-key
	 * paths.
	 */
	public static final int DEFAULT_FAILURE_CODE = 403;
	public static final int UNAUTHORIZED_FAILURE = 401;

	private final int code;
	private final String message;
	private final Class<?> failedClass;
	private final Object[] messageArgs;

	public FailureReason(final int code, final Class<?> failedClass, final String message, final Object... messageArgs) {
		this.code = code;
		this.message = message;
		this.failedClass = failedClass;
		this.messageArgs = messageArgs;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Class<?> getFailedClass() {
		return failedClass;
	}

	/**
	 * Returns a copy so callers cannot change the stored arguments; the constructor keeps the
	 * caller's array itself.
	 */
	public Object[] getMessageArgs() {
		if (messageArgs == null) {
			return null;
		}
		return messageArgs.clone();
	}

	/**
	 * Stores the code under pg.enforce.statusCode before the mediator builds the exception; the
	 * exception is returned, not thrown, so the caller throws it.
	 */
	public RuntimeException constructException(final NamedAbstractMediator mediator, final MessageContext synCtx) {
		synCtx.setProperty("pg.enforce.statusCode", this.code);
		return mediator.getPolicyViolationException(synCtx,
				this.failedClass,
				this.message,
				this.messageArgs);
	}

	@Override
	public String toString() {
		return "Code: " + code + " FailedClass: " + failedClass.getSimpleName();
	}

}
