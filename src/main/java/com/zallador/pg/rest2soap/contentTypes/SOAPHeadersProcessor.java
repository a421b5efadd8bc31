/*
 * Copies an operation's configured SOAP headers into an envelope's header, and can later drop
 * header entries that no mapping produced. A null operation passed to addHeaders switches that
 * later filtering off. Otherwise, and also when addHeaders is never called,
 * removeUnprocessedHeaders filters the header's children.
 */
package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.ctxvar.SoapEnvelopeWrapper;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.rest2soap.RESTToSOAPConvertor;

import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;

public class SOAPHeadersProcessor {
    
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(SOAPHeadersProcessor.class, ILoggerProvider.LoggingFacility.ROUTING);
    protected static final PGLogger logger = LOG_RES.logger();
    
    private SOAPHeader soapHeader;
    /**
     * Starts true, so only an addHeaders call with a null operation disables
     * removeUnprocessedHeaders.
     */
    private boolean isHeadersAdded = true;
    
    public SOAPHeadersProcessor(SOAPEnvelope inEnvelope,final boolean soap11) {
        SoapEnvelopeWrapper wrapper = new SoapEnvelopeWrapper(inEnvelope, false, soap11);
        // The header is obtained once through a SoapEnvelopeWrapper and shared by both methods.
        this.soapHeader = wrapper.getSoapHeader();
    }
    
    public void addHeaders(final SOAPOperation operation) {
        if (operation == null) {
            this.isHeadersAdded = false;
            return;
        }
        List<String> headers = operation.getHeaders();
        // Each header string is parsed as XML and appended in list order. The try encloses the
        // whole loop, so the first parse failure is logged and stops the remaining headers, while
        // those already added stay.
        try {
            for(final String header : headers) {
                soapHeader.addChild(CommonUtils.createOMElement(header));
            }
        }catch(OMException | XMLStreamException e) {
            logger.error("Exception occured while adding SOAP headers :" + e.getMessage());
        }
    }
    
    public void removeUnprocessedHeaders(final List<String> allProcessedElements) {
        if (this.isHeadersAdded) {
            // Each top-level header child is checked against the names the mappers reported, with
            // the live iterator passed along.
            Iterator<?> targetElementChildElements = soapHeader.getChildElements();
            while (targetElementChildElements.hasNext()) {
                OMElement childElement = (OMElement) targetElementChildElements.next();
                RESTToSOAPConvertor.removeUnmappedElements(childElement, targetElementChildElements, allProcessedElements);
            }
        }
        
    }

}
