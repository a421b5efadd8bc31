package com.zallador.pg.config;

import com.zallador.pg.integration.deployment.data.DeployedVsInfo;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.Service;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.commons.io.IOUtils;

/**
 * Persists virtual service assets to disk.
 *
 */
public abstract class VirtualServicePersister {

	static final PGLoggingResources LOG_RES = new PGLoggingResources(VirtualServicePersister.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	static WmJournalLogger logger = LOG_RES.logger();

	/**
	 * Subclasses supply the target directory through getProxyLocation.
	 */
	protected VirtualServicePersister() {
	}

	/**
	 * Stores an entire deployed service (VSD, WSDL Jar).
	 *
	 * @param serviceInfo Deployed virtual service containing the virtual service
	 *                    descriptor
	 * @throws IOException Unable to store the virtual service descriptor or the jar
	 *                     file
	 */
	public void store(DeployedVsInfo serviceInfo) throws IOException {
		String serviceName = serviceInfo.getServiceName();
		byte[] vsd = serviceInfo.getVsdString().getBytes(StandardCharsets.UTF_8);
		// The VSD is written first because it deletes and recreates the service directory. Writing
		// WSDL assets after it keeps them from being wiped.
		storeVSD(serviceName, vsd);

		byte[] wsdlJar = serviceInfo.getWsdlJarBytes();

		if (wsdlJar != null) {
			// Persist the WSDL files in the WSDL Jar
			WSDLAssetPersister assetPersister = new WSDLAssetPersister(serviceName, wsdlJar) {
				@Override
				protected File getVSDLocation() {
					return VirtualServicePersister.this.getProxyLocation();
				}
			};

			assetPersister.store();
		}
	}

	/**
	 * Stores an entire PG service (Service descriptor).
	 *
	 * @param proxyService Proxy virtual service containing the virtual service
	 *                     descriptor
	 * @throws IOException Unable to store the virtual service descriptor
	 */
	public void store(Service proxyService) throws IOException {
		store(new DeployedVsInfo(proxyService));
	}

	/**
	 * Stores a virtual service descriptor to disk.
	 *
	 * @param serviceName The name of the service.
	 * @param vsdElement  The service descriptor element to store.
	 */
	public void storeVSD(String serviceName, OMElement vsdElement) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			vsdElement.serialize(baos);
			storeVSD(serviceName, baos.toByteArray());
		} catch (XMLStreamException e) {
			// On a serialization failure nothing is written and only an error is logged.
			logger.error("0050.0046", new Object[] { serviceName, e.getMessage() });
		}
	}

	/**
	 * Stores the virtual service descriptor to disk.
	 *
	 * @param serviceName The name of the service.
	 * @param bytes       The byte representation of the service descriptor.
	 */
	private void storeVSD(String serviceName, byte[] bytes) {
		if (bytes == null) {
			logger.error("0050.0045", "null input for VS byte content");
			return;
		}
		// The whole directory is replaced on each store, so any file left from an earlier store is
		// removed.
		File serviceDir = getProxyLocation();

		// Remove the current directory if it exists
		if (serviceDir.exists() && !delete(serviceDir)) {
			logger.warn("0050.0100", new Object[] { serviceDir.getAbsoluteFile() });
		}

		// Re-add the directory after deletion
		if (!serviceDir.mkdirs()) {
			logger.warn("0050.0101", new Object[] { serviceDir.getAbsoluteFile() });
		}

		// This matches the <name>/<name>.xml layout that ProxyLoader.load(String) reads, provided
		// getProxyLocation returns the directory named after the service.
		File outputFile = new File(serviceDir, serviceName + ".xml");
		try (FileOutputStream fos = new FileOutputStream(outputFile)) {
			IOUtils.write(bytes, fos);
			fos.flush();
		} catch (Exception e) {
			// Write failures are logged, not rethrown, so store(DeployedVsInfo) raises no
			// IOException for the VSD.
			logger.error("0050.0046", new Object[] { serviceName, e.getMessage() });
		}

	}

	/**
	 * Gets the location of the asset file or directory.
	 *
	 * @return A reference to the virtual service directory on disk.
	 */
	protected abstract File getProxyLocation();

	/**
	 * Recursively deletes a directory and its contents.
	 *
	 * @param f The directory to delete.
	 * @return True if the directory itself was deleted; otherwise, false.
	 */
	private boolean delete(File f) {
		boolean ok = false;

		// Delete children
		if (f != null) {
			File[] files = f.listFiles();

			for (File file : files) {
				if (file.isDirectory()) {
					// The result of the nested delete is ignored. A leftover child shows up as the
					// parent's delete returning false.
					delete(file);

				} else {
					if (!file.delete()) {
						logger.warn("0050.0099", new Object[] { file.getAbsoluteFile() });
					}
				}
			}

			// Only this result is returned, so failed child deletes that were merely logged do not
			// affect it directly.
			ok = f.delete();

			if ((ok == false)) {
				logger.warn("0050.0099", new Object[] { f.getAbsoluteFile() });
			}
		}

		return ok;
	}
}
