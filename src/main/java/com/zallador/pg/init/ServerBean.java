package com.zallador.pg.init;

/**
 * ZallaDor.PG
 * Class for basic system information.
 * 
 * 
 */
public interface ServerBean {
	
	/** Local bean name */
	public static final String BEAN_NAME = "serverBean";

	/**
	 * Determine whether the system is booting in safe mode.
	 * @return True if booting in safe mode.
	 */
	public boolean isSafeBoot();
	
	/**
	 * Whether this application is running, in the sense of being STARTED
	 * and not in the process of MANUALLY SHUTTING DOWN. 
	 * @return True if running.
	 */
	public boolean isRunning();
	
	/**
	 * Whether this instance is running as a mock.
	 * @return True if running as a mock.
	 */
	public boolean isMock();
}

/**
 * End of ServerBean.java
 */
