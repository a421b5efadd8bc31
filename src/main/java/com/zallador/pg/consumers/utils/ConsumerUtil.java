/*
 * Static helpers for gateway consumers: unwrapping a Synapse message context, reading its service
 * name, and adding or removing a trusted certificate in a keystore file. The keystore helpers load
 * the file, change the entry in memory, then rewrite the whole file, logging failures and
 * returning false.
 */
package com.zallador.pg.consumers.utils;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;

import org.apache.axis2.context.MessageContext;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public final class ConsumerUtil {
	
	

	final static PGLoggingResources LOG_RES = new PGLoggingResources(ConsumerUtil.class, PGLoggingResources.LoggingFacility.CORE);
	static WmJournalLogger logger = LOG_RES.logger();


	/**
	 * Returns the wrapped Axis2 context only for Axis2MessageContext instances; null or any other
	 * implementation yields null.
	 */
	public static MessageContext getAxis2Context(
			org.apache.synapse.MessageContext synCtx) {
		MessageContext realAxis2MC = null;
		if (synCtx != null && synCtx instanceof Axis2MessageContext) {
			Axis2MessageContext axis2MC = (Axis2MessageContext) synCtx;
			realAxis2MC = axis2MC.getAxis2MessageContext();
		}
		return realAxis2MC;
	}

	/**
	 * Gets the service name from the Synapse message context
	 * 
	 * @param msgCtx
	 *            Synapse message context
	 * @return service name if available else an empty string
	 */
	public static String getServiceName(org.apache.synapse.MessageContext msgCtx) {
		String name = "";
		if (msgCtx != null) {
			name = MessageContextUtils.getServiceName(msgCtx);
			if (name == null)
				name = "";
		}
		return name;
	}
	
	/**
	 * Puts cert under aliasName and saves the file, returning true only after a successful save; a
	 * null cert or an empty file path does nothing and returns false.
	 */
	public static boolean addCertToKeyStore(String aliasName, Certificate cert, String keyStoreFile, String keyStorePwd, String keyStoreType) {
		
		boolean isAdded = false;

		if(cert != null && StringUtils.isNotEmpty(keyStoreFile)) {
			
			KeyStore ks = loadKeyStore(keyStoreFile, keyStorePwd, keyStoreType);
			
			if(ks != null) {
				try {
					// setCertificateEntry would throw KeyStoreException if the alias held a key
					// entry, so the old entry is deleted first.
					if(ks.containsAlias(aliasName))
						ks.deleteEntry(aliasName);
					ks.setCertificateEntry(aliasName, cert);
					// A write failure comes back as IllegalStateException, which the catch below
					// turns into a logged false result.
					storeKeyStore(ks, keyStoreFile,  keyStorePwd);
					isAdded = true;
					logger.info("0010.0026", new Object[]{aliasName, keyStoreFile});
				} catch (Exception e) {
					logger.error("0010.0186", new Object[]{aliasName, keyStoreFile, e.getMessage(), cert}, e);
				} 
			} else {
				logger.warn("0010.0025", new Object[]{keyStoreFile});
			}
		}
		return isAdded;
	}
	
	/**
	 * Returns true only when the alias existed and the rewritten file was saved; a missing alias
	 * leaves the file untouched.
	 */
	public static boolean removeCertFromKeyStore(String aliasName, String keyStoreFile, String keyStorePwd, String keyStoreType) {
		
		boolean isRemoved = false;
		
		if(StringUtils.isNotEmpty(aliasName) && StringUtils.isNotEmpty(keyStoreFile)) {
			
			KeyStore ks = loadKeyStore(keyStoreFile, keyStorePwd, keyStoreType);
			
			if(ks != null) {
				try {
					if(ks.containsAlias(aliasName)) {
						ks.deleteEntry(aliasName);
						storeKeyStore(ks, keyStoreFile,  keyStorePwd);
						isRemoved = true;
						logger.info("0010.0027", new Object[]{aliasName, keyStoreFile});
					}
					
				} catch (Exception e) {
					logger.error("0010.0187", new Object[]{aliasName, keyStoreFile, e.getMessage()}, e);
				} 
			} else {
				logger.warn("0010.0025", new Object[]{keyStoreFile});
			}
		}
		return isRemoved;
	}
	
	private static KeyStore loadKeyStore(String keyStoreFile, String keyStorePwd, String keyStoreType) {
		
		KeyStore ks = null;
		// An empty type falls back to the JVM default keystore type, and an empty password to a
		// zero-length char array.
		String ksType = StringUtils.isNotEmpty(keyStoreType)?keyStoreType:KeyStore.getDefaultType();
		char[] ksPwd = StringUtils.isNotEmpty(keyStorePwd)?keyStorePwd.toCharArray():new char[0];
		
		try {
			ks = KeyStore.getInstance(ksType);	
			File ksfile = new File(keyStoreFile);
			// A missing file is not an error: load(null, ...) starts an empty store, so adding a
			// certificate creates the file on save.
			if(ksfile.exists()) {
				FileInputStream fis = new FileInputStream(ksfile);
				try {
					ks.load(fis, ksPwd);
				} finally {
					fis.close();
				}
			} else {
				ks.load(null, ksPwd);
			}
		} catch (Exception e) {
			logger.error("0010.0188", new Object[]{keyStoreFile, e.getMessage()});
		}
		
		return ks;
	}
	
	private static void  storeKeyStore(KeyStore ks,String keyStoreFile, String keyStorePwd) {
		char[] ksPwd = StringUtils.isNotEmpty(keyStorePwd)?keyStorePwd.toCharArray():new char[0];
		try {
			// Opening the stream truncates the file before writing; every failure is rethrown as
			// IllegalStateException so callers can report it.
			FileOutputStream fos = new FileOutputStream(keyStoreFile);
			try {
				ks.store(fos, ksPwd);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			logger.error("0010.0189", new Object[]{keyStoreFile, e.getMessage()});
			throw new IllegalStateException(e);
		}
			
	}
	

}
