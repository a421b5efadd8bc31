/*
 * Writes a service's archive bytes into that service's existing folder under the proxy directory,
 * then unpacks them there. store finds the folder through getVSDLocation. storeBytes then saves
 * the bytes as the service name plus ".jar" and extracts each entry next to that file. The service
 * folder is never created here: if it is missing, store returns false and nothing is written.
 */
package com.zallador.pg.config;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang.StringUtils;

public class WSDLAssetPersister {
	
	static final PGLoggingResources LOG_RES= new PGLoggingResources(WSDLAssetPersister.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	static WmJournalLogger logger = LOG_RES.logger();

	String serviceName;
	byte[] bytes;

	public WSDLAssetPersister(String serviceName, byte[] bytes) {
		this.serviceName = serviceName;
		this.bytes = bytes;
	}

	/**
	 * Returns false when bytes is null, when the service folder is missing, or when bytes is
	 * empty. Otherwise it returns the extraction result, which is always true once extraction
	 * finishes without throwing.
	 */
	public boolean store() throws IOException {
		boolean isStored = false;
		if (null != bytes) {
			File serviceDir = getVSDLocation();
			if (null != serviceDir) {
				isStored = storeBytes(bytes, serviceDir);
			}
		}
		return isStored;
	}

	protected File getVSDLocation() {
		ProxyLoader loader = (ProxyLoader) ConfigUtil.getInstance().getBean("proxyLoader");
		String proxyDir = loader.getProxyLocation();
		// An empty proxy location falls back to the default directory; for example, default "/vs"
		// and service "orders" give "/vs/orders".
		if (StringUtils.isEmpty(proxyDir)) {
			proxyDir = loader.getDefaultVirtualServiceDirectory();
		}
		File serviceDir = new File(proxyDir, serviceName);
		// The folder is only looked up, not created, so a missing folder is logged as a warning
		// and yields null.
		if (serviceDir.exists()) {
			logger.debug("0050.0072", new Object[]{serviceName, serviceDir.getAbsolutePath()});
			return serviceDir;
		} else {
			logger.warn("0050.0071", serviceName);
		}
		return null;
	}

	protected boolean storeBytes(byte[] bytes, File destination) throws IOException {
		boolean isStored = false;
		
		if (null != bytes && bytes.length > 0) {
			String jarName = serviceName + ".jar";
			File wsdlAssetsFile = persistJarBytes(jarName, bytes, destination);
			isStored = extractJarContentsTo(wsdlAssetsFile, destination);
		}
		return isStored;
	}

	/**
	 * Any existing file with the same name is overwritten, and the stream is closed in finally
	 * even if the write throws.
	 */
	protected File persistJarBytes(String inJarName, byte[] inBytes, File inJarDir) throws IOException {
		File returnFile = new File(inJarDir, inJarName);
		FileOutputStream tmpFos = null;

		try {
			tmpFos = new FileOutputStream(returnFile);
			tmpFos.write(inBytes);
		} finally {
			if (null != tmpFos) {
				tmpFos.close();
			}
		}
		return returnFile;
	}

	protected boolean extractJarContentsTo(File inJarName, File inDestDir) throws IOException {
		JarFile jarFile = null;
		boolean rc = false;

		try {
			jarFile = new JarFile(inJarName);
			rc = extractJarContentsTo(jarFile, inDestDir);
		} finally {
			if (null != jarFile) {
				jarFile.close();
			}
		}
		return rc;
	}

	protected boolean extractJarContentsTo(JarFile inJar, File inDestDir) throws IOException {
		Enumeration en = inJar.entries();

		while (en.hasMoreElements()) {
			JarEntry nextEntry = (JarEntry) en.nextElement();
			// The entry name is appended to the destination path before canonicalizing, so a name
			// such as "../x" resolves above inDestDir and fails the prefix check below.
			File entryDestFile = new File(assembleFullEntryName(nextEntry, inDestDir));

			// skip entries that would be written outside the destination directory
			if (!entryDestFile.getCanonicalPath().startsWith(inDestDir.getCanonicalPath() + File.separator)) {
				continue;
			}

			// Directory entries are created with mkdirs. For a file entry, ensureParentDirs
			// returns true only when the target already exists as a directory, and then no content
			// is written.
			if (nextEntry.isDirectory()) {
				entryDestFile.mkdirs();
			} else if (!ensureParentDirs(entryDestFile)) {
				extracyJarEntry(inJar, nextEntry, entryDestFile);
			}
		}
		return true;
	}

	protected String assembleFullEntryName(JarEntry inEntry, File inDestDir) {
		return inDestDir + File.separator + inEntry.getName();
	}

	protected boolean ensureParentDirs(File inTargetFile) {
		boolean rc = false;

		// mkdir and mkdirs return false when the directory already exists, so the warning can also
		// appear in that ordinary case; it never stops extraction.
		if (inTargetFile.isDirectory()) {
			// We are dealing with a directory; ensure that it is created
			if (!inTargetFile.mkdir()) {
				//ignoring 
				logger.warn("0050.0101", new Object[]{inTargetFile.getAbsoluteFile()});
			}
			rc = true;
		} else {

			// Not a directory, so create its parent directories
			if (!inTargetFile.getParentFile().mkdirs()) {
				//ignoring
				logger.warn("0050.0101", new Object[]{inTargetFile.getParentFile().getPath()});
			}
		}
		return rc;
	}

	protected void extracyJarEntry(JarFile inJar, JarEntry inEntry, File inDestFile) throws IOException {
		FileOutputStream fos = null;
		InputStream is = null;
		// Copies in 4 KB chunks until read returns -1 at the end of the entry.
		byte[] buf = new byte[1024 * 4];
		int len = 0;

		try {
			is = inJar.getInputStream(inEntry);
			fos = new FileOutputStream(inDestFile);
			do {
				len = is.read(buf);
				if (len > 0) {
					fos.write(buf, 0, len);
				}
			} while (len > 0);
		} finally {
			// The nested finally closes the output stream even when closing the input stream
			// throws.
			try {
				if (null != is) {
					is.close();
				}
			} finally {
				if (null != fos) {
					fos.close();
				}
			}
		}
	}
}
