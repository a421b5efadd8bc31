package com.zallador.pg.rest2soap;

import com.zallador.pg.exceptions.PGException;

import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * Plugs one REST content type into the REST-to-SOAP conversion. A request type is matched through
 * isApplicableContentType or the custom types, and getContentType then serves as the key for
 * ContentTypesManager lookups.
 */
public interface RESTToSOAPContentTypeConvertor {
	

	/**
	 * Get ContenetType
	 * @return ContenetType
	 */
	public String getContentType ();

	/**
	 * Get all custom ContentTypes
	 * @return List<String>
	 */
	public List<String> getCustomTypes ();

	/**
	 * Converts the REST request into the SOAP call for the given operation
	 * @param msgCtx MessageContext
	 * @param  operation PGSoapOperation
	 * @param  propertyMap Map of conversion properties
	 * @throws PGException
	 */
	public void convertToXML (MessageContext msgCtx, PGSoapOperation operation, Map propertyMap) throws PGException;

	/**
	 * Handles the SOAP response element for the client's content type
	 * @param  msgCtx MessageContext
	 * @param  element OMELement
	 * @throws AxisFault
	 */
	public void handleResponse(MessageContext msgCtx, OMElement element) throws AxisFault;

	/**
	 * Checks whether this convertor handles the given content type
	 * @param  contentType String
	 * @return boolean
	 */
	public boolean isApplicableContentType (String contentType);
}
