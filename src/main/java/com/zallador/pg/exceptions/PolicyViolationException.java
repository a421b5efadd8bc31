package com.zallador.pg.exceptions;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedMessage;

/**
 * This class is used to throw exceptions when there is violation
 * in the policy checks.
 * 
 *  This exception is thrown when there is policy violation 
 *  while evaluating the policy. 
 * 
 * 
 * 
 */
public class PolicyViolationException extends PGException {

	private static final long serialVersionUID = 2L;

	/**
	 * One instance shared by all exceptions; used only to format getDescription.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyViolationException.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

	private String vsName;

	private String policyName;

	public PolicyViolationException(Class<?> source, String msg, Object... args) {
		super(source, msg, args);
	}

	public PolicyViolationException(Class<?> source, Throwable cause, String msg, Object... args) {
		super(source, cause, msg, args);
	}

	/**
	 * @param msg bundle-relative key
	 * @param cause must not be null
	 */
	public PolicyViolationException(String bundle, String msg, Throwable cause) {
		super(bundle, msg, cause);
	}

	/**
	 * As in PGException, (source, string, string) binds bundle and key, never key plus argument.
	 */
	public PolicyViolationException(Class<?> source, String bundle, String msg) {
		super(source, bundle, msg);
	}

	public PolicyViolationException(Class<?> source, String bundle, String msg, Throwable cause) {
		super(source, bundle, msg, cause);
	}

	public PolicyViolationException(Class<?> source, String bundle, String msg, Object... args) {
		super(source, bundle, msg, args);
	}

	/**
	 * @return the vsName
	 */
	public String getVsName() {
		return this.vsName;
	}

	/**
	 * @param inName the vsName to set
	 */
	public void setVsName(String inName) {
		this.vsName = inName;
	}

	/**
	 * @return the policyName
	 */
	public String getPolicyName() {
		return this.policyName;
	}

	/**
	 * @param inName the policyName to set
	 */
	public void setPolicyName(String inName) {
		this.policyName = inName;
	}

	public String getDescription(){
		String exceptMsg = this.getLocalizedMessage();
		// A null message becomes "" so the template still gets two values; policyName is passed as
		// is and may be null.
		if (exceptMsg == null) {
			exceptMsg = "";
		}
		// Order is policy name, then message text; the template's placeholders must follow it.
		Object [] params = new Object [] { getPolicyName(), exceptMsg };
		LocalizedMessage msg = LOG_RES.newMessage("0205.1000", params);
		return msg.getMessage();
	}

}

/**
 * End of PolicyViolationException.java
 */
