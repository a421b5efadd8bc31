/*
 * Persists configuration changes to the property file returned by PGPropertyPlaceholderConfigurer
 * and reads that file back. saveProperties first notifies registered observers with the submitted
 * values. It then merges those values into the full startup property set and rewrites the whole
 * file. addProperties does the same merge without notification or key filtering. Both write only
 * when the file already exists, and they report failures through logging and the inherited message
 * list instead of throwing. getProperties uses the inherited refresh flag to choose between a
 * fresh file read and the in-memory set.
 */
package com.zallador.pg.ui;

import com.zallador.pg.config.IFilePropertiesManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Loads and Saves properties defined in configuration file.
 */
public class FilePropertiesManager extends BasePropertiesManager implements IFilePropertiesManager {

	
	static final PGLoggingResources LOG_RES = new PGLoggingResources(FilePropertiesManager.class,
        	PGLoggingResources.LoggingFacility.CORE);
	
	static WmJournalLogger logger = LOG_RES.logger();
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean saveProperties(Properties props) {
		boolean isSaved = false;
		// Clearing first means the messages left after this call describe only this save;
		// addProperties does not clear them, so its messages accumulate on earlier ones.
		errMsgs.clear();
		File file = null;
		FileOutputStream fos = null;
		try {
			
			file = getPropertyFile();
			// Observers receive the submitted values before the file's existence is checked or
			// anything is written, so they act on them even when the save is later skipped or
			// fails.
			setChanged();
			notifyObservers(props);
			Properties allProps = getAllProperties();
			// Save properties only when the configuration file exists.
			if (file.exists()) {

				if (props != null) {
					// getProperty returns null for a non-String value, so such an entry is skipped
					// below rather than written.
					Enumeration en = props.propertyNames();
					// Load only the known properties and those whose key starts with "pg".
					while (en.hasMoreElements()) {
						String key = (String) en.nextElement();
						if (allProps.containsKey(key)) {
							String val = props.getProperty(key);
							logger.debugString("key = " + key + " value = " + val);
							if (val != null) {
								allProps.put(key, val);
							}
						}
						// Unknown properties are accepted when their key starts with "pg".
						else if (!allProps.containsKey(key) && key.startsWith("pg")) {
							String val = props.getProperty(key);
							logger.debugString("key = " + key + " value = " + val);
							if (val != null) {
								allProps.put(key, val);
							}
						}
					}
				}
				// The stream truncates the file and store writes every merged entry, so the file
				// is rebuilt from the in-memory set and comments from the old file are lost.
				fos = new FileOutputStream(file);
				allProps.store(fos, null);
				isSaved = true;
				logger.info("0010.0067", file.getName());
			} 
			else {
				logger.error("0010.0068", new Object[]{file.getName()});
			}

		}
		catch (NullPointerException npe) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			npe.printStackTrace(pw);
			// Unlike the general catch below, this path adds no message, so the caller gets false
			// with an empty message list.
			logger.error("0010.0066", new Object[]{sw.toString()}, npe);
		}
		catch (Throwable t) {
			addMessage(t.getLocalizedMessage());
			if (file != null) {
				logger.error("0010.0066", new Object[]{file.getName()}, t);
			} 
			else {
				logger.error("0010.0066", new Object[]{"null"}, t);
			}
		}
		finally {
			if (fos != null) {
				IOUtils.closeQuietly(fos);
			}
		}
		return isSaved;
	}

	/**
	 * Add specified properties to the configuration file.
	 */
	public boolean addProperties(Properties props) {
		boolean isSaved = false;
		File file = null;
		FileOutputStream fos = null;
		try {
			file = getPropertyFile();
			Properties allProps = getAllProperties();
			// Save properties only when the configuration file exists.
			if (file.exists()) {

				if (props != null) {
					// Every key is merged here, known or not, unlike the filtered merge in
					// saveProperties.
					Enumeration en = props.propertyNames();
					// Load all the given properties.
					while (en.hasMoreElements()) {
						String key = (String) en.nextElement();
						String val = props.getProperty(key);
						logger.debugString("key = " + key + " value = " + val);
						if (val != null) {
							allProps.put(key, val);
						}
					}
				}
				fos = new FileOutputStream(file);
				allProps.store(fos, null);
				isSaved = true;
				logger.info("0010.0067", file.getName());
			}
			else {
				logger.error("0010.0068", new Object[]{file.getName()});
			}

		}
		catch (Throwable t) {
			addMessage(t.getLocalizedMessage());
			if (file != null) {
				logger.error("0010.0066", new Object[]{file.getName()}, t);
			} 
			else {
				logger.error("0010.0066", new Object[]{"null"}, t);
			}
		}
		finally {
			if (fos != null) {
				IOUtils.closeQuietly(fos);
			}
		}
		return isSaved;
	}
	
	/**
	 * The method returns the configuration file.
	 */
	protected File getPropertyFile() {
		return PGPropertyPlaceholderConfigurer.getPropertyFile();
	}
	/**
	 * The method returns all properties loaded by Spring during the startup.
	 */
	protected Properties getAllProperties() {
		return PGPropertyPlaceholderConfigurer.getAllProperties();
	}

	
	/**
	 * The method loads properties from configuration file or memory based upon the flag <i>refresh</i>.
	 */
	public Properties getProperties() {
		Properties props = null;
		// refresh is inherited. When it is set, the file is parsed into a new object, and the
		// result is null if the file is missing, or holds whatever was read before an IOException.
		if (refresh) {
			File file = getPropertyFile();
			FileInputStream fis = null;
			if (file.exists()) {
				try {
					props = new Properties();
					fis = new FileInputStream(file);
					props.load(fis);
				}
				catch (IOException e) {
					logger.error("0010.0171", new Object[]{file.getAbsolutePath(), e.getMessage()}, e);
				}
				finally {
					IOUtils.closeQuietly(fis);
				}
			}
		}
		else {
			// Without refresh, the result comes from the same source that both save methods merge
			// into.
			props = getAllProperties();
		}
		return props;

	}
	
	
}
