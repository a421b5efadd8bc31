package com.zallador.pg.exceptions;

/**
 * Class specifically to handle downtime. 
 * 
 *  The above exception is thrown when there is a transient condition 
 *  ( such as communication failure).
 * 
 * 
 * 
 */
public class DowntimeException extends PGException {

	private static final long serialVersionUID = 2L;

	/**
	 * No constructor sets this, so it stays null until setVsName is called.
	 */
	private String vsName;

	/**
	 * Same constructors as PGException; the transient-failure meaning comes only from the type.
	 */
	public DowntimeException(Class<?> source, String msg, Object... args) {
		super(source, msg, args);
	}

	public DowntimeException(Class<?> source, Throwable cause, String msg, Object... args) {
		super(source, cause, msg, args);
	}

	/**
	 * @param msg bundle-relative key
	 * @param cause must not be null
	 */
	public DowntimeException(String bundle, String msg, Throwable cause) {
		super(bundle, msg, cause);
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

}

/**
 * End of DowntimeException.java
 */
