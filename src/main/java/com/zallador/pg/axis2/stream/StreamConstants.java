package com.zallador.pg.axis2.stream;

import javax.xml.namespace.QName;

public interface StreamConstants {
	String ROOT_DATA_TAG = "data";
	/**
	 * Has no namespace; the formatter looks the element up by this same QName.
	 */
	public final QName ROOT_DATA_QNAME = new QName(ROOT_DATA_TAG);
	String TEXT_CONTENT_TYPE = "vnd.sag.cloudstreams";
	String BINARY_CONTENT_TYPE = TEXT_CONTENT_TYPE + "+binary";
	String BASE64_ENCODED ="base64";
	/**
	 * Chunk size for stream copies and initial output buffer.
	 */
	int BUFFER_SIZE = 4096;
}
