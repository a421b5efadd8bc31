package com.zallador.pg.upgrade;

import com.zallador.pg.logging.PGLoggingResources;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXParserConfiguration;
import org.apache.axiom.om.util.StAXUtils;

/**
 * MediatorUpgradeTasks are used to start the upgrade process of on existing WmMediator package installation.<br>
 * This class reads the upgrade task file and builds the task based on provided information.<br>
 * If a task is successfully processed, the instance <code>taskCompleted()</code> should be called to remove the task file.<br>
 * Some details are provided to avoid running the same task again if mediator config archive still exist (e.g. left due to errors).<br>
 * 
 * 
 */
public class MediatorUpgradeTask {

	/** The PGLoggingResources used for logging */
	PGLoggingResources logRes = new PGLoggingResources(MediatorUpgradeTask.class, PGLoggingResources.LoggingFacility.CORE);

	/** the base upgrade task file for this upgrade */
	private File upgradeTask = null;

	/** the archive file from which we upgrade */
	private File sourceArchiveZip = null;

	/** is an upgrade required, separates new Installs from upgrades */
	private boolean isUpgrade = false;

	/** comment from the task file */
	private String comment = null;

	/** the server type */
	private String serverType = null;


	/** the root element name */
	static final String ROOT_ELEMENT = "properties";

	/** the comment node name */
	static final String COMMENT_ELEMENT = "comment";

	/** the entry node name */
	static final String ENTRY_KEY_ELEMENT = "entry";

	/** the key attribute name */
	static final String KEY_ATTR = "key";

	/** the package attribute key */
	static final String PACKAGE_KEY = "package";

	/** the Source Archive key */
	static final String SRC_ARCHIVE_KEY = "srcarchive";

	/** the server type key */
	static final String SERVER_KEY = "server";

	/** the upgrade key */
	static final String UPGRADE_KEY = "upgrade";

	/**
	 * Constructor
	 * 
	 * @param xmlUpgradeTask
	 *            the file provided by the package install source
	 * 
	 * @throws PGUpgradeException
	 */
	public MediatorUpgradeTask(File xmlUpgradeTask) throws PGUpgradeException {

		// some validation
		boolean ok = xmlUpgradeTask.exists();

		// A nonexistent task file is not an error here. The instance then has no source archive,
		// and isUpgradeRequired returns false.
		if (ok) {
			ok = xmlUpgradeTask.canRead();
			if (!ok) {
				logRes.logger().error("0010.0706", new Object[] { xmlUpgradeTask.getAbsolutePath() });
				throw new PGUpgradeException(MediatorUpgradeTask.class, "0010.0706", new Object[] { xmlUpgradeTask.getAbsolutePath() });
			}
		}

		if (ok) {
			this.upgradeTask = xmlUpgradeTask;

			XMLStreamReader reader = null;
			StAXOMBuilder builder = null;
			FileInputStream fis = null;

			try {
				// init runs before the inner finally closes stream, reader and builder, because
				// the element tree is read from the open stream.
				try {
					fis = new FileInputStream(xmlUpgradeTask);
					reader = StAXUtils.createXMLStreamReader(StAXParserConfiguration.STANDALONE, fis);
					builder = new StAXOMBuilder(reader);

					init(builder.getDocumentElement());

				} finally {
					if (fis != null) {
						fis.close();
					}

					if (reader != null) {
						reader.close();
					}

					if (builder != null) {
						builder.close();
					}

				}
			} catch (Exception e) {
				// Every failure, including a PGUpgradeException from init, is wrapped again as
				// 0010.0712 with the original as cause.
				logRes.logger().error("0010.0712", new Object[] { xmlUpgradeTask.getAbsolutePath(), e.getMessage() }, e);
				throw new PGUpgradeException(MediatorUpgradeTask.class, e, "0010.0712", xmlUpgradeTask.getAbsolutePath(), e.getMessage());
			}
		}
	}

	/**
	 * Initializes the class from the task document's entry elements.<br>
	 * We cancel if the package key does not match what we need, but only log what we ignore.
	 * 
	 * @param omUpgradeTask
	 * @throws Exception
	 */
	private void init(OMElement omUpgradeTask) throws Exception {

		File pkgArchive = null;

		// The root element must be named "properties"; any other root fails with 0010.0705.
		if (ROOT_ELEMENT.equals(omUpgradeTask.getLocalName())) {

			// Only the first comment child is used.
			OMElement omComment = omUpgradeTask.getFirstChildWithName(new QName(COMMENT_ELEMENT));
			if (omComment != null) {
				this.comment = omComment.getText();
			}

			Iterator<OMElement> itKids = omUpgradeTask.getChildElements();
			OMElement omEntry = null;

			String keyAttrValue = null;
			String keyElemValue = null;
			String medPkg = null;

			while (itKids.hasNext()) {
				omEntry = itKids.next();
				// the order of this children is *not* important

				if (ENTRY_KEY_ELEMENT.equalsIgnoreCase(omEntry.getLocalName())) {
					// file path:
					// http://host:port/packages/WmMediator/Foo.zip"

					keyAttrValue = omEntry.getAttributeValue(new QName(KEY_ATTR));
					keyElemValue = omEntry.getText();

					// Keys are matched ignoring case. For a repeated key the last occurrence wins,
					// and each srcarchive entry is checked on its own.
					if (PACKAGE_KEY.equalsIgnoreCase(keyAttrValue)) {
						medPkg = keyElemValue;

					} else if (SRC_ARCHIVE_KEY.equalsIgnoreCase(keyAttrValue)) {

						String filePath = keyElemValue;

						if (filePath != null) {
							// The value must be a URL. A malformed one throws, and the constructor
							// wraps it as 0010.0712.
							URL fileUrl = new URL(filePath);
							pkgArchive = null;
							try {
								pkgArchive = new File(fileUrl.toURI());
							} catch (IllegalArgumentException e) {
								/*
								 * if not a valid URI, then treat it as file
								 */
								if ("file".equals(fileUrl.getProtocol())) {
									// Example: "file:pkg.zip" is not a hierarchical URI, so
									// File(URI) rejects it and the path "pkg.zip" from the URL is
									// used.
									pkgArchive = new File(fileUrl.getFile());
								}
							}
							// A non-file URL gives no archive; the missing-archive check below reports it.
							if (pkgArchive == null) {
								continue;
							}
							// A bare file name is resolved against the task file's directory.
							if (pkgArchive.getParentFile() == null) {
								pkgArchive = new File(this.upgradeTask.getParentFile(), pkgArchive.getName());
							}
							// The archive must exist (else 0010.0709) and be readable (else
							// 0010.0706).
							if (pkgArchive.exists()) {
								if (!pkgArchive.canRead()) {
									logRes.logger().error("0010.0706", new Object[] { this.upgradeTask.getAbsolutePath() });
									throw new PGUpgradeException(MediatorUpgradeTask.class, "0010.0706", new Object[] { pkgArchive.getAbsolutePath() });
								}
							} else {
								logRes.logger().error("0010.0709", new Object[] { this.upgradeTask.getAbsolutePath() });
								throw new PGUpgradeException(MediatorUpgradeTask.class, "0010.0709", new Object[] { pkgArchive.getAbsolutePath() });
							}
						}

					} else if (UPGRADE_KEY.equalsIgnoreCase(keyAttrValue)) {

						// Only "true", in any case, gives true; any other text or a missing value
						// gives false.
						this.isUpgrade = Boolean.parseBoolean(keyElemValue);

					} else if (SERVER_KEY.equalsIgnoreCase(keyAttrValue)) {

						this.serverType = keyElemValue;

					} else {
						// Unknown keys are only warned about and do not stop the task.
						logRes.logger().warn("0010.0718", new Object[] { keyAttrValue, keyElemValue, this.upgradeTask.getAbsolutePath() });
					}//inner else
				}//else
			}// end inner while

			/*
			 * validate mandatory information, output tracing and set default
			 */
			if (!"WmMediator".equalsIgnoreCase(medPkg)) {
				// the package key is mandatory and must name the Mediator package
				logRes.logger().error("0010.0708", new Object[] { PACKAGE_KEY, "WmMediator", medPkg, this.upgradeTask.getAbsolutePath() });
				// The package key is mandatory and must equal "WmMediator" ignoring case. A
				// missing key leaves medPkg null, which fails here.
				throw new PGUpgradeException(MediatorUpgradeTask.class, "0010.0708", new Object[] { PACKAGE_KEY, "WmMediator", medPkg,
						this.upgradeTask.getAbsolutePath() });
			}

			// A usable srcarchive entry is mandatory.
			if (pkgArchive == null) {
				logRes.logger().error("0010.0707", new Object[] { SRC_ARCHIVE_KEY, this.upgradeTask.getAbsolutePath() });
				throw new PGUpgradeException(MediatorUpgradeTask.class, "0010.0707", new Object[] { SRC_ARCHIVE_KEY, this.upgradeTask.getAbsolutePath() });
			}

			this.sourceArchiveZip = pkgArchive;

			logRes.logger().info("0010.0710",
					new Object[] { this.upgradeTask.getAbsolutePath(), this.sourceArchiveZip.getAbsolutePath(), this.comment, this.serverType, this.isUpgrade });

		} else {
			logRes.logger().error("0010.0705", new Object[] {});
			throw new PGUpgradeException(MediatorUpgradeTask.class, "0010.0705");
		}
	}

	/**
	 * Returns the archive file provided in the upgrade task.
	 * 
	 * 
	 * @return the archiveZip
	 */
	public File getSourceArchiveZip() {
		return sourceArchiveZip;
	}

	/**
	 * @return the isUpgrade
	 */
	boolean isUpgradeRequired() {
		return isUpgrade;
	}

	/**
	 * Deletes the task file to avoid running this task a second time.
	 */
	void taskCompleted() {
		// A failed delete is only logged; the task file then remains and the task may run again.
		if (!this.upgradeTask.delete()) {
			logRes.logger().error("0010.0711", new Object[] { this.upgradeTask.getAbsolutePath() });
		}
	}

}//class ends
