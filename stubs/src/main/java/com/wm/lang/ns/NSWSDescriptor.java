// Stands in for the host server's com.wm.lang.ns.NSWSDescriptor: a web service descriptor of the server's namespace.
package com.wm.lang.ns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A web service descriptor: its WSDL and the documents the WSDL imports, by location.
 */
public class NSWSDescriptor {

	private final byte[] wsdl;

	private final Map<String, byte[]> imports = new ConcurrentHashMap<String, byte[]>();

	public NSWSDescriptor(byte[] wsdl) {
		this.wsdl = wsdl;
	}

	public void addImport(String location, byte[] document) {
		imports.put(location, document);
	}

	/**
	 * Returns the imported document at the location, or the WSDL itself when the location is null.
	 */
	public byte[] writeWSDLAsBytes(String importLocation) throws NSException {
		if (importLocation == null) {
			return wsdl;
		}
		byte[] document = imports.get(importLocation);
		if (document == null) {
			throw new NSException("No document at " + importLocation);
		}
		return document;
	}
}
