package com.zallador.pg.diag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class FileResourceEntry extends ResourceEntry {

	protected File resourceFile = null;
	
	/**
	 * creates/initializes a FileResourceEntry object using the given resourceName for reference later and the 'file'
	 * object to provide the actual contents for the entry.
	 */
	public FileResourceEntry( String resourceName, File file ) { 
		super( resourceName );
		resourceFile = file;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		FileInputStream fis = null;
		// A missing or unreadable file yields null rather than an exception. The caller closes any
		// stream returned.
		if( resourceFile.exists() && resourceFile.canRead() ) {
			fis = new FileInputStream( resourceFile );
		}
		return fis;
	}

}
