package com.zallador.pg.axis2.stream;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.util.stax.wrapper.XMLStreamWriterWrapper;

/**
 * XML writer onto the output stream of a message, in the character set of the output format
 * (UTF-8 when it names none). Ending the document flushes what was written to the stream.
 */
public class StreamWriter extends XMLStreamWriterWrapper {

	public StreamWriter(OutputStream outStream, OMOutputFormat outputFormat) throws UnsupportedEncodingException {
		super(createWriter(outStream, outputFormat));
	}

	@Override
	public void writeEndDocument() throws XMLStreamException {
		super.writeEndDocument();
		flush();
	}

	private static XMLStreamWriter createWriter(OutputStream outStream, OMOutputFormat outputFormat)
			throws UnsupportedEncodingException {
		String encoding = outputFormat == null ? null : outputFormat.getCharSetEncoding();
		if (encoding == null) {
			encoding = "UTF-8";
		}
		OutputStreamWriter writer = new OutputStreamWriter(outStream, encoding);
		try {
			return XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
		} catch (XMLStreamException e) {
			throw new IllegalStateException(e);
		}
	}
}
