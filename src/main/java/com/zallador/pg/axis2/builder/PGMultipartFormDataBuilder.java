/*
 * Builds the message for multipart/form-data requests. Services without the "pg.soapservice"
 * parameter use the stock multipart handling. For other services the form items are parsed from
 * the servlet request, or else from the Axis HTTP request, and if no operation is set one is
 * resolved from the request URI. A SOAP 1.2 envelope is then built with a body element named after
 * the operation. One JSON item, or failing that one XML item, is chosen as the body and stored in
 * a message context property. Every other item becomes a child element and is also collected in
 * the "pg.multipart.attachment" list.
 */
package com.zallador.pg.axis2.builder;

import com.zallador.pg.rest2soap.contentTypes.MultipartFormDataConvertor;
import com.zallador.pg.rest2soap.contentTypes.multipart.DiskItemWrapper;
import com.zallador.pg.util.ConfigUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.servlet.http.HttpServletRequest;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMText;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.MultipartFormDataBuilder;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.dispatchers.RequestURIOperationDispatcher;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.server.AxisHttpRequestProxy;
import org.apache.axis2.transport.http.server.fileupload.AxisHttpFileUpload;
import org.apache.axis2.transport.http.server.fileupload.AxisHttpRequestContext;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

//for SOAP services the first JSON form item (or, if there is none, the first XML
//form item) is kept as the message body

//all other form items are treated as attachments
public class PGMultipartFormDataBuilder extends MultipartFormDataBuilder {
	public PGMultipartFormDataBuilder() {

	}

	@Override
	public OMElement processDocument(InputStream inputStream, String contentType, MessageContext messageContext)
			throws AxisFault {

		AxisService axisService = messageContext.getAxisService();
		// We are checking whether the service has the parameter
		// "pg.soapservice". If it is present, it means
		// that a REST to SOAP conversion has to be done
		Object isSOAPService = axisService.getParameterValue("pg.soapservice");
		// Only the parameter's presence matters; its value is never inspected.
		if (isSOAPService == null) {
			// Normal MultiPartFormData
			return super.processDocument(inputStream, contentType, messageContext);
		}

		List fileItems = null;
		// An encoding already on the message context takes precedence; the request's own character
		// encoding is used only when this is null.
		String charSetEncoding = (String) messageContext
				.getProperty(org.apache.axis2.context.MessageContext.CHARACTER_SET_ENCODING);
		try {
			HttpServletRequest servletRequest = (HttpServletRequest) messageContext
					.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
			//the way by which we get the fileItem
			if (servletRequest == null) {
				// Non-servlet transports store the request under MC_HTTP_AXISREQUEST. If neither
				// request is present there is nothing to parse, so a fault is raised.
				AxisHttpRequestProxy axisRequest = (AxisHttpRequestProxy) messageContext
						.getProperty(AxisHttpRequestProxy.MC_HTTP_AXISREQUEST);
				if (axisRequest == null) {
					throw new AxisFault("Cannot create DocumentElement without HttpServletRequest" + " or AxisHttpRequest");
				}
				AxisHttpRequestContext axisRequestContext = new AxisHttpRequestContext(axisRequest);
				fileItems = parseRequest(axisRequestContext);
				if (charSetEncoding == null) {
					charSetEncoding = axisRequestContext.getCharacterEncoding();
				}
			} else {
				fileItems = parseRequest(new ServletRequestContext(servletRequest));
				if (charSetEncoding == null) {
					charSetEncoding = servletRequest.getCharacterEncoding();
				}
			}
			// The operation is not always set at this stage. e.g. REST
			if (messageContext.getAxisOperation() == null) {
				// Needed because getSOAPEnvelope names the body element after the operation; if
				// the URI matches no operation, a fault is raised.
				RequestURIOperationDispatcher dispatcher = new RequestURIOperationDispatcher();
				AxisOperation operationFound = dispatcher.findOperation(messageContext.getAxisService(),
						messageContext);
				if (operationFound != null) {
					messageContext.setAxisOperation(operationFound);
				} else {
					throw new AxisFault("No operation found for the request URI");
				}
			}
			return getSOAPEnvelope(fileItems, charSetEncoding, messageContext);
		} catch (FileUploadException e) {
			// Upload failures from parsing or from wrapping items surface as an AxisFault.
			throw AxisFault.makeFault(e);
		}
	}

	/**
	 * Example: items arrive as XML A, JSON B, XML C, text D. A is held as the XML candidate. When
	 * B arrives it becomes the JSON body and A moves to attachments. C is an attachment because a
	 * JSON item has been chosen, and so is D. The result is a JSON body B, attachments A, C, D,
	 * and elements A, C, D under the operation element.
	 */
	private SOAPEnvelope getSOAPEnvelope(List items, String charSetEncoding, MessageContext messageContext)
			throws FileUploadException {
		Iterator iter = items.iterator();

		javax.activation.DataHandler dataHandler;
		SOAPFactory soapFactory = OMAbstractFactory.getSOAP12Factory();
		SOAPEnvelope soapEnvelope = soapFactory.getDefaultEnvelope();
		SOAPBody body = soapEnvelope.getBody();

		OMElement bodyFirstChild = soapFactory.createOMElement(messageContext.getAxisOperation().getName(), body);

		// Maps each part's declared content type to the type used for selection; a null result
		// makes the item an attachment.
		MultipartFormDataConvertor convertor = (MultipartFormDataConvertor) ConfigUtil.getInstance().getBean("multipartConvertor");

		List<DiskItemWrapper> allAttachments = new ArrayList<DiskItemWrapper>();
		// it may be XML or JSON
		DiskFileItem suitableXMLItem = null;
		DiskFileItem suitableJSONItem = null;

		while (iter.hasNext()) {
			DiskItemWrapper wrapper = null;
			DiskFileItem diskFileItem = (DiskFileItem) iter.next();
			String contentType = diskFileItem.getContentType();
			if (contentType != null) {
				// Only the mapped types "application/json", "application/json/badgerfish" and
				// "application/xml" can become the body.
				String userContentType = convertor.getContentType(contentType);
				// check for json
				if (userContentType != null && (userContentType.equals("application/json") || userContentType.equals("application/json/badgerfish"))) {
					if (suitableJSONItem == null) {
						suitableJSONItem = diskFileItem;
						// A displaced XML candidate is wrapped in this iteration, so it gets its
						// body element below like any other attachment.
						if (suitableXMLItem != null) {
							wrapper = handleAsAttachement(allAttachments, suitableXMLItem);
							suitableXMLItem = null;
						}
					} else {
						wrapper = handleAsAttachement(allAttachments, diskFileItem);
					}
				} else if (userContentType != null && userContentType.equals("application/xml")) {
					// Once a JSON item has been seen, XML items become attachments. An XML item
					// that arrives before the first JSON item becomes an attachment when that JSON item is seen.
					if (suitableJSONItem != null) {
						wrapper = handleAsAttachement(allAttachments, diskFileItem);
					} else if (suitableXMLItem == null) {
						suitableXMLItem = diskFileItem;
					} else {
						wrapper = handleAsAttachement(allAttachments, diskFileItem);
					}
				} else {
					wrapper = handleAsAttachement(allAttachments, diskFileItem);
				}
			} else {
				// Items with no declared content type are always attachments.
				wrapper = handleAsAttachement(allAttachments, diskFileItem);
			}
			// The wrapper is non-null only for items added to attachments in this iteration; the
			// chosen body item gets no element.
			if (wrapper != null) {
				String key = wrapper.getItemName();
				Object value = wrapper.getDiskItemValue(charSetEncoding);
				// DataHandler values become binary text marked for optimization; other values are
				// written as their string form. Child elements are created with no namespace.
				if (value instanceof DataHandler) {
					dataHandler = (DataHandler) value;
					OMText dataText = bodyFirstChild.getOMFactory().createOMText(dataHandler, true);
					soapFactory.createOMElement(key, null, bodyFirstChild).addChild(dataText);
				} else {
					String textValue = value.toString();
					soapFactory.createOMElement(key, null, bodyFirstChild).setText(textValue);
				}
			}
		}
		// An XML item is only still selected here when no JSON item was found.
		if (suitableXMLItem != null) {
			// At most one candidate can still be set here, so only one body property is written;
			// with no JSON or XML item, neither is.
			DiskItemWrapper wrapper = new DiskItemWrapper(suitableXMLItem);
			messageContext.setProperty("pg.multipart.xml.body", wrapper);
		} else if (suitableJSONItem != null) {
			DiskItemWrapper wrapper = new DiskItemWrapper(suitableJSONItem);
			messageContext.setProperty("pg.multipart.json.body", wrapper);
		}
		// Set even when the list is empty.
		messageContext.setProperty("pg.multipart.attachment", allAttachments);
		return soapEnvelope;
	}

	/**
	 * Returns the same wrapper it records, so the caller can also render the item into the body.
	 */
	private DiskItemWrapper handleAsAttachement(List<DiskItemWrapper> list, DiskFileItem diskItem) throws FileUploadException {
		DiskItemWrapper wrapper = new DiskItemWrapper(diskItem);
		list.add(wrapper);
		return wrapper;
	}

	private static List parseRequest(ServletRequestContext requestContext) throws FileUploadException {
		// A default DiskFileItemFactory may keep larger parts in temporary files; the two
		// overloads differ only in the upload parser each request type needs.
		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		return upload.parseRequest(requestContext);
	}

	private static List parseRequest(AxisHttpRequestContext requestContext) throws FileUploadException {
		FileItemFactory factory = new DiskFileItemFactory();
		AxisHttpFileUpload upload = new AxisHttpFileUpload(factory);
		return upload.parseRequest(requestContext);
	}
}
