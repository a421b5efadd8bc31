package com.zallador.pg.diag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ZipBuilder is responsible for Compressing (ZIP) certain Resources into a Zip file, and then providing an inputstream 
 * that is connected to that Zip file.
 */
class DiagnosticZipBuilder {

	/**
	 * Zipped in insertion order. After a full pass, currentEntryIndex goes back to -1 so the
	 * builder can run again.
	 */
	protected List<ResourceEntry> entries;
	protected ResourceEntry currentResource ;
	protected int currentEntryIndex ;
	protected ZipOutputStream zipOutStream;
	
	public DiagnosticZipBuilder() {
		entries = null;
		currentResource = null;
		// -1 means no entry is open. The first advance moves to index 0.
		currentEntryIndex = -1;
		zipOutStream = null;
		entries = new ArrayList<ResourceEntry>();
	}
	
	/**
	 * Remembers data from the given resource that will be zipped at a later time.
	 * Does nothing if given resource data is null;
	 * @param resource
	 */
	public void addResource( ResourceEntry resource ) {
		if( resource != null ) {
			entries.add( resource );
		}
	}
	
	/**
	 * Remembers data from the Resources listed in the Collection that will be zipped at a later time.
	 * Does nothing if given resource data is null;
	 * 
	 * @param resources a Collection of ResourceEntry objects.
	 */
	public void addResources( Collection<ResourceEntry> resources ) {
		if( resources != null ) {
			entries.addAll( resources );
		}
	}

	/**
	 * Compresses everything in the list, and returns an InputStream that can be used as a data source. 
	 *   
	 * @param tempFile - the temp file that the contents will be written to and read from.
	 * @throws IOException  
	 * @return an InputStream connected to the Compressed data.
	 */
	InputStream getCompressedDataStream( File tempFile ) throws IOException { 
		
		FileOutputStream outStream = null; 
		FileInputStream inStream = null;
		
		try {
			outStream = new FileOutputStream( tempFile );
			zipOutStream = new ZipOutputStream( outStream );
			currentResource = null;
			currentEntryIndex = -1;
			
			// Each write also advances to the next entry, so the loop ends once the list is
			// exhausted. An empty list produces a zip with no entries.
			do {
				if( currentResource == null ) {
					advanceToNextZipEntry();
				}
				
				writeCurrentEntryToOutStream();
	
			} while( currentResource != null );
			
		} finally {
			zipOutStream.flush();
			zipOutStream.close();
			if( outStream != null ) {
				outStream.close();
			}
		}
		
		// Read back only after close, because close is what writes the zip's central directory.
		inStream = new FileInputStream( tempFile );
		return inStream;
	}

	/**
	 * Closes the current zipOutputStream entry, and then prepares the next one for zipping. If there
	 * are no more entries to be processed - the completed/empty state of the class will be reflected by setting currentResource to null.
	 * 
	 * @throws IOException
	 */
	private void advanceToNextZipEntry() throws IOException {
		
		if( currentResource != null ) {
			// Closes whatever getInputStream returns, then ends the zip entry so the next
			// putNextEntry starts a new one.
			InputStream resourceStream = currentResource.getInputStream();
			if( resourceStream != null ) {
				resourceStream.close();
			}
			zipOutStream.closeEntry();
		}
		
		currentEntryIndex++;
		if( currentEntryIndex < entries.size() ) {
			currentResource = entries.get( currentEntryIndex );
			// Entry names must be unique; ZipOutputStream throws ZipException on a duplicate name.
			ZipEntry ze = new ZipEntry( currentResource.getName() );
			zipOutStream.putNextEntry( ze );
		} else {
			currentResource = null;
			currentEntryIndex = -1;
		}
	}
	
	/**
	 * Writes the currentResource to the zipOutStream.
	 */
	private void writeCurrentEntryToOutStream() throws IOException {
		if( currentResource != null ) {
			int bufferSize = 4096;
			// A null stream, such as from a missing or unreadable file, leaves an empty entry in
			// the zip.
			InputStream resourceStream = currentResource.getInputStream();
			
			try {
				if( resourceStream != null ) {
					byte[] buffer = new byte[bufferSize];
					int len;
					do {
						len = resourceStream.read( buffer );
						if( len > 0 ) {
							zipOutStream.write( buffer, 0 , len );
						}
					} while( len > 0 );
				}
			} finally {
				if( resourceStream != null ) {
					resourceStream.close();
				}
				// Advancing here, rather than in the caller, is what moves the outer loop forward.
				// It runs even if reading failed.
				advanceToNextZipEntry();
				zipOutStream.flush();
			}
		}
	}
	
	/**
	 * closes the zipOutputStream that this class was using. 
	 * @throws IOException
	 */
	public void close() throws IOException {
		advanceToNextZipEntry();

		if( zipOutStream != null ) {
			zipOutStream.flush();
			zipOutStream.close();
		}
	}
}
