package com.zallador.pg.upgrade;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 
 * MediatorPackageResourceLoader is used to load specific configuration files from the WmMediator package archive. It operates on a single Packages archive.
 * 
 */
public class MediatorPackageResourceLoader {

	/** the archive file */
	private File pkgZipFile = null;

	/** caches the zip entries found by name */
	private Map<String, ZipEntry> cachedContent = null;

	/** The version of this package */
	private String packageVersion = null;

	/** contains the names of VSD's in this archive //config/proxies/*.xml */
	private Set<String> vsdNames = null;

	/** manifest attribute holding the package version */
	static final String VERSION_MANIFEST_ATTR = "version";

	/**
	 * Constructor
	 * 
	 * @param zipFile
	 * @throws IOException
	 */
	@SuppressWarnings("hiding")
	public MediatorPackageResourceLoader(File zipFile) throws IOException {
		this.pkgZipFile = zipFile;
		cachedContent = new HashMap<String, ZipEntry>();
		this.vsdNames = new HashSet<String>();
		// The whole archive is scanned once at construction, so an unreadable zip fails the
		// constructor with IOException.
		init();

	}

	/**
	 * Scans the archive for VSD's and the package version.
	 * 
	 * @throws IOException
	 * 
	 */
	private void init() throws IOException {
		ZipFile pkgZip = null;
		ZipEntry entry = null;
		String proxyPath = "config/proxies/";
		try {
			pkgZip = new ZipFile(this.pkgZipFile);
			Enumeration e = pkgZip.entries();
			while (e.hasMoreElements()) {
				entry = (ZipEntry) e.nextElement();
				String name = entry.getName();

				/*
				 * We Look out if this is a class directory, if it is we assume we got VSD's
				 */
				if (name.contains(proxyPath) && name.toLowerCase().endsWith(".xml")) {
					int ePos = name.indexOf("/", proxyPath.length());
					if (ePos > 0) {
						vsdNames.add(name);
					}
				} else if (name.startsWith("manifest.")) {
					// Only the first entry starting with "manifest." sets the version. Without
					// such an entry the version stays null.
					if (packageVersion == null) {
						setPackageVersion(pkgZip, entry);
					}
				}

			}//while ends
		} finally {
			if (pkgZip != null) {
				pkgZip.close();
			}
		}
	}//init ends

	/**
	 * Get the resource content as a String by name (should be a text file, eg a xml file)
	 * 
	 * @param resourceName
	 *            the name of the resource to fetch (eg. config/resources/pg-config.properties)
	 * @return the resource as String or null if it could not be found
	 * @throws IOException
	 *             when IO failed
	 */
	public String getResource(String resourceName) throws IOException {
		String resource = null;

		ZipEntry zipEntry = getZipEntry(resourceName);
		ZipFile zipFile = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;

		if (zipEntry != null) {
			try {
				zipFile = new ZipFile(pkgZipFile);
				in = zipFile.getInputStream(zipEntry);
				out = new ByteArrayOutputStream();
				// 1K read buffer
				final byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) >= 0)
					out.write(buffer, 0, len);
				out.flush();
				// The bytes are decoded with the platform default charset.
				resource = new String(out.toByteArray());
			} finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (zipFile != null) {
					zipFile.close();
				}
			}
		}

		return resource;
	}

	/**
	 * Looks up the archive entry with the given name, caching the entries found.
	 * 
	 * @param resourceName
	 * @return the entry or <code>null</code> if the archive does not contain it
	 * @throws IOException
	 */
	public ZipEntry getZipEntry(String resourceName) throws IOException {
		ZipFile pkgZip = null;
		ZipEntry entry = null;

		ZipEntry entryToReturn = null;

		// Only found entries are cached, so each lookup of a missing name scans the archive again.
		entryToReturn = cachedContent.get(resourceName);
		if (entryToReturn == null) {

			pkgZip = new ZipFile(this.pkgZipFile);
			try {
			Enumeration e = pkgZip.entries();
			while (e.hasMoreElements()) {
				entry = (ZipEntry) e.nextElement();
				String name = entry.getName();
				// check for the resource
				if (name.equals(resourceName)) {
					cachedContent.put(resourceName, entry);
					entryToReturn = entry;
					break;
				}
			}
			} finally {
				pkgZip.close();
			}
		}
		return entryToReturn;
	}

	/**
	 * Opens a stream on the given archive entry.
	 * 
	 * @param zipEntry
	 * @return the stream of the entry's content
	 * @throws IOException
	 */
	public InputStream getZipEntry(ZipEntry zipEntry) throws IOException {
		ZipFile pkgZip = null;
		InputStream zeInput = null;

		// Each call opens the zip file anew. The caller owns the returned stream and must close
		// it.
		final ZipFile zip = new ZipFile(this.pkgZipFile);
		pkgZip = zip;
		zeInput = new FilterInputStream(zip.getInputStream(zipEntry)) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					zip.close();
				}
			}
		};

		return zeInput;
	}

	/**
	 * @return the packageVersion
	 */
	public String getPackageVersion() {
		return packageVersion;
	}

	/**
	 * Parse a Values document from the <code>InputStream</code> of the manifest file obtained from the <code>ZipEntry</code>. Eventually set the version attribute of the archive
	 * 
	 * @param zf
	 *            the (opened) ZipFile instance (needed to obtain an InputStream from ZIP)
	 * @param ze
	 *            the <code>ZipEntry</code> of the manifest file
	 * @throws IOException
	 */
	private void setPackageVersion(ZipFile zf, ZipEntry ze) throws IOException {
		// zf must still be open; init closes it after the scan.
		InputStream in = zf.getInputStream(ze);
		XMLCoder coder = new XMLCoder();
		Values manifest = coder.decode(in);
		packageVersion = manifest.getString(VERSION_MANIFEST_ATTR);
	}//setPackageVersion ends

	/**
	 * @return the vsdNames
	 */
	public Set<String> getVSDNames() {
		// Returns the live set that was filled during init.
		return vsdNames;
	}

}//class ends
