/*
 * Scans a directory tree for service descriptor files, parses each file that is new or changed
 * since its last successful deployment, and hands the result to the deployer. init or
 * setProxyLocation must set proxyLocationDir before loadProxies or loadProxyFileHandlers runs,
 * because both read it directly. loadProxies passes each matching file to processProxyFile, which
 * calls load. load may rewrite the XML through the vsdTransformer bean, then builds a
 * DeployedVsInfo that also carries any sibling jar bytes. A table keyed by absolute path records
 * each deployed file's modification time, so later scans skip unchanged files.
 */
package com.zallador.pg.config;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.integration.deployment.data.DeployedVsInfo;
import com.zallador.pg.integration.deployment.data.DeployedVsInfoFactory;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.FileFilterImpl;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Loads proxy files from the file system.
 * 
 */
public class ProxyLoader {

	public static final String BEAN_NAME = "proxyLoader";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ProxyLoader.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	private static final WmJournalLogger logger = LOG_RES.logger();
	private static final String fileNameExtension = ".xml";
	/**
	 * Holds the modification time seen at the last successful deploy of each path, so its size is
	 * what getServicesLoadedCount reports.
	 */
	private final Hashtable<String, ProxyDetails> proxyFilesTable = new Hashtable<>();
	/**
	 * Maps each immediate subdirectory name to its directory; getProxyFileHandlers returns this
	 * same map, not a copy.
	 */
	private final HashMap<String, File> proxyFileReferenceMap = new HashMap<String, File>();
	private FileFilterImpl fileExtensionFilter = new FileFilterImpl(fileNameExtension);
	private String proxyLocation;
	private File proxyLocationDir;
	private IPGServiceDeployer deployer;
	private ServiceManager serviceManager;
	private IServiceFactory serviceFactory;
	/**
	 * When true, a DeploymentException raised after load produced info leads to an undeploy call
	 * with true as its second argument.
	 */
	boolean deleteProxyOnDeployFail;
	private DeployedVsInfoFactory deployedVsInfoFactory;

	private static class ProxyDetails {
		long lastModifiedTime;

		ProxyDetails(long lastModified) {
			this.lastModifiedTime = lastModified;
		}
	}

	/**
	 * A proxyLocation set earlier wins over the default, and proxyLocationDir is replaced only
	 * when it is unset or missing on disk, so an existing directory from setProxyLocation is kept.
	 */
	public void init() {
		if (StringUtils.isEmpty(proxyLocation)) {
			proxyLocation = getDefaultVirtualServiceDirectory();
		}
		if (proxyLocationDir == null || !proxyLocationDir.exists()) {
			proxyLocationDir = new File(proxyLocation);
		}
	}

	/**
	 * Clearing the table makes every file count as new on a later load; the handler map and
	 * service manager are left untouched.
	 */
	protected void shutdown() {
		deployer = null;
		serviceFactory = null;
		proxyFilesTable.clear();
	}

	/**
	 * Loads all proxy files from the configured proxy location directory.
	 */
	public void loadProxies() {
		/*
		 * Start by processing the proxy files in 'service' dirs first
		 */
		if (proxyLocationDir.exists() && proxyLocationDir.isDirectory()) {
			File[] proxyDirs = proxyLocationDir.listFiles();

			// Holding the instance lock keeps two scans from running the check-then-deploy steps
			// on the table at the same time.
			synchronized (this) {
				for (File proxyDir : proxyDirs) {
					if (proxyDir.isDirectory()) {
						// Only files one level below the root that pass the extension filter (.xml
						// unless setFileNameExtension changed it) are processed; files directly in
						// the root are ignored.
						File[] proxyFiles = proxyDir.listFiles(fileExtensionFilter);
						for (File proxyFile : proxyFiles) {
							processProxyFile(proxyFile);
						}
					}
				}
			}
		}
	}

	/**
	 * Load reference to the proxy file handlers
	 */
	public void loadProxyFileHandlers() {

		if (proxyLocationDir.exists() && proxyLocationDir.isDirectory()) {
			File[] proxyDirs = proxyLocationDir.listFiles();

			synchronized (this) {
				for (File proxyDir : proxyDirs) {
					if (proxyDir.isDirectory()) {
						proxyFileReferenceMap.put(proxyDir.getName(), proxyDir);
					}
				}
			}
		}
	}

	/**
	 * Process the file as the case may be
	 * 
	 * @param proxyFile
	 */
	private void processProxyFile(File proxyFile) {
		// Check if processed once
		if (proxyFilesTable.containsKey(proxyFile.getAbsolutePath())) {
			ProxyDetails savedFile = proxyFilesTable.get(proxyFile.getAbsolutePath());
			// Skip when the stored time is not older: a file deployed at time 1000 and still
			// stamped 1000 is left alone, while a stamp of 1001 sends it through again.
			if (savedFile.lastModifiedTime >= proxyFile.lastModified()) {
				return;
			}
		}
		logger.debug("0050.0075", proxyFile.getAbsolutePath());
		DeployedVsInfo deployInfo = null;
		try {

			// Deploy
			deployInfo = load(proxyFile);

			// load returns null when parsing fails or the root element does not match, and the
			// resulting NullPointerException here lands in the catch below.
			String serviceName = deployInfo.getServiceName();

			// An already registered service with the same name is undeployed first, so the new
			// descriptor replaces it.
			if (this.getServiceManager().contains(serviceName)) {
				deployer.undeploy(serviceName, false);
			}

			getDeployer().deploy(deployInfo, false);

			// add to the map of processed proxy files
			proxyFilesTable.put(proxyFile.getAbsolutePath(), new ProxyDetails(proxyFile.lastModified()));
		} catch (Throwable t) {
			// Any failure drops the path from the table, so the file is retried on the next scan
			// even if it has not changed.
			logger.error("0050.0074", new Object[] { t.getMessage(), proxyFile }, t);

			// remove the proxy file from the map of processed proxy files
			proxyFilesTable.remove((proxyFile.getAbsolutePath()));

			// This cleanup runs only when load produced info and the failure is a
			// DeploymentException.
			if (deleteProxyOnDeployFail && t instanceof DeploymentException && deployInfo != null) {
				getDeployer().undeploy(deployInfo.getServiceName(), true);
			}
		}

	}

	public DeployedVsInfo load(String name) {
		// For example, name orders under /srv/proxies gives /srv/proxies/orders/orders.xml, the
		// same layout getWsdlJarFileBytes uses for orders.jar.
		File proxyFile = new File(getProxyLocation() + File.separator + name + File.separator + name + ".xml");
		return load(proxyFile);
	}

	/**
	 * Returns null instead of throwing when the file cannot be read or parsed, or when its root
	 * element is not PGService.SERVICE_ELEMENT; the descriptor passed on is the whole element
	 * serialised back to a string.
	 */
	private DeployedVsInfo load(File proxyFile) {
		logger.debug("0050.0075", proxyFile.getAbsolutePath());

		// Load the proxy file and deploy service
		File proxyDir = proxyFile.getParentFile();
		StAXOMBuilder stab = null;
		InputStream is = null;
		try (FileInputStream fis = new FileInputStream(proxyFile)) {
			is = getInputStream(fis);
			stab = new StAXOMBuilder(is);
			OMElement proxyDef = stab.getDocumentElement();
			// build() reads the full tree before the finally block closes the underlying stream.
			proxyDef.build();
			if (PGService.SERVICE_ELEMENT.equals(proxyDef.getQName())) {
				final String vsd = proxyDef.toString();
				final byte[] jarFileBytes = getWsdlJarFileBytes(proxyDir);
				DeployedVsInfoFactory factory = getDeployedVsInfoFactory();
				return factory.create(vsd, jarFileBytes);
			}
		} catch (Throwable t) {
			logger.error("0050.0074", new Object[] { t.getMessage(), proxyFile }, t);
		} finally {
			if (stab != null && !stab.isClosed()) {
				stab.close();
			}
			// Closes the stream returned by getInputStream, which may be a transformed copy; the
			// file stream itself is closed by try-with-resources.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	private byte[] getWsdlJarFileBytes(File proxyDir) {
		byte[] bytes = null;
		String serviceName = proxyDir.getName();
		// The jar is found by the directory's name, so orders/orders.xml pairs with
		// orders/orders.jar; a missing or unreadable jar yields null, which is passed on to the
		// factory.
		File schemaJarFile = new File(proxyDir, serviceName + ".jar");
		if (schemaJarFile.exists()) {
			try (FileInputStream fis = new FileInputStream(schemaJarFile);) {
				bytes = IOUtils.toByteArray(fis);
				logger.trace("0050.0228", new Object[] { schemaJarFile.getPath(), bytes.length, serviceName });
			} catch (Exception e) {
				logger.trace("0050.0227", serviceName, e);
			}
		} else {
			logger.trace("0050.0226", serviceName);
		}
		return bytes;
	}

	private InputStream getInputStream(FileInputStream fis) {
		// The bean is looked up on every load; when there is no transformer, the raw file stream
		// is parsed unchanged.
		VSTransformer transformer = (VSTransformer) ConfigUtil.getInstance().getBean("vsdTransformer");
		if (transformer != null) {
			return transformer.transform(fis);
		}
		return fis;
	}

	public String getDefaultVirtualServiceDirectory() {
		String synapseHome = System.getProperty("synapse.home");
		// If synapse.home is unset, the result starts with the text null.
		return synapseHome + File.separator + "proxies";
	}

	public void setProxyLocation(String proxyLoc) {
		// The path is tried as given, then resolved through ConfigUtil. proxyLocation changes only
		// if one of these exists, but proxyLocationDir keeps the last attempt even when it is
		// missing, and init later replaces it using proxyLocation.
		if (StringUtils.isNotEmpty(proxyLoc)) {
			try {
				proxyLocationDir = new File(proxyLoc);
				if (!proxyLocationDir.exists()) {
					String loc = ConfigUtil.getInstance().getResourceByPath(proxyLoc);
					proxyLocationDir = new File(loc);
				}
				if (proxyLocationDir.exists())
					proxyLocation = proxyLocationDir.getAbsolutePath();
			} catch (Exception e) {
				logger.error("0050.0210", new Object[] { proxyLoc, e.getMessage() }, e);
			}
		}
	}

	public HashMap<String, File> getProxyFileHandlers() {
		return proxyFileReferenceMap;
	}

	public String getProxyLocation() {
		// Reports the directory actually in use rather than the proxyLocation string.
		return proxyLocationDir != null ? proxyLocationDir.getAbsolutePath() : null;
	}

	public void setFileNameExtension(String fileExtension) {
		if (fileExtension != null && fileExtension.length() > 0)
			this.fileExtensionFilter = new FileFilterImpl(fileExtension);
	}

	public void setDeleteProxyOnDeployFail(boolean deleteProxyOnDeployFail) {
		this.deleteProxyOnDeployFail = deleteProxyOnDeployFail;
	}

	public int getServicesLoadedCount() {
		return proxyFilesTable.size();
	}

	public void setDeployer(IPGServiceDeployer deployer) {
		this.deployer = deployer;
	}

	public IPGServiceDeployer getDeployer() {
		return deployer;
	}

	public void setServiceFactory(IServiceFactory serviceFactory) {
		this.serviceFactory = serviceFactory;
	}

	public IServiceFactory getServiceFactory() {
		return serviceFactory;
	}

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public ServiceManager getServiceManager() {
		return this.serviceManager;
	}

	public void setDeployedVsInfoFactory(DeployedVsInfoFactory deployedVsInfoFactory) {
		this.deployedVsInfoFactory = deployedVsInfoFactory;
	}

	public DeployedVsInfoFactory getDeployedVsInfoFactory() {
		return deployedVsInfoFactory;
	}
}
