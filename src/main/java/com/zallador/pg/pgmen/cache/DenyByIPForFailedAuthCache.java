/*
 * Declares a per-IP-address counter store, updated with a count, the address and an interval time.
 */
package com.zallador.pg.pgmen.cache;

public interface DenyByIPForFailedAuthCache extends CacheOperations {
	public int getCountForIPAddress(String inIP);
	
	public void updateCountForIPAddress(int count, String inIP, int inIntervalTime);
	
	public void remove(String iP);
	
	public void removeAll();

}
