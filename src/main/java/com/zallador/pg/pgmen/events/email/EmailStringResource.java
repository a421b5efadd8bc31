package com.zallador.pg.pgmen.events.email;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;

/**
 * Text attachment sent as plain text or compressed into a ZIP or GZIP file, chosen by content
 * type.
 */
public class EmailStringResource extends EmailResource{
	private static final long serialVersionUID = 1L;
	private String _content = null;  //it is assumed that the String contains text by default

	/**
	 * Creates a resource for the email.
	 * @param name - the resource name
	 * @param content - the resource content
	 * @param contentType - the content type: null is treated as plain text
	 */
	public EmailStringResource(String name, String content, ResourceContentTypes contentType){
		super(name, contentType);
		if(null == content) { //does not make sense to have a null content - let's make it an empty string 
			content = "";
		}
		this._content = content;				
	}

	/**
	 * in case that the contentType is ZIP or GZIP, compresses the content, assigns the matching mime type
	 * and appends the matching suffix to the resource name; otherwise the content is attached as plain text.
	 * @throws IOException 
	 */
	@Override
	public DataSource getDataSource() throws IOException{
		// The data source is built once and cached, which also keeps the name suffix from being
		// appended twice. A content type other than null, XML, TEXT, ZIP or GZIP leaves it null,
		// and null is returned.
		if(null == _dataSource) {
			if((null == _contentType) || (_contentType == ResourceContentTypes.XML) || (_contentType == ResourceContentTypes.TEXT)) {
				_dataSource = new PlainTextDataSource(_resourceName, _content);
			}
			else { //compress and set the compressed mime type
				ByteArrayDataSource byteDS = null;
				ByteArrayInputStream bais = null;
				ByteArrayOutputStream baos = null;
				BufferedInputStream bufInStream = null; 
				BufferedOutputStream bufOutStream = null;
				if(ResourceContentTypes.ZIP == _contentType) {
					baos = new ByteArrayOutputStream();
					ZipOutputStream zipOut = new ZipOutputStream(baos);
					ZipEntry zEntry = new ZipEntry(_resourceName);
					zipOut.putNextEntry(zEntry);
					// The buffer sits on top of the ZIP stream, so it must be flushed before
					// closeEntry, or its bytes would miss the entry.
					bufOutStream = new BufferedOutputStream(zipOut, 4096);
					bufOutStream.write(_content.getBytes("UTF-8"));  //the content is written UTF-8 encoded
					bufOutStream.flush();
					zipOut.closeEntry();
					// Closing writes the rest of the archive; the bytes are taken only after this.
					zipOut.close();
					baos.close();
					byte[] compData = baos.toByteArray();
					bais = new ByteArrayInputStream(compData);
					bufInStream = new BufferedInputStream(bais);
					byteDS = new ByteArrayDataSource(bufInStream, _contentType.getMimeType());
					// The name gains a dot and the type suffix, so "report" becomes "report."
					// followed by the result of getMTSuffix. _resourceName is updated so later
					// callers see the new name.
					String zipName =  _resourceName + "." + BaseEmailFormatter.getMTSuffix(_contentType);
					byteDS.setName(zipName);
					_resourceName = zipName;
					_dataSource = byteDS;
				}
				else if (ResourceContentTypes.GZIP == _contentType) {
					baos = new ByteArrayOutputStream();
					GZIPOutputStream zipOut = new GZIPOutputStream(baos);
					zipOut.write(_content.getBytes(Charset.forName("UTF-8")));  //the content is written UTF-8 encoded
					zipOut.flush();
					// Closing writes the GZIP trailer; reading baos before this would give an
					// incomplete stream.
					zipOut.close();
					baos.close();
					bais = new ByteArrayInputStream(baos.toByteArray());
					byteDS = new ByteArrayDataSource(bais, _contentType.getMimeType());
					String zipName =  _resourceName + "." + BaseEmailFormatter.getMTSuffix(_contentType);
					byteDS.setName(zipName);
					_resourceName = zipName;
					_dataSource = byteDS;
				}
			}
		}
		return _dataSource;
	}

}
