/*
 * Turns a multipart/form-data REST request into the SOAP body of the outgoing Axis2 message.
 * convertToXML first strips the children of the operation element, which is the body's first
 * element. On the MTOM path it sets the binary children aside. It then walks the uploaded parts in
 * order. A part whose name matches a binary element of the WSDL operation becomes a message
 * attachment plus a body element. Every other part goes to handleMultipart of the convertor
 * registered for its own content type, which appends to the same operation element.
 */
package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.pg.config.NativeContentTypesEnum;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.rest2soap.OperationWSDLData;
import com.zallador.pg.rest2soap.RESTToSOAPContentTypeConvertor;
import com.zallador.pg.rest2soap.RESTToSOAPConvertor;
import com.zallador.pg.rest2soap.contentTypes.json.XMLNamespaces;
import com.zallador.pg.rest2soap.contentTypes.multipart.DiskItemWrapper;
import com.zallador.pg.rest2soap.schema.BinaryElements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * This convertor is used to handle the contentType -
 * multipart/form-data
 */
public class MultipartFormDataConvertor implements RESTToSOAPContentTypeConvertor {

	/**
	 * Must be set through setBodyContentTypes before getContentType(String) is called, since that
	 * method iterates it directly.
	 */
	private List<String> bodyContentTypes;
	
	@Override
	public String getContentType() {
		return "multipart/form-data";
	}

	/**
	 * Reads the attachment collection and the optimization mode from properties. The body's first
	 * element must already be the operation element, because both passes remove from it and add to
	 * it.
	 */
	@Override
	public void convertToXML(MessageContext axisOutMsgCtx, OperationWSDLData soapOperation, Map<?, ?> properties) throws PGException {
      OMFactory omFactory = OMAbstractFactory.getOMFactory();
      Collection<DiskItemWrapper> allAttachmentsItems = null;
      String optimization = null;
      
	  // Only a Collection is used. Any other value, or none, leaves allAttachmentsItems null and
	  // skips the part loop, so only the clearing of the body takes place.
	  Object attachments = properties.get("pg.multipart.attachment");
      if(attachments instanceof Collection){
          allAttachmentsItems = (Collection<DiskItemWrapper>)attachments;
      }
      
      // Keyed by element local name; both the child scan and the part loop look names up here.
      Map<String,BinaryElements> binaryElementsFromWSDL = soapOperation.getAllBinaryElements(); 
      // Binary elements taken out of the body on the MTOM path, keyed by local name, so they can
      // be put back in the order their parts arrive.
      Map<String,OMElement> listMap = new HashMap<>();
      optimization = (String) properties.get("pg.optimization");
      SOAPBody body = axisOutMsgCtx.getEnvelope().getBody();
      // There are three cases. Null or "enableMTOM" takes the else branch, and "enableSwA" takes
      // the inner branch. Any other value sets no flag and leaves the body as it is.
      if (!"enableMTOM".equals(optimization) && optimization != null) {
          if("enableSwA".equals(optimization)) {
              // The property is stored under the option name itself, matching how the MTOM branch
              // stores "enableMTOM".
              axisOutMsgCtx.setProperty(optimization, "true");
              axisOutMsgCtx.setDoingSwA(true);
              // Every child of the operation element is dropped; on this path the binary elements
              // are rebuilt later as cid references.
              OMElement operationElement = body.getFirstElement();
              Iterator<?> childElements = operationElement.getChildElements();
              while (childElements.hasNext()) {
                  childElements.next();
                  childElements.remove();
              }
          }
      }
      else {
          // A null option is treated as MTOM, so MTOM is the default.
          optimization = "enableMTOM";
          axisOutMsgCtx.setProperty("enableMTOM", "true");
          axisOutMsgCtx.setDoingMTOM(true); 
          OMElement operationElement = body.getFirstElement();
          Iterator<?> childElements = operationElement.getChildElements();
          while (childElements.hasNext()) {
              OMElement childElement = (OMElement) childElements.next();
              // Binary children with a namespace entry in the request parts are re-qualified and
              // saved. Every child, saved or not, is then removed by the iterator, so unsaved
              // children do not come back.
              if(binaryElementsFromWSDL.containsKey(childElement.getLocalName())) {
                  XMLNamespaces xmlNamespaces = (XMLNamespaces) soapOperation.getRequestParts().get(childElement.getLocalName());
                  if(xmlNamespaces != null) {
                      OMNamespace omNamespace = omFactory.createOMNamespace(xmlNamespaces.getUri(),xmlNamespaces.getPrefix());
                      childElement.setNamespace(omNamespace);
                      listMap.put(childElement.getLocalName(), childElement);
                  }
              }
              childElements.remove();
          }
      }          
      if(allAttachmentsItems != null) {
          // Parts are processed in collection order, which sets the order of the elements appended
          // to the operation element.
          Iterator<DiskItemWrapper> diskItem = allAttachmentsItems.iterator();
          while (diskItem.hasNext()) {
              DiskItemWrapper wrapperItem = diskItem.next();
              DiskFileItem diskFileItem = wrapperItem.getDskFileItem();
              String itemName = getPartName(wrapperItem);
              // A part counts as binary when its part name is a key of the WSDL binary map. The
              // attachment id comes from the form field name rather than from getPartName.
              if(binaryElementsFromWSDL.containsKey(itemName)) {
                  String partID = wrapperItem.getDskFileItem().getFieldName();
                  try {
                      Object diskItemValue = wrapperItem.getDiskItemValue("UTF-8");
                      // Only a DataHandler value is attached. Otherwise nothing is attached, but
                      // the body element below is still written.
                      if (diskItemValue instanceof DataHandler) {
                          axisOutMsgCtx.addAttachment(partID, (DataHandler) diskItemValue);
                      }
                      // On the SwA path the element holds a reference to the attachment: a part
                      // with field name photo yields the text cid:photo.
                      if (axisOutMsgCtx.isDoingSwA()) {
                          String partName = getPartName(wrapperItem);
                          OMNamespace namespaceForElement = getNamespaceForElement(partName, soapOperation);
                          OMElement element = null;
                          if (namespaceForElement != null) {
                              element = omFactory.createOMElement(partName, namespaceForElement);
                          } else {
                              element = omFactory.createOMElement(soapOperation.getQualifiedOperationName());
                              element.setLocalName(partName);
                          }
                          String cidID = "cid:" + partID;
                          element.setText(cidID);
                          axisOutMsgCtx.getEnvelope().getBody().getFirstElement().addChild(element);
                      }
                      else {
                          // listMap is filled only on the MTOM path, so on any other path this
                          // finds nothing and the part is only attached. An MTOM element whose
                          // part never arrives is not put back.
                          OMElement omElement = listMap.get(itemName);
                          if(omElement !=null) {
                              axisOutMsgCtx.getEnvelope().getBody().getFirstElement().addChild(omElement);
                          }
                      }
                  } catch (FileUploadException e) {
                      throw new PGException(MultipartFormDataConvertor.class,"0104.0072",e.getLocalizedMessage());
                  }
              }
              else {
                  // Non-binary parts are handled by the convertor for their own content type
                  String contentTypeFromDiskfile = diskFileItem.getContentType();
                  // A part without its own content type is treated as XML.
                  if (contentTypeFromDiskfile == null) {
                      contentTypeFromDiskfile = "application/xml";
                  }
                  String contentType = RESTToSOAPConvertor.getModifiedContentType(contentTypeFromDiskfile);
                  // The type is normalized before lookup. When the manager has no convertor for
                  // it, an AnonymousContentTypeConvertor handles the part.
                  ContentTypesManager mgr = (ContentTypesManager) BeanConfigUtil.getInstance().getBean("contentTypesManager");
                  RESTToSOAPContentTypeConvertor contentTypeConvertor = mgr.getContentTypeConvertor(contentType);
                  if (contentTypeConvertor == null) {
                      AnonymousContentTypeConvertor anonymousContentTypeConvertor = new AnonymousContentTypeConvertor();
                      contentTypeConvertor=anonymousContentTypeConvertor;
                  }
                  try {
                      // Any failure of the delegate, checked or unchecked, is rethrown as
                      // PGException carrying only its message.
                      contentTypeConvertor.handleMultipart(wrapperItem, axisOutMsgCtx.getEnvelope().getBody(), soapOperation);
                  } catch (Exception e) {    
                      throw new PGException(MultipartFormDataConvertor.class,"0050.0679",e.getLocalizedMessage());
                  }    
              }
          }
      }   
    }

	@Override
	public void handleResponse(MessageContext axisOutMsgCtx, OMElement responseElement) throws AxisFault 
	{
		//Intentionally left blank
	}

	@Override
	public boolean isApplicableContentType(String contentType) {
		// Matches any multipart subtype, for example multipart/form-data; boundary=x or
		// multipart/mixed, not only form-data.
		return contentType.contains("multipart");
	}

	/**
	 * @param bodyContentTypes the bodyContentTypes to set
	 */
	public void setBodyContentTypes( List<String> bodyContentTypes ) 
	{
		this.bodyContentTypes = bodyContentTypes;
	}

	/**
	 * @return the bodyContentTypes
	 */
	public List<String> getBodyContentTypes() 
	{
		return bodyContentTypes;
	}
	
	/**
	 * @param contentType the content type to match
	 * @return the first supported body content type contained in the given one, or null
	 */
	public String getContentType( String contentType ) 
	{
		
		// Returns the first configured entry that occurs anywhere in contentType, so list order
		// decides. With [text/xml, xml] and the input text/xml; charset=UTF-8, the result is
		// text/xml. Null entries are skipped.
		for(Iterator<String> contentTypeIterator = bodyContentTypes.iterator(); contentTypeIterator.hasNext(); ) {
			String contentTypesSupported = contentTypeIterator.next();
			if (contentTypesSupported != null && contentType.contains(contentTypesSupported)) {
				return contentTypesSupported;
			}
		}
        return null;
	}
	
	@Override
	public List<String> getCustomTypes() {
		// Reports the native multipart and binary types as handled by this convertor.
		List<String> returnTypes = new ArrayList<>();
		returnTypes.add(NativeContentTypesEnum.MULTIPART.contentType());
		returnTypes.add(NativeContentTypesEnum.BINARY.contentType());
		return returnTypes;
	}

	/**
	 * A part delegated here adds nothing to the body.
	 */
	@Override
	public void handleMultipart(DiskItemWrapper suitableXMLItem, SOAPBody soapBody, OperationWSDLData soapOperation)
			throws Exception {
		//intentionally left blank

	}
}
