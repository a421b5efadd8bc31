/*
 * Axis2 message builder that does not parse the request body. It wraps the raw input stream and
 * its content type in a StreamDataSource, then adds a "data" element backed by that source to the
 * body of a default envelope. The envelope is SOAP 1.1 or 1.2 to match the message context.
 * StreamMessageFormatter later finds that element by the same ROOT_DATA_QNAME to write the content
 * back out.
 */
package com.zallador.pg.axis2.stream;

import java.io.InputStream;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMDataSource;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.OMNamespaceImpl;
import org.apache.axiom.om.impl.llom.OMSourcedElementImpl;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.context.MessageContext;

public class StreamBuilder implements Builder, StreamConstants {


	public StreamBuilder() {
	}

	@Override
	public OMElement processDocument(InputStream inputStream,
			String contentType, MessageContext messageContext) throws AxisFault {
		SOAPEnvelope soapEnvelope=null;
		try {
			if(messageContext.isSOAP11()){
				soapEnvelope = OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope();
			}else{
				soapEnvelope = OMAbstractFactory.getSOAP12Factory().getDefaultEnvelope();
			}
			String localPart=ROOT_DATA_QNAME.getLocalPart();
			String namespaceURI = ROOT_DATA_QNAME.getNamespaceURI();
			String prefix = ROOT_DATA_QNAME.getPrefix();
			OMNamespace ns = new OMNamespaceImpl(namespaceURI,prefix);
			OMFactory omFactory = OMAbstractFactory.getOMFactory();
			// The content type is handed over as the encoding argument of StreamDataSource.
			OMDataSource cdataSource = new StreamDataSource(inputStream, ROOT_DATA_TAG, contentType);
			OMSourcedElementImpl docElement = new OMSourcedElementImpl(localPart, ns, omFactory, cdataSource);
			soapEnvelope.getBody().addChild(docElement);
		}catch (Exception e) {
			 throw AxisFault.makeFault(e);
		}
		return soapEnvelope;
	}

}
