/*
 * Holds a client's name, provider, collection key and tenant ID as a serializable value. Equality
 * covers all four fields, while the hash depends only on the provider.
 */
package com.zallador.pg.config;

import java.io.Serializable;

public class ClientDetails implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String collectionKey = null;
	protected String name = null;
	protected String provider = null;
	protected int tenantID = 0;
	
	public ClientDetails(String name, String provider, String collectionKey) {
		// The tenant ID defaults to 0 when the caller gives none.
		this(name, provider, collectionKey, 0);
	}
	
	public ClientDetails(String name, String provider, String collectionKey, int tenantID) {
		this.name = name;
		this.provider = provider;
		this.collectionKey = collectionKey;
		this.tenantID = tenantID;		
				
	} // end constructor
	
	public String getCollectionKey() {
		return collectionKey;
		
	} // end getCollectionKey()
	
	
	public String getName() {
		return name;
		
	} // end getName()
	
	
	public String getProvider() {
		return provider;
		
	} // end getProvider()
	
	
	public int getTenantID() {
		return tenantID;
		
	} // end getTenantID()	
	
		
	/**
	 * Equal objects always share a provider, so they also share this hash. Because % keeps the
	 * sign of a negative String hashCode, the result lies in the range -9 to 9.
	 */
	public int hashCode() {
		int hash = 0;		
		
		if(provider != null)
			hash += provider.hashCode();	
				
		// only the provider contributes, reduced modulo 10
		return (hash%10);
		
	} //end hashCode()

	
	/**
	 * Returns false for null or for any object that is not a ClientDetails. The instanceof check
	 * means a subclass instance can still compare equal.
	 */
	public boolean equals(Object objDetails) {
		boolean isEqual = false;
		
		if(objDetails instanceof ClientDetails) {
			ClientDetails details = (ClientDetails) objDetails;		
			
			// Fields are compared in the order tenant, provider, name, collection key, and each
			// later check is skipped once one of them has failed.
			isEqual = (this.tenantID == details.getTenantID());
			
			if(isEqual)
				isEqual = compareStrings(this.provider, details.getProvider());
			
			if(isEqual)
				isEqual = compareStrings(this.name, details.getName());
							
			if(isEqual)
				isEqual = compareStrings(this.collectionKey, details.getCollectionKey());
			
		} // end if
		
		return isEqual;
		
	} // end equals()
	
	
	/**
	 * Two nulls count as equal, and a null against a non-null string counts as unequal.
	 */
	private boolean compareStrings(String s1, String s2) {
		boolean isEqual = false;
		
		if(s1 == null)  
			isEqual = (s2 == null);
		else
			isEqual = s1.equals(s2); 
		
		return isEqual;	
		
	} // end compareStrings()
	
}
