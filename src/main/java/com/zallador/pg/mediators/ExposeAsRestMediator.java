package com.zallador.pg.mediators;

import com.zallador.pg.axis2.contenttype.CustomContentTypesManager;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.ConfigUtil;

import org.apache.axis2.util.JavaUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * 
 * This mediator allows the virtual service to be exposed as a REST service
 * instead of a SOAP service. REST messages, messages with a custom content
 * type and raw XML messages are marked for conversion to SOAP.
 * 
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK})
public class ExposeAsRestMediator extends NamedAbstractMediator {
	private String soapVersion;

	public ExposeAsRestMediator() {
	}

	@Override
	public boolean mediate(final MessageContext synCtx) {
		Axis2MessageContext axis2Msgtx = (Axis2MessageContext) synCtx;
		org.apache.axis2.context.MessageContext axis2MsgCtx = axis2Msgtx
				.getAxis2MessageContext();
		// The content type may be null, which is passed as-is to the custom type check.
		String contentType = (String) axis2MsgCtx
				.getProperty("ContentType");
		//Do not do pass through if a REST message with a Custom contentType is received
		if (!(axis2MsgCtx.isDoingREST())
				&& !(isCustomContentType(contentType))) {
			// A SOAP-stack message with a standard content type is converted only when isRawXML is
			// explicitly true.
			Object property = axis2MsgCtx.getProperty("isRawXML");
			if (JavaUtils.isTrueExplicitly(property)) {
				setREST2SOAPProperties(axis2MsgCtx);
			}
		} else {
			// REST messages and custom content types are always marked for conversion.
			setREST2SOAPProperties(axis2MsgCtx);
		}
		return true;
	}

	public void setSoapVersion(String soapVersion) {
		this.soapVersion = soapVersion;
	}

	public String getSoapVersion() {
		return soapVersion;
	}

	/**
	 * Method to set the PG specific properties on axis2 message context 
	 * @param axis2MsgCtx The axis2 message context
	 */
	private void setREST2SOAPProperties(
			org.apache.axis2.context.MessageContext axis2MsgCtx) {
		axis2MsgCtx.setProperty("pg:convertToSoap",
				"true");
		// The version stays null unless setSoapVersion was called.
		axis2MsgCtx.setProperty("pg:rest2soapversion",
				soapVersion);
	}

	/**
	 * Method to check if the message has a custom content type.
	 * @param contentType
	 */
	private boolean isCustomContentType(String contentType) {
		CustomContentTypesManager customContentTypeManger = (CustomContentTypesManager) ConfigUtil
				.getInstance().getBean("contentTypeHandler");
		boolean isCustomContentType = false;
		// Without a contentTypeHandler bean, no content type counts as custom.
		if (customContentTypeManger != null) {
			isCustomContentType = customContentTypeManger
					.isCustomContentType(contentType);
		}
		return isCustomContentType;
	}
}
