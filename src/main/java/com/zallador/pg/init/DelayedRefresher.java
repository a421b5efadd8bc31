package com.zallador.pg.init;

/**
 * A generic interface for a thread to delay a re-reading of a collection.
 * 
 * 
 */
public interface DelayedRefresher {

	/** 
	 * Refresh the collection, delayed. Note that the method will return immediately
	 * and refresh asynchronously.
	 */
	public void refresh();
	
	/** 
	 * Default number of milliseconds to wait between making this call and actually 
	 * doing the refresh.
	 */
	public static final long DEFAULT_NAP_MILLIS = 1000;

	/** Local bean ID */
	public static final String BEAN_ID = "delayedRefresher";
}

/**
 * End of DelayedRefresher.java
 */
