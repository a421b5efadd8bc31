package com.zallador.pg.upgrade;

import com.zallador.pg.logging.PGLoggingResources;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;

import java.io.File;

/**
 * <p>
 * UpgradeManager is responsible for applying the appropriate mediator
 * upgrade to all the VSD package notify shared resources.
 * </p>
 * <p>
 * Before running the upgrade on the target IS, do the following:
 * <ol>
 * <li>Make sure the upgrade procedure that you will run via this UpgradeManager is robust against
 * failure. That is, it can be re-run in case there is a failure, that it won't damage the resource.
 * </li>
 * <li>Create a place outside the IS to store the VSD package artifacts. Do an IS backup, then stop the IS.
 * Retrieve the VSD package files from IS/packages/WmMediator/ns and store them in case you want to backout any changes.</li>
 * </ol>
 * </p>
 */
public class UpgradeManager {
	
	private File mediatorHomeDir = null;
	PGLoggingResources logRes = new PGLoggingResources(UpgradeManager.class, PGLoggingResources.LoggingFacility.CORE);
	private MediatorPackageResourceLoader archiveLoader = null;
	
	private MediatorVersions targetVersion = null;
	private String priorVersion = null;
	
	public static final String DEFAULT_UPGRADE_TASK_FILE_NAME = "mediatorUpgrade.xml";
	
	private MediatorUpgradeTask taskDetails = null;
	
	/**
	 * <p>
	 * Constructor for the Upgrade manager, targeting the current mediator version
	 * supported by the server.
	 * </p>
	 * @param mediatorHomeDir - directory containing the upgrade task XML
	 * (<code>mediatorUpgrade.xml</code>).
	 */
	public UpgradeManager(File mediatorHomeDir) throws Exception {
		this(mediatorHomeDir, null);
	}
	
	/**
	 * <p>
	 * When you want to override upgrades determined from the mediator version, supply this property to
	 * override the version lookup. Mainly this is used for test purposes on the upgrade class.
	 * </p>
	 * @param mediatorHomeDir directory containing the upgrade task XML
	 * @param targetVersionString version to upgrade to, or null to use the installed WmMediator version
	 * @throws Exception if the upgrade task or source archive cannot be loaded
	 */
	public UpgradeManager(
			File mediatorHomeDir
			, String targetVersionString) throws Exception {
		this.mediatorHomeDir = mediatorHomeDir;
		init(targetVersionString);
	}
	
	public boolean upgrade() throws PGUpgradeException {
		// Returns false without touching any resource when no upgrade is required.
		boolean upgradeIsNeeded = taskDetails.isUpgradeRequired();
		if (upgradeIsNeeded) {
			this.logRes.logger().info("0010.0700");
			try {
				AbstractMediatorUpgrade mu = null;
				if (targetVersion == MediatorVersions.v8_2) {
					mu = new DefaultMediatorUpgrade(targetVersion, taskDetails, archiveLoader);
				}
				else {
					mu = new DefaultMediatorUpgrade(targetVersion, taskDetails, archiveLoader);
				}
				mu.execUpdate();
				this.logRes.logger().info("0010.0701");
			}
			catch (PGUpgradeException pguE) {
				this.logRes.logger().error("0010.0715");
				throw pguE;
			}
			catch (Throwable t) {
				this.logRes.logger().error("0010.0702", new Object[]{t.getMessage()}, t);
				this.logRes.logger().error("0010.0715");
				throw new PGUpgradeException(MediatorUpgradeTask.class, t, "0010.0702", new Object[]{t.getMessage()});
			}
		}
		return upgradeIsNeeded;
	}
	
    private void init(String targetVersionString) throws Exception {
    	File archiveZip = null;
    	
    	// default to the version of the installed WmMediator package
    	if (targetVersionString == null) {
    		// Without an explicit target, the installed WmMediator package version decides the
    		// upgrade.
    		targetVersionString = getCurrentVersionFromPackage();
    	}  
    	
    	// set "to" version for the mediator upgrade
    	targetVersion = UpgradeManager.toVersion(targetVersionString);
    	
    	taskDetails = new MediatorUpgradeTask(new File(mediatorHomeDir,DEFAULT_UPGRADE_TASK_FILE_NAME));
    	// The archive loader and prior version are set only when an upgrade is required. Otherwise
    	// archiveLoader stays null, and upgrade() reads it only behind the same check.
    	if (taskDetails.isUpgradeRequired()) {
    		archiveZip = taskDetails.getSourceArchiveZip();
    		archiveLoader = new MediatorPackageResourceLoader(archiveZip);
    		priorVersion = archiveLoader.getPackageVersion();
	    	//if upgrade is required
	    	//need the old version to be populated for logging reference
    		this.logRes.logger().info("0010.0713", new Object[] { priorVersion, targetVersionString, targetVersion.toString() });
    		this.logRes.logger().info("0010.0716", new Object[] {archiveLoader.getVSDNames().size() }); 
    	}
	}
    
	private String getCurrentVersionFromPackage() {
		Manifest wmManifest = PackageManager.getManifest("WmMediator");
		return wmManifest.getVersion();
	}
	
	/**
     * Maps a version string such as 8.0.0.3.1215252352 to the enum matching the longest
     * prefix of at most four components, falling back to anyRelease.
     * @param versionString dotted version string, may be null
     * @return the matching mediator version
     */
    public static MediatorVersions toVersion(String versionString) {
    	MediatorVersions enumVersion = null;
    	String rel[] = null;
    	
    	if (versionString == null) {
    		rel = new String[]{""}; 
    	}
    	else {
    		rel = versionString.split("\\.");
    	}
		int sz = rel == null ? 0 : rel.length;
    	// Never more than four components are compared, so build numbers past the fourth are
    	// ignored.
    	int idx = sz < 4 ? sz : 4;
    	do {
    		StringBuilder verMatch = new StringBuilder();
    		for (int jdx = 0; jdx < idx; ++jdx) {
    			verMatch.append(rel[jdx]);
    			if ((jdx+1) < idx) {
    				verMatch.append(".");
    			}
    		}
    		enumVersion = findVersionMatch(verMatch.toString());
    	}
    	while (enumVersion == null && --idx >= 0);
    	
    	// No prefix matched any enum entry, so every unknown version falls back to anyRelease
    	// instead of null.
    	if (enumVersion == null) {
    		enumVersion = MediatorVersions.anyRelease;
    	}
    	
    	return enumVersion;
    }
 
    /**
     * Returns the first entry in declaration order whose version string equals the prefix exactly,
     * or null if none does.
     */
    private static MediatorVersions findVersionMatch(String verMatch) {
    	MediatorVersions upgradeVersion = null;
    	// exact match on the version string
    	for (MediatorVersions ver : MediatorVersions.values()) {
    		if (ver.getVersionString().equals(verMatch)) {
    			upgradeVersion = ver;
    			break;
    		}
    	}
    	return upgradeVersion;
    }
}
