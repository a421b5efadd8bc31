package com.zallador.pg.security;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.security.OutboundPasswordStore;

import java.util.HashMap;

/**
 * Implementation of the Password Manager interface that leverages the passman in the Integration Server
 *
 */
public class ISPassMan implements IPasswordManager {
	
	WmJournalLogger log;
	/**
	 * Maps handle to plain-text password. Unsynchronized access, and entries stay until
	 * removePassword.
	 */
	HashMap<String, String> passManCache;

	public ISPassMan() {
		PGLoggingResources lr = new PGLoggingResources(ISPassMan.class, PGLoggingResources.LoggingFacility.CORE);
		log = lr.logger();
		passManCache = new HashMap<String, String>();
	}
	
	@Override
	public boolean storePassword(String inHandle, String inPw) throws Exception {
		// The cache is written only after the password manager call reports that the password was stored.
		boolean stored = this.getPassMan().storePassword(inHandle, new WmSecureString(inPw));
		if (stored)
			passManCache.put(inHandle, inPw);
		return stored;
	}

	public boolean storePassword(String inHandle, String inPw, String inCode) throws Exception {
		boolean stored = this.getPassMan().storePassword(inHandle, new WmSecureString(inPw), inCode);
		if (stored)
			passManCache.put(inHandle, inPw);
		return stored;
	}
	
	/*
	 * First checks the cache to find the password; If not found, then check the passman to retrieve the password
	 * 
	 * (non-Javadoc)
	 * @see com.zallador.pg.security.IPasswordManager#retrievePassword(java.lang.String)
	 */
	@Override
	public String retrievePassword(String inHandle) throws Exception {
		String passwd = "";
		passwd = passManCache.get(inHandle);
		// An empty cached value counts as a miss, so handles without a password query the password
		// manager on every call. If the password manager returns null, null is cached and
		// returned.
		if(passwd == null || "".equalsIgnoreCase(passwd)) {
			WmSecureString pwd = this.getPassMan().retrievePassword(inHandle);
			if(pwd != null)
				passwd = pwd.toString();
			passManCache.put(inHandle, passwd);
		}
		return passwd;
	}
	

	public String retrieveEncryptionCode(String inHandle) throws Exception {
		return this.getPassMan().retrieveEncryptionCode(inHandle);
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.security.IPasswordManager#removePassword(java.lang.String)
	 */
	@Override
	public boolean removePassword(String inHandle) throws Exception {
		//Remove the password from the cache
		passManCache.remove(inHandle);
		return this.getPassMan().removePassword(inHandle);
	}

	 public boolean handleInUse(String inHandle) {
		return this.getPassMan().handleInUse(inHandle);
	}


	/**
	 * @return PasswordManager
	 */
	protected PasswordManager getPassMan() {
		// Looked up on every call; this class keeps no reference to it.
		return OutboundPasswordStore.getSCPasswordManager();
	}
	
}
