package com.zallador.pg.diag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * DiagnosticManager is responsible for collecting|aggregating files|data for
 * use in debugging IS instances.
 * 
 * client Code
 *  <code>
 * 		DiagnosticManager diagMgr = new DiagnosticManager();
 * 		byte[] data = diagMgr.getDiagnosticDataAsBytes( true );
 * </code>
 */
public class DiagnosticManager {
	
	/**
	 * Holds every resource registered by the constructor. They are zipped in the order they were
	 * added.
	 */
	protected DiagnosticZipBuilder zipReader = null;
	protected String isHomePath = null;
	protected File tempZipFile = null;
	
	/** 
	 * Construct a default DiagnosticManager instance.  
	 */
	public DiagnosticManager() {
		super();
		zipReader = new DiagnosticZipBuilder();
		// Registration happens once per instance. Each call to getDiagnosticDataAsBytes zips this
		// same set again.
		registerDataSources();
	}
	
	/**
	 * Construct a DiagnosticManager using the specified isHomePath for its Integration Server Home directory.
	 * @param isHome the Integration Server home path, may be null. 
	 */
	public DiagnosticManager( String isHome ) {
		super();
		isHomePath = isHome;
		zipReader = new DiagnosticZipBuilder();
		registerDataSources();
	}
	
	/**
	 * Registers the various types of data entries that will need zipping up with the underlying ZipBuilder instance.
	 * The IS home path is passed to the handlers that need it. It can be null, in which case those handlers
	 * fall back to the watt.server.homeDir system property.
	 */
	private void registerDataSources() {
		// The manifest is added first, so it is the first entry in the zip, ahead of the collected
		// files.
		DirectoryManifestEntry fileManifest = new DirectoryManifestEntry("fileList.xml", isHomePath);
		zipReader.addResource(fileManifest);

		FileResourcesCollector fileCollector = new FileResourcesCollector(isHomePath);
		zipReader.addResources(fileCollector.getResources());
		
		// This entry takes its MBean snapshot when it is constructed, not when the zip is written.
		JVMResourceEntry jvmMbeans = new JVMResourceEntry("jvm/mbeans.txt");
		zipReader.addResource(jvmMbeans);
		
		SystemPropertiesResourceEntry sysProps = new SystemPropertiesResourceEntry("jvm/system-properties.txt");
		zipReader.addResource(sysProps);
		
		ISDetailsResourceEntry isDetails = new ISDetailsResourceEntry("is/general-details.txt");
		zipReader.addResource(isDetails);
	}
	
	/**
	 * <p/>
	 * Returns the zip contents in bytes, ready to be written out to an outputStream for transmission.
	 * @param deleteTempFile if true, the tempfile in which the zip contents were stored will be deleted after the diag data has been retrieved.
	 *
	 * note: if the environment supports multiple client requests, there are synchronization issues that will need
	 * addressing. 
	 */
	public byte[] getDiagnosticDataAsBytes( boolean deleteTempFile ) throws IOException {
		byte[] bytes = null;
		InputStream inputStream = null;
		// Reuses the previous temp file if it still exists, so a kept file is overwritten by the
		// next call.
		File tempFile = getTempZipFile();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			inputStream = zipReader.getCompressedDataStream( tempFile );
			
			int sz = 4096;
			byte[] buffer = new byte[sz];
			int len = 0;
			
			// A read returning 0 or -1 ends the copy.
			do {
				len = inputStream.read( buffer );
				if( len > 0 ) {
					baos.write( buffer,  0,  len );
				}
			} while( len > 0 );
			
		} finally {
			if( inputStream != null ) {
				inputStream.close();
			}
			
			// Runs in finally, so the temp file is also removed when zipping fails. Clearing
			// tempZipFile makes the next call create a fresh file.
			if( deleteTempFile ) {
				tempFile.delete();
				tempZipFile = null;
			} else {
				// A kept file is not cleaned up here; its path is only reported on stderr.
				System.err.println( "SMG diagnostic file produced. " + tempFile.getAbsolutePath() );
			}
		}
		
		bytes = baos.toByteArray();
		return bytes;
	}

	/**
	 * gets a temp File handle in the temp directory.
	 */
	public File getTempZipFile() throws IOException {
		
		// Also recreates the file when it was deleted outside this class.
		if( tempZipFile == null || ! tempZipFile.exists() ) {
			tempZipFile = File.createTempFile("SMG_diag", ".zip");	
		} 
		return tempZipFile;
	}
}
