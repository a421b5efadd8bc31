package com.zallador.pg.pgmen.events.smtp;

import java.util.Map;

/**
 * Holds the mapping from resource MIME types to message type suffixes.
 */
public class EmailResourceHandler {
	public static final String BEAN_NAME = "EmailResourceHandler";
	
	/**
	 * Keys are MIME type strings and values are the suffixes getMTSuffix returns. The field stays
	 * null until set.
	 */
	protected Map<String, String> _resourceMimeTypes = null;

	public Map<String, String> getResourceMimeTypes() {
		return _resourceMimeTypes;
	}

	public void setResourceMimeTypes(Map<String, String> mimeTypes) {
		_resourceMimeTypes = mimeTypes;
	}
}
