/*
 * Builds an XML-style listing of every file and directory under the Integration Server home
 * directory and serves it as the contents of one zip entry. The home path comes from the
 * constructor or, if that is null, from the watt.server.homeDir system property. Each call to
 * getInputStream rebuilds the listing by walking the tree recursively. The fileId counter is
 * shared across those calls and is not reset by buildManifest.
 */
package com.zallador.pg.diag;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DirectoryManifestEntry extends ResourceEntry {
	
	protected static final String SPACES = "                                                                             ";
	/**
	 * A year-first pattern with milliseconds and a zone offset, so within one zone the text sorts
	 * in time order.
	 */
	protected final SimpleDateFormat sortableDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	protected ByteArrayInputStream bais = null;
	protected File isHomeDir = null;
	/**
	 * Length of the absolute home path, used to strip the home prefix and its separator from each
	 * listed name.
	 */
	protected int isHomePathLen = 0;
	protected int fileId = 0;
	private static final String IS_HOME_KEY = "watt.server.homeDir";
	
	public DirectoryManifestEntry( String name, String isHomePath ) {
		super( name );
		
		// If neither the argument nor the property gives a path, isHomeDir stays null and the
		// manifest only reports that the directory is unknown.
		if( isHomePath == null ) {
			isHomePath = System.getProperty( IS_HOME_KEY );
		}
		
		if( isHomePath != null ) {
			isHomeDir = new File( isHomePath );
			isHomePathLen = isHomeDir.getAbsolutePath().length();
		}
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		// The listing is rebuilt here, so it reflects the disk at the time the zip is written
		// rather than at construction.
		buildManifest();
		return bais;
	}

	private void buildManifest() throws IOException {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		
		pw.println("<fileList>");
		
		if( isHomeDir == null ) {
			pw.println("Unable to determine Integration Server directory" );
			
		} else if( isHomeDir.exists() ) {
			logFileDetails( pw, isHomeDir, 0 );
		
		} else {
			pw.println( isHomeDir.getAbsolutePath() + " does not exist!" );
		}
		
		pw.println("</fileList>");

		// getBytes uses the platform default charset.
		bais = new ByteArrayInputStream( sw.toString().getBytes() );
	}
	
	
	/**
	 * recursively prints out a line for each file and directory under the given File object.
	 * Each line is formatted as an XML <i>file</i> element using the following XSD:
	 * 
	 *  	<xsd:element name="fileList">
     *      <xsd:complexType>
     *       <xsd:sequence>
     *        <xsd:element ref="file"/>
     *      </xsd:sequence>
     *     </xsd:complexType>
     *  	</xsd:element>
     *  	<xsd:element name="file">
     *      <xsd:complexType>
     *      <xsd:attribute name="id" type="xsd:nonNegativeInteger" use="required" />
     *      <xsd:attribute name="parentId" type="xsd:nonNegativeInteger" use="required"/>
     *      <xsd:attribute name="name" type="xsd:string" use="required"/>
     *      <xsd:attribute name="bytes" type="xsd:nonNegativeInteger" use="required"/>
     *      <xsd:attribute name="size" type="xsd:string" use="required"/>
     *      <xsd:attribute name="attr" type="xsd:string" use="required"/>
     *      <xsd:attribute name="modified" type="xsd:string" use="required"/>
     *    </xsd:complexType>
     *  </xsd:element>
     *   
	 * */
	private void logFileDetails( PrintWriter pw, File currentFile, int parentId ) throws IOException {
		// Ids follow a depth-first pre-order. currentId keeps this entry's id because the
		// recursive calls below keep advancing fileId, and children need it as their parentId.
		fileId++;
		int currentId = fileId;
		
		// For example, a file that is readable but not writable gets "R-".
		String access = (currentFile.canRead()? "R" : "-") +  (currentFile.canWrite() ? "W" : "-");
		String sz = getSize(currentFile);
	
		String fileName = null;
		boolean isDir = currentFile.isDirectory();
		if( isDir ) {
			String p = currentFile.getAbsolutePath();
			// The home directory itself is no longer than isHomePathLen, so it is shown in full.
			// Subdirectories lose the prefix: with home /opt/is (length 7), /opt/is/logs becomes
			// [logs].
			if( p.length() < isHomePathLen + 1 ) {
				fileName = "[" + p  + "]";
			} else {
				fileName = "[" + p.substring( isHomePathLen+1 )  + "]";
			}
		} else {
			fileName = currentFile.getAbsolutePath().substring( isHomePathLen+1 );
		}
		
		Date modDate = new Date( currentFile.lastModified() );
		
		pw.println( "<file id=\"" + fileId + "\" parentId=\"" + parentId + "\" name=\"" + fileName + "\" bytes=\"" + currentFile.length() + "\" size=\"" + sz + "\" attr=\"" + access + "\" modified=\"" + sortableDate.format( modDate ) + "\"/>");

		if( isDir ) {
			// listFiles returns null on an I/O error, and the children are then skipped.
			File[] kids = currentFile.listFiles();
			if( kids != null ) {
				for( File kid : kids ) {
					logFileDetails( pw, kid, currentId );
				}
			}
		}
	}

	
	private String getSize( File file ) {
		
		String estSz = null;
		
		if( file.isDirectory() ) {
			estSz = "";
			
		} else {
			long len = file.length();
			// The Mb threshold is 1024*1000 bytes, and integer division truncates. For example,
			// 1,500 bytes gives "1 Kb" and 2,048,000 gives "2 Mb".
			if( len > 1024*1000 ) {
				estSz = (len/(1024*1000)) + " Mb";
			} else if( len > 1024 ) {
				estSz = (len/1024) + " Kb";
			} else {
				estSz = len + " bytes";
			}
		}
		
		return estSz;
	}
}
