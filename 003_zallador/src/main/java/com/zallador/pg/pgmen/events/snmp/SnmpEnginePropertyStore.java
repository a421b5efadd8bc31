package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The SnmpEnginePropertyStore is a SINGLETON class that stores the 
 * properties of Snmp: for example: EngineBootCount.
 * <br><br>The Properties are in the file: 
 * <br> <i>ROOT/resources/snmp-engine.properties</i>.
 * <br>
 *
 */
public class SnmpEnginePropertyStore {

    /**
     * The bundle name and methods allow the use of PGLoggingResources for logging
     */
    static protected final PGLoggingResources LOG_RES = 
    		new PGLoggingResources(SnmpEnginePropertyStore.class, 
    		  ILoggerProvider.LoggingFacility.MEN_ALERT);
    /**
     * Class loader of the logging resources, kept so it can be handed to code that needs one.
     */
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	// =================================================================
	// CONSTANTS
	// =================================================================

	private static final String BOOT_COUNT = "BootCount";

	// =================================================================
	// DATA
	// =================================================================

	String _rootDir = System.getProperty("synapse.home", ".");
	Properties _snmpEngineProperties = null;
	String _snmpEnginePropertiesPath = null;

	// =================================================================
	// STATICS
	// =================================================================

	private static SnmpEnginePropertyStore _me = null; // the instance of the
														// singleton

	// =================================================================
	// Constructors
	// =================================================================

	/**
	 * Construct me and populate the properties from the persistant store.
	 *
	 */
	private SnmpEnginePropertyStore() throws IOException {
		// The Properties object must exist before load(), because load() fills it in place.
		_snmpEngineProperties = new Properties();
		load();
	}

	protected String getBundleName() { return LOG_RES.bundleName(); }

	// =================================================================
	// PUBLIC METHODS
	// =================================================================

	/**
	 * Load from persistent store
	 */
	private void load() throws IOException {
		// With synapse.home unset, _rootDir is "." and the path is
		// "./resources/snmp-engine.properties".
		_snmpEnginePropertiesPath = _rootDir + (_rootDir == null ? "" : "/")
				+ "resources/snmp-engine.properties";

		// check if the file exists in the resources directory
		File snmpEngineFile = new File(_snmpEnginePropertiesPath);
		boolean exists = snmpEngineFile.exists();
		// A missing file is created empty, so the first load yields no keys and getBootCount()
		// returns 0.
		if (!exists) {
			// the file does not exist - so create it
			exists = snmpEngineFile.createNewFile();
		}

		// When false, nothing is loaded and only a warning is logged; the properties stay empty
		// rather than failing.
		if (exists) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(_snmpEnginePropertiesPath);
				_snmpEngineProperties.load(fis);
			} finally {
	            try {
	                // --------------------------------------------------------
	                // This method always closes the file handle.
	                // fis may be null if and only if an exception is thrown
	                //   trying to open the FileInputStream
	                // It is safe to allow this exception to propagate if it occurs.
	                if (fis != null) {
	                    // A failure to close is only logged at debug, so an exception from load()
	                    // above is not masked.
	                    fis.close();
	                }
	            } catch (Throwable t) {
	                // disregard
	                LOG_RES.logger().debug("0202.0008", new Object[]{_snmpEnginePropertiesPath});
	            }
			}
		} else {
			// Cannot create the file
			LOG_RES.logger().warn("0202.0006", new Object[]{_snmpEnginePropertiesPath});
		}
	}

	/**
	 * Save Properties to persistent store.
	 * 
	 */
	public void save() throws IOException {
		FileOutputStream out = null;
		if (_snmpEngineProperties != null) {
			try {
				out = new FileOutputStream(_snmpEnginePropertiesPath);
				String comments = LOG_RES.newMessage("0202.0009").getMessage();
				_snmpEngineProperties.store(out, comments);

			} finally {
	            try {
	                // --------------------------------------------------------
	                // This method always closes the file handle.
	                // out may be null if an exception is thrown 
	                //   trying to open the FileOutputStream.
	                // An exception thrown while closing would hide the original
	                //   exception, so any exception from close is only logged.
	                if (out != null) {
	                    out.close();
	                }
	            } catch (Throwable t) {
	                // disregard
	                LOG_RES.logger().debug("0202.0008", new Object[]{_snmpEnginePropertiesPath});  
	            }
			}
		}
	}

	/**
	 * Delete the persistent storage and clear the properties in memory.
	 * 
	 * @return true if the file is successfully deleted; false otherwise.
	 */
	public boolean delete() throws IOException {
		boolean isDeleted = false;

		// check if the file exists in the resources directory
		File engineFile = new File(_snmpEnginePropertiesPath);
		if (engineFile.exists()) {
			isDeleted = engineFile.delete();
			if (!isDeleted) {
				LOG_RES.logger().warn("0202.0010",
                   new Object[]{_snmpEnginePropertiesPath});
			}
		} else {
			// A file that is already gone counts as deleted, so repeated calls return true.
			isDeleted = true;
		}
		// remove the in memory properties
		_snmpEngineProperties = new Properties();
		// The in-memory set is cleared even when the file could not be deleted, so getBootCount()
		// returns 0 afterwards either way.
		return isDeleted;
	}

	/**
	 * Reads and returns the latest boot count from the engine properties store
	 * 
	 * @return the current boot count, 0 if none is stored
	 */
	public int getBootCount() throws IOException {
		// Values are stored as strings; a missing key gives 0, a non-numeric value makes parseInt
		// throw NumberFormatException.
		String bootCountStr = (String) _snmpEngineProperties.get(BOOT_COUNT);
		int bootCount = 0;
		if (bootCountStr != null) {
			bootCount = Integer.parseInt(bootCountStr);
		}
		return bootCount;
	}

	/**
	 * Increments the current boot count by one and returns the new value
	 * installs the incremented value in the Engine Property store
	 * 
	 * @return int value of the new boot count value
	 */
	public int incrementBootCount() throws IOException {
		// Only memory is updated; the new count reaches the file only when save() is called. At
		// Integer.MAX_VALUE the sum wraps to Integer.MIN_VALUE.
		int newBootCount = getBootCount() + 1;
		_snmpEngineProperties.put(BOOT_COUNT, String.valueOf(newBootCount));
		return newBootCount;
	}

	// =================================================================
	// STATIC METHODS
	// =================================================================
	public static synchronized SnmpEnginePropertyStore inst()
			throws IOException {
		// Synchronized so only one instance is built. If the constructor throws IOException, _me
		// stays null and the next call tries again.
		if (_me == null) {
			_me = new SnmpEnginePropertyStore();
		}
		return _me;
	}
}
