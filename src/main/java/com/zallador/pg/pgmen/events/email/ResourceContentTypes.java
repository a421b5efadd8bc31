/*
 * Maps each attachment content type constant to its MIME type string, which getMimeType returns.
 */
package com.zallador.pg.pgmen.events.email;

/**
 * Resource Content Types.
 */

public enum ResourceContentTypes {
	
	ZIP("application/zip"),
	GZIP("application/gzip"),
	XML("text/xml"),
	TEXT("text/plain");
	
	private String _mimeType = null;
	
	private ResourceContentTypes(String mimeType) {
		_mimeType = mimeType;
	}

	public String getMimeType() {
		return _mimeType;
	}
	
	

}
