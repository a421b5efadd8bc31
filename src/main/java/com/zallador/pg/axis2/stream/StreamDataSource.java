/*
 * Supplies the content of the "data" element from a StreamReader built over the request stream, so
 * the payload can be written out directly. Byte output writes the reader's data string when there
 * is one and otherwise copies the underlying input stream. Character output copies the reader's
 * Reader. getReader hands back the StreamReader itself as the XMLStreamReader, and writing to an
 * XMLStreamWriter is refused.
 */
package com.zallador.pg.axis2.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMDataSource;
import org.apache.axiom.om.OMOutputFormat;

public class StreamDataSource  implements OMDataSource {
	protected String localName;
	protected StreamReader streamReader = null;
	
	/**
	 * The only call that can fail here is the StreamReader construction, which is why the
	 * constructor declares UnsupportedEncodingException for the given encoding.
	 */
	public StreamDataSource(InputStream inputStream, String localName,String encoding ) throws UnsupportedEncodingException {
		this.localName = localName;
		streamReader = new StreamReader(inputStream, encoding);
	}
	@Override
	public void serialize(OutputStream output, OMOutputFormat format) throws XMLStreamException {
		 try {
			 if(streamReader==null){
				 System.err.println("inputStream in StreamDataSource is null");
			 }else{
				 byte bytes[]=null;
				 // A data string, when present, wins over the stream. It is encoded with the
				 // format's encoding, or the platform default charset when none is set.
				 String data = streamReader.getData();
				 if (null != data){
					 String charset = (format == null) ? null : format.getCharSetEncoding();
					 bytes = (charset == null) ? data.getBytes() : data.getBytes(charset);
					 output.write(bytes);
				 }else{
					 InputStream inputStream = streamReader.getInputStream();
					 if (null != inputStream) {
						 // The copy runs in 4096-byte chunks until read returns -1 at end of
						 // stream. The input stream is left open.
						 int len = 0;
						 int bufSz=StreamConstants.BUFFER_SIZE;
						 byte[] buf = new byte[bufSz];
						 do {
							 len = inputStream.read(buf, 0, bufSz);
							 if (len > 0) {
								 output.write(buf, 0, len);
							 }
						 } while (len > 0);
					 }
				 }
			 }
		 } catch (IOException e) {
			 throw new XMLStreamException(e);
		 }
	}
	
	@Override
	public void serialize(Writer writer, OMOutputFormat format) throws XMLStreamException {
		try {
			// Unlike the byte variant, this ignores the format and the data string and copies only
			// from the reader's Reader. A null Reader writes nothing.
			Reader reader = streamReader.getReader();
			int sz=StreamConstants.BUFFER_SIZE;
			int len=0;
			if(reader!=null){
				char cbuf[] = new char[sz];
				do {
					len  = reader.read(cbuf, 0, sz);
					if (len > 0) {
						writer.write(cbuf, 0, len);
					}
				} while (len > 0);
			}
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}
	
	@Override
	public void serialize(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
	    // Always fails with an unchecked RuntimeException, so this content cannot be written
	    // through an XMLStreamWriter.
	    throw new RuntimeException("serialize(XMLStreamWriter) not supported");
	}
	
	@Override
	public XMLStreamReader getReader() throws XMLStreamException {
		 return streamReader ;
	}
}
