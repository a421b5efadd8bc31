package com.zallador.pg.pgmen.events.smtp;

/**
 * ResourceContentTypes - enumeration maintaining supported attachment types.
 */
public enum ResourceContentTypes {
	/**
	 * Each constant carries the MIME type string that getMimeType returns for that attachment
	 * kind.
	 */
	ZIP("application/zip"),
	GZIP("application/gzip"),
	XML("text/xml");

	private String _mimeType = null;

	/** Enum constructor.
	 * @param mimeType - String; a mime type (no default); */
	ResourceContentTypes( String mimeType ) {
		_mimeType = mimeType;
	}

	/** Return a content type. */
	public String getMimeType() {
		return _mimeType;
	}
}
