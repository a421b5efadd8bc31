package com.zallador.pg.axis2.formatter;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.MultipartFormDataFormatter;

/*
 * Multipart form-data formatter that builds the content type from the
 * media type, the format's character encoding and the MIME boundary.
 */

public class PGMultipartFormDataFormatter extends MultipartFormDataFormatter {

	@Override
	public String getContentType(MessageContext msgCtxt, OMOutputFormat format, String soapActionString) {
		String contentType = (String) msgCtxt.getProperty(org.apache.axis2.Constants.Configuration.CONTENT_TYPE);
		String encoding = format.getCharSetEncoding();
		// Keep only the media type, then append charset (if present) and boundary.
		int semiColonIndex = contentType.indexOf(";");
		if (semiColonIndex == -1) {
			semiColonIndex = contentType.length();
		}
		contentType = contentType.substring(0, semiColonIndex);
		if (encoding != null) {
			contentType += ("; charset=" + encoding);
		}
		contentType += ("; boundary=" + format.getMimeBoundary());
		return contentType;
	}
}
