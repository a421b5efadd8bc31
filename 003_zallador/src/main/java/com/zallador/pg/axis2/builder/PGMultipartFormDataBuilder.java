/*
 * Turns a multipart form-data HTTP request into a SOAP 1.2 envelope when the target service
 * carries the "pg.soapservice" parameter, and otherwise leaves the request to the inherited Axis2
 * builder. processDocument takes the request from the message context, trying the servlet request
 * first and the Axis HTTP request second. It parses that request into disk-backed file items
 * through the matching parseRequest overload and settles the character encoding. getSOAPEnvelope
 * then writes one child element per form field under an element named after the dispatched
 * operation, and stores the wrapped items in the message context under "pg.multipart.attachment".
 */
package com.zallador.pg.axis2.builder;

import com.zallador.pg.rest2soap.contentTypes.multipart.DiskItemWrapper;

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
import org.apache.axis2.description.AxisService;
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

public class PGMultipartFormDataBuilder extends MultipartFormDataBuilder {

	@Override
	public OMElement processDocument(InputStream inputStream, String contentType, MessageContext messageContext)
			throws AxisFault {

		AxisService axisService = messageContext.getAxisService();

		// Any non-null value switches to the custom path; the parameter's content is not
		// inspected.
		Object isSOAPService = axisService.getParameterValue("pg.soapservice");

		if (isSOAPService == null) {
			return super.processDocument(inputStream, contentType, messageContext);
		}

		// An encoding already set on the context wins; the request's own encoding is read only
		// when this property is null.
		String charSetEncoding = (String) messageContext.getProperty("CHARACTER_SET_ENCODING");

		List fileItems = null;

		try {
			HttpServletRequest servletRequest = (HttpServletRequest) messageContext
					.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);

			if (servletRequest == null) {
				// Without a servlet request the Axis HTTP request proxy is used, and if neither is
				// present the build ends with an AxisFault.
				AxisHttpRequestProxy axisRequest = (AxisHttpRequestProxy) messageContext
						.getProperty(HTTPConstants.MC_HTTP_AXISREQUEST);
				if (axisRequest == null) {
					throw new AxisFault("Cannot create DocumentElement without HttpServletRequest or AxisHttpRequest");
				}
				AxisHttpRequestContext axisRequestContext = new AxisHttpRequestContext(axisRequest);
				fileItems = this.parseRequest(axisRequestContext);
				if (charSetEncoding == null) {
					charSetEncoding = axisRequestContext.getCharacterEncoding();
				}
			} else {
				fileItems = this.parseRequest(new ServletRequestContext(servletRequest));
				if (charSetEncoding == null) {
					charSetEncoding = servletRequest.getCharacterEncoding();
				}
			}

			return this.getSOAPEnvelope(fileItems, charSetEncoding, messageContext);

		} catch (FileUploadException e) {
			// Parse failures from the upload library are wrapped as an AxisFault, the only checked
			// exception this method declares.
			throw AxisFault.makeFault(e);
		}
	}

	private SOAPEnvelope getSOAPEnvelope(List items, String charSetEncoding, MessageContext messageContext)
			throws FileUploadException {
		Iterator iter = items.iterator();
		SOAPFactory soapFactory = OMAbstractFactory.getSOAP12Factory();
		SOAPEnvelope soapEnvelope = soapFactory.getDefaultEnvelope();
		SOAPBody body = soapEnvelope.getBody();
		// Requires an operation on the context, because its name becomes the wrapper element that
		// holds every form field inside the body.
		OMElement bodyFirstChild = soapFactory.createOMElement(messageContext.getAxisOperation().getName(), body);
		String textValue;
		List<DiskItemWrapper> allAttachments = new ArrayList<>();
		while (iter.hasNext()) {

			// The cast relies on both parseRequest overloads using DiskFileItemFactory, which
			// produces DiskFileItem instances.
			DiskFileItem diskFileItem = (DiskFileItem) iter.next();
			DiskItemWrapper wrapper = new DiskItemWrapper(diskFileItem);
			allAttachments.add(wrapper);

			String key = wrapper.getItemName();
			Object value = wrapper.getDiskItemValue(charSetEncoding);
			// A value that arrives as a DataHandler becomes a binary text node created with
			// optimize set to true, so Axiom may send it as an MTOM attachment; any other value is
			// stored as plain text through toString.
			if (value instanceof DataHandler) {
				DataHandler dataHandler = (DataHandler) value;
				OMText dataText = bodyFirstChild.getOMFactory().createOMText(dataHandler, true);
				// Field elements are created with a null namespace under the operation element,
				// and repeated field names produce sibling elements in request order.
				soapFactory.createOMElement(key, null, bodyFirstChild).addChild(dataText);
			} else {
				textValue = value.toString();
				soapFactory.createOMElement(key, null, bodyFirstChild).setText(textValue);
			}
		}
		// Every parsed item is kept here, form fields as well as files, so later stages can reach
		// the underlying disk items.
		messageContext.setProperty("pg.multipart.attachment", allAttachments);
		return soapEnvelope;
	}

	/**
	 * Both overloads use default DiskFileItemFactory settings and differ only in the upload class
	 * that matches the request context type.
	 */
	private static List parseRequest(ServletRequestContext requestContext) throws FileUploadException {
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
