/*
 * Axis2 message formatter that writes the outgoing body's "data" element as raw content instead of
 * a SOAP envelope. writeTo looks that element up. When it has a data source, the source writes its
 * own bytes; otherwise the element is serialized as a document through a StreamWriter over the
 * output. getBytes runs writeTo into a memory buffer. getContentType defaults to the text stream
 * type and appends the charset. The target address and SOAP action pass through unchanged.
 */
package com.zallador.pg.axis2.stream;

import com.webmethods.sc.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMDataSource;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.impl.llom.OMSourcedElementImpl;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.MessageFormatter;

public class StreamMessageFormatter implements MessageFormatter, StreamConstants {
	public StreamMessageFormatter() {
	}	
	
	@Override
	public byte[] getBytes(MessageContext messageContext,
			OMOutputFormat format) throws AxisFault {
		ByteArrayOutputStream baos = null;
		// Preserve is true so that writeTo calls serialize rather than serializeAndConsume, which
		// leaves the element readable after the bytes are taken.
		boolean preserve=true;
		try {
			baos = new ByteArrayOutputStream(StreamConstants.BUFFER_SIZE);
			writeTo(messageContext, format, baos, preserve);
            baos.flush();
            return baos.toByteArray();
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	@Override
	public void writeTo(MessageContext messageContext, OMOutputFormat format,
			OutputStream outputStream, boolean preserve) throws AxisFault {
		try {
			// When the body has no "data" child, or that child is not a sourced element, nothing
			// is written, but the stream is still flushed and possibly closed below.
			OMElement omRootElement = messageContext.getEnvelope().getBody().getFirstChildWithName(ROOT_DATA_QNAME);
			if(omRootElement!=null && omRootElement instanceof OMSourcedElementImpl){
				OMSourcedElementImpl omSourceImpl=(OMSourcedElementImpl)omRootElement;
				
				if(omSourceImpl.getDataSource() == null) {
					XMLStreamWriter streamWriter = getStreamWriter(outputStream, format);
					streamWriter.writeStartDocument();
					if (preserve) {
						omRootElement.serialize(streamWriter);
					} else {
						omRootElement.serializeAndConsume(streamWriter);
					}
					streamWriter.writeEndDocument();
				} else {
					if(omSourceImpl.getDataSource() instanceof OMDataSource){
						OMDataSource omDS = omSourceImpl.getDataSource();
						// The data source writes the bytes itself. A StreamDataSource, for
						// example, writes its data string or copies the request stream.
						omDS.serialize(outputStream,format);
					}
				}
			}
			try {
				if (outputStream != null) {
					outputStream.flush();
					// The stream is closed only when the format asks for it, so format must not be
					// null whenever an output stream is given.
					if (format.isAutoCloseWriter()) {
						outputStream.close();
					}
				}
			} catch (IOException e) {
				throw AxisFault.makeFault(e);
			}

		} catch (AxisFault af) {
			throw af;
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}
	
	@Override
	public String getContentType(MessageContext messageContext,  OMOutputFormat format, String soapAction) {
		String encoding=null;
		String contentType = format.getContentType();
		if (StringUtils.isEmpty(contentType)) {
			contentType = StreamConstants.TEXT_CONTENT_TYPE;
		}
		if(format!=null){
			encoding =format.getCharSetEncoding();
		}
		if (encoding != null) {
			contentType += "; charset=" + encoding;
		}
		return contentType;
	}
	
	@Override
	public URL getTargetAddress(MessageContext messageContext,
			OMOutputFormat format, URL targetURL) throws AxisFault {
		return targetURL;
	}
	
	@Override
	public String formatSOAPAction(MessageContext messageContext,
			OMOutputFormat format, String soapAction) {
		return soapAction;
	}
	
	private StreamWriter getStreamWriter(OutputStream outStream, OMOutputFormat outputFormat) throws UnsupportedEncodingException{
		StreamWriter writer = new StreamWriter(outStream, outputFormat);
		return writer;
	}

}
