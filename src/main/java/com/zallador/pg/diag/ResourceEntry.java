package com.zallador.pg.diag;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * One entry of the diagnostics zip: the name (path) it gets in the zip and the stream that gives
 * its contents.
 */
public abstract class ResourceEntry {

	protected String name = null;

	/**
	 * @param name the name (path) of the entry in the zip, for example "jvm/mbeans.txt"
	 */
	public ResourceEntry( String name ) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the contents of the entry, or null when there are none; the caller closes the stream
	 */
	protected abstract InputStream getInputStream() throws IOException;

	/**
	 * @return the stack trace of the exception as it would be printed, for writing into an entry
	 */
	public static String stackTraceToString( Throwable e ) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		e.printStackTrace( pw );
		pw.flush();
		return sw.toString();
	}
}
