/*
 * Reads the entire request stream into a byte array and hands it to the base BinaryBuilder wrapped
 * in a ByteArrayDataSource, so the whole payload sits in memory. An IOException during reading is
 * rethrown as an AxisFault that keeps the original exception as its cause.
 */
package com.zallador.pg.axis2.builder;

import java.io.IOException;
import java.io.InputStream;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.format.BinaryBuilder;
import org.apache.commons.io.IOUtils;

public class PGBinaryBuilder extends BinaryBuilder {

	@Override
	public OMElement processDocument(InputStream inputStream,
			String contentType, MessageContext msgContext) throws AxisFault {
		byte[] msgBytes;
		try {
			msgBytes = IOUtils.toByteArray(inputStream);
		} catch (IOException ex) {
			throw new AxisFault(ex.getLocalizedMessage(), ex);
		}
		return super.processDocument(new ByteArrayDataSource(msgBytes,
				contentType), contentType, msgContext);

	}
}
