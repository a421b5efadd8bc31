package com.zallador.pg.upgrade;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.ws.saml.impl.DefaultSTSClientConfig;
import com.zallador.pg.security.ws.saml.impl.DefaultSTSClientConfigStore;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Migrates the default STS client config from the upgrade archive.
 */
public class STSConfigUpdater {

	private static final WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE).logger();

	/** default STS config file in Mediator */
	public static final String DEFAULT_STS_XML = "DefaultSTS.xml";

	/** the resource loader of the archive Mediator upgrades from */
	MediatorPackageResourceLoader resLoader;

	/** store for STS client config */
	DefaultSTSClientConfigStore stsClientStore;

	public STSConfigUpdater(MediatorPackageResourceLoader resLoader) {
		this.resLoader = resLoader;
		stsClientStore = new DefaultSTSClientConfigStore();
	}

	public void upgradeConfig() throws Exception {
		// Migration happens only for archives from 8.2 versions; any other version just logs
		// 0010.0722.
		if (isVersionOk()) {
			DefaultSTSClientConfig oldCfg = getArchivedDefaultSTSConfig();
			if (oldCfg != null) {
				migrateConfiguration(oldCfg);
			} else {
				logger.warn("0010.0720");
			}
		} else {
			// the version is not "8.2.x"
			logger.warn("0010.0722", this.resLoader.getPackageVersion());
		}
	}

	/**
	 * Checks the Mediator version we upgrade from
	 * 
	 * @return true if the version string starts with "8.2"
	 */
	protected boolean isVersionOk() {
		String version = resLoader.getPackageVersion();
		// A null version, as when the archive has no manifest, never matches.
		return (version != null && version.startsWith(MediatorVersions.v8_2.getVersionString()));
	}

	/**
	 * Migrates STS Client configuration.<br>
	 * <code>oldCfg</code> is read from the archived DefaultSTS.xml.<br>
	 * It is stored into the Default STS Config location if the Default STS Config file exists there.
	 * 
	 * @param oldCfg
	 */
	protected void migrateConfiguration(DefaultSTSClientConfig oldCfg) {

		File defStsDir = getDefaultSTSConfigDir();
		File defStsFile = getDefaultSTSConfigFile();

		// The archived settings are written only over an existing DefaultSTS.xml; no new file is
		// created.
		if (!defStsFile.exists()) {
			logger.error("0010.0719", defStsFile.getPath());
		} else {
			// store the archived configuration into the current STS config location
			stsClientStore.setConfigLoc(defStsDir.getAbsolutePath());
			stsClientStore.store(oldCfg);

			logger.info("0010.0721", defStsFile.getPath());

		}//else ends
	}//migrateConfiguration ends

	/**
	 * Returns the directory containing the Default STS config file.
	 * 
	 * @return the Default STS config directory
	 */
	protected File getDefaultSTSConfigDir() {
		String medHome = ConfigUtil.getInstance().getMediatorConfigPath();
		// Same relative path as inside the archive below "config/".
		String defStsLoc = "resources/security/sts";
		return new File(medHome, defStsLoc);
	}//getDefaultSTSConfigDir ends

	/**
	 * Returns the Default STS config file.
	 * 
	 * @return the Default STS config file
	 */
	protected File getDefaultSTSConfigFile() {
		return new File(getDefaultSTSConfigDir(), DEFAULT_STS_XML);
	}//getDefaultSTSConfigFile ends

	/**
	 * Extracts the DefaultSTSClientConfig from the upgrade package resource loader.
	 * 
	 * @return the DefaultSTSClientConfig from the archive or <code>null</code> if the archive does not contain a default config
	 * @throws Exception
	 */
	protected DefaultSTSClientConfig getArchivedDefaultSTSConfig() throws Exception {

		DefaultSTSClientConfig oldCfg = null;
		// Fetch DefaultSTS.xml from the archived config
		String defStsXmlFilePath = new StringBuilder("config").append("/").append("resources/security/sts")
				.append("/").append(DEFAULT_STS_XML).toString();
		// Example entry name: "config/resources/security/sts/DefaultSTS.xml".
		ZipEntry entry = resLoader.getZipEntry(defStsXmlFilePath);
		if (entry != null) {
			InputStream entryStream = resLoader.getZipEntry(entry);
			if (entryStream != null) {
				try {
					// use the Mediators store Unmarshaller for this
					Unmarshaller um = stsClientStore.getUnmarshaller();
					// Without an unmarshaller, or when the content is not a DefaultSTSClientConfig,
					// null is returned and the caller logs 0010.0720.
					if (um != null) {
						XMLInputFactory inputFactory = XMLInputFactory.newInstance();
						// do not resolve external entities from archived content
						inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
						XMLStreamReader reader = inputFactory.createXMLStreamReader(entryStream);
						try {
							Object obj = um.unmarshal(reader);
							if (obj instanceof DefaultSTSClientConfig) {
								oldCfg = (DefaultSTSClientConfig) obj;
							}
						} finally {
							reader.close();
						}
					}
				} finally {
					entryStream.close();
				}

			}
		} else {
			logger.warn("0010.0717", defStsXmlFilePath);
		}
		return oldCfg;
	}//getArchivedDefaultSTSConfig ends
}//class ends
