/*
 * Produces a plain-text summary of the running Integration Server through ServerAPI: the host
 * name, the config directory and the enabled packages. The text is rebuilt on each getInputStream
 * call. The config and package lookups are wrapped so that a failure writes its message and stack
 * trace into the text instead of ending the build.
 */
package com.zallador.pg.diag;

import com.wm.app.b2b.server.ServerAPI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class ISDetailsResourceEntry extends ResourceEntry {
	
	protected ByteArrayInputStream bais = null;

	public ISDetailsResourceEntry( String name ) {
		super( name );
	}


	@Override
	protected InputStream getInputStream() throws IOException {
		buildISDetails();
		return bais;
	}


	private void buildISDetails() throws IOException {
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		
		pw.println( " Integration Server Misc Details\t\t" + (new Date()).toString() );
		pw.println( "================================" );
		
		// This call is outside any try, so an exception here propagates out of getInputStream.
		pw.println( "Server host: " + ServerAPI.getServerName() );
		pw.println( "" );

		String cfgPath = null;
		try {
			 File cfgDir = ServerAPI.getServerConfigDir();
			 // A null config directory is shown as "?".
			 cfgPath = cfgDir == null ? "?" : cfgDir.getAbsolutePath();
			 pw.println( "Config dir:" + cfgPath );
			 
		} catch( Exception e ) {
			pw.println( "Exception looking up cfgPath: " + e.getMessage() );
			pw.println( ResourceEntry.stackTraceToString( e ) );
		}

		pw.println( "" );
		pw.println( "Enabled Packages" );
		pw.println( "----------------" );

		String[] packages = null;
		try {
			packages = ServerAPI.getEnabledPackages();
			if( packages != null ) {
				for( String pkg : packages ) {
					pw.println( "\t" + pkg );
				}
			}
		} catch( Exception e ) {
			pw.println( "Exception looking up enabled packages. " + e.getMessage() );
			pw.println( ResourceEntry.stackTraceToString( e ) );
		}

		// getBytes uses the platform default charset.
		bais = new ByteArrayInputStream( sw.toString().getBytes() );
	}

	


}
