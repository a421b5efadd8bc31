package com.zallador.pg.upgrade;

/**
 * The default MediatorUpgrade handler. This one is used if no other MediatorUpgrade handler is provided by the upgrade package
 * 
 */
public class DefaultMediatorUpgrade extends AbstractMediatorUpgrade {

	/**
	 * @param targetVersion
	 *            The Version which this Upgrade handles
	 * @param taskDetails
	 *            the <code>MediatorUpgradeTask</code> for this upgrade task
	 * @param archiveLoader
	 *            the <code>MediatorPackageResourceLoader</code> which loads/accesses the archived resources
	 * @throws Exception
	 *             if anything goes wrong
	 */
	public DefaultMediatorUpgrade(MediatorVersions targetVersion, MediatorUpgradeTask taskDetails,
			MediatorPackageResourceLoader archiveLoader) throws Exception {
		super(targetVersion, taskDetails, archiveLoader);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.pg.upgrade.AbstractMediatorUpgrade#onUpdate()
	 */
	@Override
	public void onUpdate() throws Exception {
		// Steps run in this order. An exception stops the remaining steps, and writes made by
		// earlier steps are not rolled back.
		mergeConfigurationProperties();
		mergeServiceFaultConfiguration();
		upgradeDefaultStsConfig();
	}

	/**
	 * Migrates the default STS configuration from the upgrade archive.<br>
	 * 
	 * @throws Exception
	 *             the exception thrown when something happened during the upgrade
	 */
	protected void upgradeDefaultStsConfig() throws Exception {
		// The STS configuration is migrated only from archives whose version starts with "8.2";
		// otherwise the updater only logs a warning.
		STSConfigUpdater sct = new STSConfigUpdater(archiveLoader);  
		sct.upgradeConfig();
	}
}
