/*
 * Stand-in for the host Axis2 build's multipart parser for Axis2 HTTP requests (stock
 * axis2-transport-http 1.6.2 has none). The parsing is commons-fileupload's.
 */
package org.apache.axis2.transport.http.server.fileupload;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;

public class AxisHttpFileUpload extends FileUpload {

	public AxisHttpFileUpload(FileItemFactory fileItemFactory) {
		super(fileItemFactory);
	}
}
