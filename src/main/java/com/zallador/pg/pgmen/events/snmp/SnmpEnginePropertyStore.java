/*
 * Keeps one lazily created store of SNMP engine properties in resources/snmp-engine.properties
 * under synapse.home, or under the working directory if that property is unset. The constructor
 * loads the file, creating it empty when absent; the boot count changes only in memory until
 * save() writes it back, and delete() removes the file and empties the properties.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.logging.PGLoggingResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class SnmpEnginePropertyStore {
	protected final static PGLoggingResources LOG_RES = new PGLoggingResources( 
			SnmpEnginePropertyStore.class, 
			PGLoggingResources.LoggingFacility.MEN_ALERT);
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	
	private static final String BOOT_COUNT   = "BootCount";
	
	String _rootDir = System.getProperty("synapse.home", ".");
	Properties _snmpEngineProperties = null;
	String _snmpEnginePropertiesPath=null;
	private static SnmpEnginePropertyStore _me=null;
	
	private SnmpEnginePropertyStore() throws IOException {
		_snmpEngineProperties = new Properties();
		load();
	}
	
	private void load() throws IOException {
		_snmpEnginePropertiesPath = _rootDir+(_rootDir==null?"":"/")+"resources/snmp-engine.properties";

		File snmpEngineFile = new File(_snmpEnginePropertiesPath);
		boolean exists = snmpEngineFile.exists();
		// A missing file is created empty so later saves have a target; if creation fails a
		// warning is logged and the store starts with no properties.
		if (!exists)
			exists = snmpEngineFile.createNewFile();
		if (exists) {
			FileInputStream fis=null;
			try {
				fis = new FileInputStream(_snmpEnginePropertiesPath);
				_snmpEngineProperties.load(fis);
			} finally {
				try {
					if (fis!=null) fis.close();
				} catch (Throwable t) {
					LOG_RES.logger().debug("0202.0008", new Object[]{_snmpEnginePropertiesPath});
				}
			}
		} else {
			LOG_RES.logger().warn("0202.0006", new Object[]{_snmpEnginePropertiesPath});
		}
	}
	
	public void save() throws IOException 
	{
		FileOutputStream out=null;
		if (_snmpEngineProperties!=null) {
			try {
				out = new FileOutputStream(_snmpEnginePropertiesPath);
				String comments = LOG_RES.newMessage("0202.0009").getMessage();
				_snmpEngineProperties.store(out, comments);
			} finally {
				try {
					out.close();
				} catch (Throwable t) {
					LOG_RES.logger().debug("0202.0008", new Object[]{_snmpEnginePropertiesPath});
				}
			}
		}
	}
	
	public boolean delete() throws IOException 
	{
		boolean isDeleted = false;
		File engineFile = new File(_snmpEnginePropertiesPath);
		if (engineFile.exists()) {
			isDeleted = engineFile.delete();
			if (!isDeleted)
				LOG_RES.logger().warn("0202.0010", new Object[]{_snmpEnginePropertiesPath});
		} else
			isDeleted=true;
		// The in-memory properties are reset even if the file could not be deleted, so the boot
		// count reads 0 afterwards.
		_snmpEngineProperties = new Properties();
		return isDeleted;
	}
	
	/**
	 * Returns the boot count stored in the Snmp engine properties, or 0 if none is stored
	 */
	public int getBootCount() throws IOException 
	{
		// Values are stored as strings by incrementBootCount and by Properties.load; a non-numeric
		// value makes parseInt throw NumberFormatException.
		String bootCountStr = (String)_snmpEngineProperties.get(BOOT_COUNT);
		int bootCount = 0;
		if (bootCountStr!=null) 
			bootCount = Integer.parseInt(bootCountStr);
		return bootCount;
	}
	/**
	 * This method will increment the boot count in the Snmp engine properties and return the new count
	 */
	public int incrementBootCount() throws IOException 
	{
		// From a stored "4" this returns 5 and stores "5"; the change stays in memory until save()
		// is called.
		int newBootCount = getBootCount() + 1;
		_snmpEngineProperties.put(BOOT_COUNT, ""+newBootCount);
		return newBootCount;
	}
	
	/**
	 * Synchronized so concurrent first calls build and load only one instance; a load failure
	 * leaves _me null so a later call retries.
	 */
	public static synchronized SnmpEnginePropertyStore inst() throws IOException {
		if (_me==null)
			_me = new SnmpEnginePropertyStore();
		return _me;
	}
	private void shutdown() {
		_snmpEngineProperties.clear();
		_snmpEngineProperties=null;
		_me=null;
	}
	
	

}
