/*
 * Builds a SOAP request from an application/x-www-form-urlencoded REST call. convertToXML empties
 * the body, adds the operation's configured SOAP headers and its input message template, then runs
 * every non-body mapper against a clone of the envelope. The mapped clone's body and header
 * children are moved back into the live envelope and filtered with the names the mappers reported.
 * handleMultipart serves the multipart convertor by turning one url-encoded part into an element
 * whose children are the part's fields.
 */
package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.config.NativeContentTypesEnum;
import com.zallador.pg.ctxvar.SoapEnvelopeWrapper;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.rest2soap.OperationWSDLData;
import com.zallador.pg.rest2soap.RESTToSOAPContentTypeConvertor;
import com.zallador.pg.rest2soap.RESTToSOAPConvertor;
import com.zallador.pg.rest2soap.contentTypes.multipart.DiskItemWrapper;
import com.zallador.pg.rest2soap.mapper.AbstractMapper;
import com.zallador.pg.rest2soap.mapper.BodyParamMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public class XFormURLEncodedConvertor implements RESTToSOAPContentTypeConvertor{
    
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(XFormURLEncodedConvertor.class, ILoggerProvider.LoggingFacility.ROUTING);
    private static final PGLogger logger = LOG_RES.logger();
    
    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public void convertToXML(MessageContext axisOutMsgCtx, OperationWSDLData soapOperation, Map<?, ?> allProperties)
            throws PGException {
        SOAPEnvelope envelope = axisOutMsgCtx.getEnvelope();
        // Its header result is not kept; SOAPHeadersProcessor below fetches the header again
        // through its own wrapper.
        SoapEnvelopeWrapper wrapper = new SoapEnvelopeWrapper(envelope, false, axisOutMsgCtx.isSOAP11());
        wrapper.getSoapHeader();
        SOAPBody soapBody = envelope.getBody();
        // Every existing body child is removed so the template below becomes the only body
        // content.
        Iterator<?> allChildren = soapBody.getChildren();
        while(allChildren.hasNext()) {
            allChildren.next();
            allChildren.remove();
        }
        final SOAPOperation operation = (SOAPOperation) allProperties.get("soapOperation");
        // The version key selects which input message of the operation is used; when it is absent,
        // the key "soap" is passed.
        String soapversion = (String)allProperties.get("pg:rest2soapversion");
        if (soapversion == null) {
            soapversion = "soap";
        }
        
        SOAPHeadersProcessor headersProcessor = new SOAPHeadersProcessor(envelope, axisOutMsgCtx.isSOAP11());
        headersProcessor.addHeaders(operation);
        OMElement operationElement = null;
        // The operation's input message is XML text parsed here. A parse failure is logged and
        // rethrown as an unchecked OMException, which ends the conversion.
        try {
            operationElement = CommonUtils.createOMElement(operation.fetchSoapInputMessage(soapversion));
            soapBody.addChild(operationElement);
        }
        catch (OMException | XMLStreamException e) {
            logger.errorString((ILogger.LazyDebugString) () -> "Error occured during processing SOAP headers:" + e.getMessage());
            throw new OMException("Failed to build SOAP input message for operation", e);
        }
        
        // Mappers write into this copy rather than the live envelope; resetValues moves the copy's
        // content back afterwards.
        OMElement clonedOMElement  = envelope.cloneOMElement();
        List<String> allProcessedElements = new ArrayList<>();
        
        // Each mapper whose map returns an element adds that element's local name to the keep
        // list. A null result adds nothing, and a mapper that throws is logged and skipped so the
        // others still run.
        List<?> mappers = (List<?>)allProperties.get("pg.soaptorest.mappers");
        mappers.forEach(mapper -> {
            // ignore body mappers for URLEncoded params
            if(!(mapper instanceof BodyParamMapper)) {
                try {
                    OMElement map = ((AbstractMapper)mapper).map(clonedOMElement, axisOutMsgCtx);
                    if (map != null) {
                        allProcessedElements.add(map.getLocalName());
                    }
                }
                catch (Exception e) {
                    logger.errorString((ILogger.LazyDebugString) () -> "Error occured during processing SOAP headers:" + e.getMessage());
                }
            }
        });
        
        // The body goes first, then the header; both are rebuilt from the same clone and filtered
        // with the same names.
        resetValues(clonedOMElement, envelope.getBody(), allProcessedElements);
        resetValues(clonedOMElement, envelope.getHeader(), allProcessedElements);
    }
    
    /**
     * Replaces targetElement's children with those of the clone's child that has the same QName,
     * the envelope's Body or Header, then filters them.
     */
    private void resetValues(OMElement clonedOMElement, OMElement targetElement, List<String> allProcessedElements ) {
            clearChildren(targetElement.getChildren());
            Iterator headerChildElements = clonedOMElement.getFirstChildWithName(targetElement.getQName()).getChildElements();
            while(headerChildElements.hasNext()) {
                OMElement next = (OMElement)headerChildElements.next();
                // Detaching through the iterator before re-adding keeps the walk over the clone in
                // step with the move.
                headerChildElements.remove();
                targetElement.addChild(next);
            }
            Iterator<?> targetElementChildElements = targetElement.getChildElements();
            while (targetElementChildElements.hasNext()) {
                OMElement childElement = (OMElement) targetElementChildElements.next();
                // Each top-level child is checked against the names returned by the mappers, with
                // the live iterator passed along.
                RESTToSOAPConvertor.removeUnmappedElements(childElement, targetElementChildElements, allProcessedElements);
            }
    }

    private void clearChildren(Iterator<?> allChildren) {
        while(allChildren.hasNext()) {
            allChildren.next();
            allChildren.remove();
        }
    }

    @Override
    public void handleResponse(MessageContext axisOutMsgCtx, OMElement responseElement) throws AxisFault {
        //intentionally left blank
    }

    @Override
    public boolean isApplicableContentType(String contentType) {
        // Substring match, so a value with a charset suffix also qualifies.
        return contentType.contains(CONTENT_TYPE);
    }

    @Override
    public List<String> getCustomTypes() {
        List<String> returnTypes = new ArrayList<>();
        returnTypes.add(NativeContentTypesEnum.URLENCODED.contentType());
    return returnTypes;
    }

    /**
     * Called by MultipartFormDataConvertor for a non-binary part of this content type. The body's
     * first element must already be the operation element, since the result is appended to it.
     */
    @Override
    public void handleMultipart(DiskItemWrapper suitableXMLItem, SOAPBody soapBody, OperationWSDLData soapOperation)
            throws Exception {
        OMFactory omFactory = OMAbstractFactory.getOMFactory();
        // The part is read as UTF-8 text, a url-encoded string such as a=1&b=2.
        String inputAsString = suitableXMLItem.getTextParameter(suitableXMLItem.getDskFileItem(), "UTF-8");
        String partName = getPartName(suitableXMLItem);
        OMNamespace namespaceForElement = getNamespaceForElement(partName, soapOperation);
        OMElement rootElement = null;
        // With no namespace known for the part, the root takes the operation's qualified name and
        // then the part's local name, keeping the operation's namespace. The child fields below
        // follow the same rule.
        if(namespaceForElement != null) {
            rootElement = omFactory.createOMElement(partName, namespaceForElement);
        }
        else {
            rootElement = omFactory.createOMElement(soapOperation.getQualifiedOperationName());
            rootElement.setLocalName(partName);
        }
        Map<String, List<String>> allURLEncodedParameters = PGMediatorUtility.getAllURLEncodedParameters(inputAsString);
        for(Map.Entry<String,List<String>> entry : allURLEncodedParameters.entrySet()) {
            OMElement element;
            if(namespaceForElement != null) {
                element = omFactory.createOMElement(entry.getKey(), namespaceForElement);
            }
            else {
                element = omFactory.createOMElement(soapOperation.getQualifiedOperationName());
                element.setLocalName(entry.getKey());
            }
            // Only the first value of a repeated field is kept: if the parser yields [1, 2] for
            // field a, the element a gets text 1.
            element.setText(entry.getValue().get(0));
            rootElement.addChild(element);
        }
        soapBody.getFirstElement().addChild(rootElement);    
    }

}
