/*
 * Writes property changes back to the file the placeholder configurer loaded from. It merges the
 * given entries into the full property set held by that configurer and stores the result.
 */
package com.zallador.pg.onlyforprototype;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import org.apache.commons.io.IOUtils;

public class PropertiesManager {

    private static final PGLogger logger = new GatewayLoggingResources(PropertiesManager.class,
	    ILoggerProvider.LoggingFacility.ADMINISTRATION).logger();

    /**
     * Saves the properties in the property file
     */
    public boolean saveProperties(Properties props) {
	boolean isSaved = false;
	java.io.File file = null;
	FileOutputStream fos = null;
	Enumeration en;
	try {
	    file = getPropertyFile();
	    Properties allProps = getAllProperties();
	    // If the file is missing or props is null, the merge is skipped but the current full set
	    // is still written below.
	    if (file.exists() && props != null) {
		
		    for(en = props.propertyNames();en.hasMoreElements();) {
		    	String key = (String)en.nextElement();
		    	String val = props.getProperty(key);
		    	// An incoming key replaces any loaded value with the same key. For example, saving
		    	// {timeout=30} over a loaded timeout=10 stores timeout=30.
		    	allProps.put(key, val);
		    }
	    }

	    fos = new FileOutputStream(file);
	    allProps.store(fos, null);
	    isSaved = true;
	} catch (Throwable e) {
	    logger.errorStackTrace("Could not save properties", e);
	    return isSaved;
	} finally {
	    IOUtils.closeQuietly(fos);
	}
	return isSaved;
    }

    /**
     * Finds the file that was used by Spring to load properties and return it.
     */
    protected File getPropertyFile() {
	return PGPropertyPlaceholderConfigurer.getInstance().getPropertyFile();
    }

    /**
     * Returns all properties
     */
    protected Properties getAllProperties() {
	return PGPropertyPlaceholderConfigurer.getInstance().getAllProperties();
    }
}
