package com.zallador.pg.exceptions;

/**
 * This class represents the global policy exception.
 */
public class GlobalPolicyException extends EffectivePolicyException {
	/**
	 * A fixed serial version UID. Changing it stops instances serialized under this value from
	 * deserializing.
	 */
	private static final long serialVersionUID = 487165103116901718L;

	/**
	 * Creates an instance of a global policy exception.
	 *
	 * @param message the message
	 */
	public GlobalPolicyException(String message) {
		// These constructors take plain message text, not a message ID with arguments.
		super(message);
	}
	/**
	 * Creates an instance of a global policy exception.
	 *
	 * @param cause the cause
	 */
	public GlobalPolicyException(Throwable cause) {
		super(cause);
	}
	/**
	 * Creates an instance of a global policy exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public GlobalPolicyException(String message, Throwable cause) {
		super(message, cause);
	}
}
