/*
 * Holds a client's name, provider, collection key and tenant ID, set through the constructors and
 * read through getters. Two instances are equal only when all four values match, with a null
 * string matching only another null.
 */
package com.zallador.pg.config;

import java.io.Serializable;

public class ClientDetails implements Serializable{
	private static final long serialVersionUID = 1L;
	protected String collectionKey = null;
	protected String name = null;
	protected String provider = null;
	protected int tenantID = 0;
	
	public ClientDetails(String name, String provider, String collectionKey){
		// Delegates with tenant ID 0, the same value the field defaults to.
		this(name, provider,collectionKey, 0);
	}
	public ClientDetails(String name, String provider, String collectionKey, int tenantID){
		this.name = name;
		this.provider = provider;
		this.collectionKey = collectionKey;
		this.tenantID = tenantID;
	}
	
	public String getCollectionKey() {
		return collectionKey;
	}
	public String getName() {
		return name;
	}
	public String getProvider() {
		return provider;
	}
	public int getTenantID() {
		return tenantID;
	}
	@Override
	public int hashCode() {
		int hash = 0;
		if (provider != null) {
			hash += provider.hashCode();
		}
		// Hashes only the provider, which equal objects always share, so the hash stays consistent
		// with equals. The remainder keeps the sign of the provider's hash, so 103 gives 3, -103
		// gives -3, and a null provider gives 0.
		return hash % 10;
	}
	@Override
	public boolean equals(Object obj_details) {
		boolean isEqual = false;
		if (obj_details instanceof ClientDetails) {
			ClientDetails details = (ClientDetails) obj_details;
			isEqual = (tenantID == details.getTenantID());
			if (isEqual) {
				isEqual = this.compareStrings(provider, details.getProvider());
			}
			if (isEqual) {
				isEqual = this.compareStrings(name, details.getName());
			}
			if (isEqual) {
				isEqual = this.compareStrings(collectionKey, details.getCollectionKey());
			}
		}
		return isEqual;
	}

	private boolean compareStrings(String s1, String s2) {
		boolean isEqual = false;
		if (s1 == null) {
			isEqual = (s2 == null ? true : false);
		} else {
			isEqual = s1.equals(s2);
		}
		return isEqual;
	}
}
