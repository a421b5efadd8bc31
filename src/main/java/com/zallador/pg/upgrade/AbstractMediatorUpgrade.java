package com.zallador.pg.upgrade;

import com.zallador.pg.config.PGServiceGlobalConfig;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;

/**
 * The basic functionality which every Mediator's upgrade class has to include. <br>
 * Every MediatorUpgradeTask has an Initializer and upgrade steps which are specific to a target Mediator version. <br>
 * All upgrade steps are called by the framework using the method {@link #execUpdate()}.
 * 
 */
public abstract class AbstractMediatorUpgrade {

	/**
	 * The PGLoggingResources used for logging
	 */
	PGLoggingResources logRes = new PGLoggingResources(AbstractMediatorUpgrade.class, PGLoggingResources.LoggingFacility.CORE);

	/** The MediatorUpgradeTask */
	protected MediatorUpgradeTask taskDetails = null;

	/** The MediatorPackageResourceLoader to obtain the resource archive */
	protected MediatorPackageResourceLoader archiveLoader = null;
	
	/** The target version this class handles */
	protected MediatorVersions targetVersion = null;

	/**
	 * Path to the mediator configuration properties in the archive
	 */
	public static final String PROPERTIES_ZIP_ENTRY_PATH = "config/resources/pg-config.properties";

	/**
	 * Path to the mediator Service Config in the archive
	 */
	public static final String SERVICE_FAULT_CONFIG_ZIP_ENTRY_PATH = "config/resources/serviceConfig.xml";

	/**
	 * @param targetVersion
	 *            the target version which this class upgrades
	 * @param taskDetails
	 *            the upgrade task assigned by the package which will be upgraded
	 * @param archiveLoader
	 *            the upgrade packages resource loader
	 */
	public AbstractMediatorUpgrade(MediatorVersions targetVersion, MediatorUpgradeTask taskDetails,
			MediatorPackageResourceLoader archiveLoader) {
		this.taskDetails = taskDetails;
		this.archiveLoader = archiveLoader;
		this.targetVersion = targetVersion;
	}

	/**
	 * MediatorUpgrade handlers call this method to activate upgrade functions.<br>
	 * To perform some useful upgrade and configuration merge tasks, {@link #mergeConfigurationProperties()} and {@link #mergeServiceFaultConfiguration()} should called explicitly by the subclass.<br>
	 * On success the task is marked as completed.
	 * @throws PGUpgradeException
	 *             from any exception in a subclass.<br>
	 *             And if the this exception was caused because of another exception, {@link Exception#getCause()} will provide that reason
	 */
	public final void execUpdate() throws PGUpgradeException {
		// onUpdate must return normally before taskCompleted deletes the task file. Any failure
		// leaves the file in place, so the same task can run again.
		try {
			onUpdate();
			this.taskDetails.taskCompleted();
			
		} catch (PGUpgradeException pguE) {
			// just rethrow it
			throw pguE;
		} catch (Throwable t) {
			// Errors and runtime exceptions are also caught here. They are logged and wrapped as
			// 0010.0702 with the original as cause, while a PGUpgradeException from onUpdate
			// passes through unchanged and is not logged again.
			logRes.logger().error("0010.0702", new Object[] { t.getMessage() }, t);
			throw new PGUpgradeException(MediatorUpgradeTask.class, t, "0010.0702", new Object[] { t.getMessage() });
		}

	}

	/**
	 * Since even the exceptions generated inside this upgrade methods are wrapped into PGUpgradeExceptions, we can force a subclass
	 * to generate a method which at least includes one throws definition.<br>
	 * 
	 * @throws Exception
	 *             it can throw any exception. These exceptions will always be wrapped into a PGUpgradeException by the framework
	 * 
	 */
	protected abstract void onUpdate() throws Exception;

	/**
	 * Merges configuration properties from the archive version to the extracted version on disk. This is a generic default behavior which is not specific to a version.<br>
	 * If adjustments or transformation are required this must be done by the subclass On any exception the method stops without any change made to the target properties file.
	 * 
	 * 
	 * @throws Exception
	 */
	protected void mergeConfigurationProperties() throws Exception {

		Properties origCfgProps = new Properties();
		Properties targetCfgProps = new Properties();
		FileInputStream targetIs = null;
		InputStream origIs = null;

		/*
		 * the bean write config folder, we use this to identify where to search for the on disk config
		 * files
		 */

		File beanCfgFile = null;
		// The installed pg-config.properties is located through the bean configuration file: it
		// must sit in the same directory as that file.
		beanCfgFile = new File(ConfigUtil.getInstance().getMediatorConfigPath(), ConfigUtil.getInstance().getBeanRelativeConfigurationPath());

		// Fails with PGUpgradeException before any stream is opened if the bean file is missing or
		// unreadable.
		validateFile(beanCfgFile);
		
		File configDir = beanCfgFile.getParentFile();

		File targetCfgFile = new File(configDir, "pg-config.properties");
		validateFile(targetCfgFile);
		
		try {

			targetIs = new FileInputStream(targetCfgFile);
			targetCfgProps.load(targetIs);

			// If the archive has no properties entry, origCfgProps stays empty, the merge counts
			// zero changes and the target file is not rewritten.
			ZipEntry zipEntry = this.archiveLoader.getZipEntry(PROPERTIES_ZIP_ENTRY_PATH);
			if (zipEntry != null) {
				origIs = this.archiveLoader.getZipEntry(zipEntry);
				origCfgProps.load(origIs);
			}
			
			// read the content of both property files and store.
			// pay attention the this does *not* take care of versions

			mergePropertiesFileContents(targetCfgFile, origCfgProps, targetCfgProps);

		} finally {
			// Only streams that were actually opened are closed, so a failure while loading the
			// target still reaches this block safely.
			if (targetIs != null) {
				targetIs.close();
			}
			if (origIs != null) {
				origIs.close();
			}
		}
	}

	/**
	 * Merges the contents of <code>origCfgProps</code> into <code>targetCfgProps</code> taking only values differing in <code>origCfgProps</code>.<br>
	 * After merging the new property values in <code>targetCfgProps</code> the targetCfgFile is stored.<br>
	 * This method reassigns values from old Wrapper keys to newly used UDDI client keys (for storing).
	 * 
	 * @param targetCfgFile
	 *            the File where the <code>targetCfgProps</code> is to be stored to
	 * @param origCfgProps
	 *            the source configuration
	 * @param targetCfgProps
	 *            the target configuration (which has to be changed)
	 * @return the number of changes done in <code>targetCfgProps</code>
	 * @throws Exception
	 */
	int mergePropertiesFileContents(File targetCfgFile, Properties origCfgProps, Properties targetCfgProps) throws Exception {

		// Archived values win wherever a key exists in both files. Keys found only in the archive
		// are logged and never added, and keys found only on disk are kept untouched.
		int changeCount = 0;
		Enumeration e = origCfgProps.propertyNames();

		String keyName = null;
		String priorValue = null;
		String installValue = null;

		while (e.hasMoreElements()) {
			keyName = (String) e.nextElement();

			// Example: archived "pg.wrapperFactory.hostName= h1 " is compared and stored as "h1"
			// under "pg.uddiClient.hostName", but only if the target already has that key.
			priorValue = (String) origCfgProps.get(keyName);

			// migrate old configuration keys to new keys
			if ("pg.wrapperFactory.protocol".equals(keyName)) {
				keyName = "pg.uddiClient.protocol";
			} else if ("pg.wrapperFactory.hostName".equals(keyName)) {
				keyName = "pg.uddiClient.hostName";
			} else if ("pg.wrapperFactory.uddiPort".equals(keyName)) {
				keyName = "pg.uddiClient.uddiPort";
			} else if ("pg.wrapperFactory.userName".equals(keyName)) {
				keyName = "pg.uddiClient.userName";
			}
			
			// check if the current property value is different to the old property value
			if (priorValue == null) {
				// Only the archived value is trimmed, so a target value "h1 " differs from "h1"
				// and is overwritten.
				priorValue = "";
			} else {
				priorValue = priorValue.trim();
			}

			installValue = (String) targetCfgProps.get(keyName);

			// A null here means the key is absent from the target file; it is logged and not
			// added.
			if (installValue == null) {
				// log properties which do not exist anymore
				logRes.logger().info("0010.0704", new Object[] { keyName, installValue, priorValue });
			} else if (!installValue.equals(priorValue)) {
				// if property values are different => overwrite installation
				// values
				targetCfgProps.setProperty(keyName, priorValue);
				changeCount++;
				logRes.logger().info("0010.0703", new Object[] { keyName, installValue, priorValue });
			}
		}

		// store the new properties if something has been changed
		FileOutputStream propsOut = null;
		// The file is rewritten only when at least one value changed. Properties.store writes all
		// entries again with a new header, so comments and ordering of the old file are not kept.
		if (changeCount > 0) {
			try {
				propsOut = new FileOutputStream(targetCfgFile);
				targetCfgProps.store(propsOut, "Properties merged during Mediator upgrade");
				logRes.logger().info("0010.0714", new Object[] { targetCfgFile.getAbsolutePath() });
			} finally {
				if (propsOut != null) {
					propsOut.close();
				}
			}
		}
		
		return changeCount;
	}

	/**
	 * Default behavior to migrate global fault reason and send native fault configuration into a new global service config instance
	 * 
	 * @throws Exception
	 */
	protected void mergeServiceFaultConfiguration() throws Exception {

		final int bufSize = 1024; // I/O buffer size
		// If the archive has no serviceConfig.xml, this step does nothing.
		ZipEntry zipEntry = this.archiveLoader.getZipEntry(SERVICE_FAULT_CONFIG_ZIP_ENTRY_PATH);
		if (zipEntry != null) {
			InputStream origIs = this.archiveLoader.getZipEntry(zipEntry);
			InputStreamReader ir = new InputStreamReader(origIs);
			BufferedReader br = new BufferedReader(ir, bufSize);
			XMLStreamReader reader = null;
			try {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// do not resolve external entities from archived content
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			reader = inputFactory.createXMLStreamReader(br);
			StAXOMBuilder builder = new StAXOMBuilder(reader);
			OMElement serviceConfig = builder.getDocumentElement();
			// The archived element is loaded into a separate config object only to read the fault
			// reason and the native provider fault flag.
			PGServiceGlobalConfig oldServiceGlobalCfg = new PGServiceGlobalConfig();
			oldServiceGlobalCfg.setServiceConfig(serviceConfig);

			String configPath = ConfigUtil.getInstance().getMediatorConfigPath();
			File configDir = new File(configPath);
			// The archive entry path is resolved against the parent of the mediator config path,
			// so the installed file is expected at the same relative location as in the archive.
			File faultConfigFile = new File(configDir.getParentFile(), SERVICE_FAULT_CONFIG_ZIP_ENTRY_PATH);
			
			// Only these two settings are copied from the archive into the installed config before
			// it is saved.
			PGServiceGlobalConfig globalServiceCfg = new PGServiceGlobalConfig(faultConfigFile);
			globalServiceCfg.setFaultReason(oldServiceGlobalCfg.getFaultReason());
			globalServiceCfg.setSendNativeProviderFault(oldServiceGlobalCfg.isSendNativeProviderFault());
			globalServiceCfg.saveConfig();
			} finally {
				if (reader != null) {
					reader.close();
				}
				br.close();
			}

		}
	}

	/**
	 * Throws an exception if the given file does not exist or is not readable.
	 * 
	 * @param configFile
	 * @throws PGUpgradeException
	 */
	protected void validateFile(File configFile) throws PGUpgradeException {
		// A missing file is reported as 0010.0709 and an unreadable one as 0010.0706.
		if (!configFile.exists()) {
			logRes.logger().error("0010.0709", new Object[] { configFile.getAbsolutePath() });
			throw new PGUpgradeException(AbstractMediatorUpgrade.class, "0010.0709", new Object[] { configFile.getAbsolutePath() });
		}
		if (!configFile.canRead()) {
			logRes.logger().error("0010.0706", new Object[] { configFile.getAbsolutePath() });
			throw new PGUpgradeException(AbstractMediatorUpgrade.class, "0010.0706", new Object[] { configFile.getAbsolutePath() });
		}
	}

}
