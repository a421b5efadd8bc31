/*
 * Email attachment built from a string. getDataSource creates a DataSource on its first call and
 * caches it: plain text for XML or a null content type, or in-memory zip or gzip bytes for those
 * types. In the compressed cases the resource is also renamed with the type's suffix. EmailSender
 * calls getDataSource before reading the name, so the attachment carries the new name.
 */
package com.zallador.pg.pgmen.events.smtp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;

import org.apache.axis.attachments.PlainTextDataSource;

public class EmailStringResource extends EmailResource {

	private static final long serialVersionUID = 1L;
	private String _content = null;

	/**
	 * @param name
	 * @param content
	 * @param contentType
	 */
	public EmailStringResource(String name, String content, 
			ResourceContentTypes contentType) {
		super(name, contentType);
		// Null content becomes "", so the attachment is empty rather than failing.
		if (content == null) content = "";
		_content = content;
	}

	@Override
	public DataSource getDataSource() throws IOException {
		if (_dataSource==null) {
			// Any content type other than XML, ZIP or GZIP leaves _dataSource null, and null is
			// returned.
			if (_contentType==null || (_contentType == ResourceContentTypes.XML)) {
				_dataSource = new PlainTextDataSource(_resourceName,_content);
			}
			else {
				ByteArrayDataSource byteDS = null;
				
				ByteArrayInputStream bais = null;
				ByteArrayOutputStream baos = null;
				BufferedInputStream bufInStream = null;
				BufferedOutputStream bufOutStream = null;
				
				if (ResourceContentTypes.ZIP == _contentType) {
					baos = new ByteArrayOutputStream();
					ZipOutputStream zipOut = new ZipOutputStream(baos);
					ZipEntry zEntry = new ZipEntry(_resourceName);
					zipOut.putNextEntry(zEntry);

					bufOutStream = new BufferedOutputStream( zipOut, 4096 );
					// getBytes uses the platform default charset, not the sender's configured
					// charset.
					bufOutStream.write( _content.getBytes() );
					bufOutStream.flush();
					
					zipOut.closeEntry();
					
					// Closing the zip stream writes the archive's central directory, so it must
					// come before toByteArray or the archive would be incomplete.
					zipOut.close();
					baos.close();
					
					byte[] compData = baos.toByteArray();						
					bais = new ByteArrayInputStream(compData);
					bufInStream = new BufferedInputStream(bais);
					byteDS = new ByteArrayDataSource(bufInStream,_contentType.getMimeType());
					String zipName = _resourceName + "." + BaseEmailFormatter.getMTSuffix(_contentType);
					byteDS.setName(zipName);
					// Renaming happens only on the first call because the data source is cached;
					// e.g. "requestPayload.<xml suffix>" gains a second suffix for the zip type.
					_resourceName = zipName;
					_dataSource = byteDS;
				}
				else if (ResourceContentTypes.GZIP == _contentType) {
					baos = new ByteArrayOutputStream();
					GZIPOutputStream zipOut = new GZIPOutputStream(baos);
					zipOut.write(_content.getBytes());
					zipOut.flush();
					zipOut.close();
					baos.close();
					
					bais = new ByteArrayInputStream(baos.toByteArray());
					byteDS = new ByteArrayDataSource(bais,_contentType.getMimeType());
					String zipName = _resourceName + "." + BaseEmailFormatter.getMTSuffix(_contentType);
					byteDS.setName(zipName);
					_resourceName = zipName;
					_dataSource = byteDS;
				}
			}
		}
		return _dataSource;
	}

}
