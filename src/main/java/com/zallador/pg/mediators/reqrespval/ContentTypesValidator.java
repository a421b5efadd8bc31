/*
 * Supplies the content types a message is checked against, through one shared instance reached by
 * getInstance. For Axis2 messages in REST mode, it reads the operation's REST-enabled POST
 * definition. Other Axis2 messages get the two SOAP media types, and non-Axis2 contexts fall back
 * to the base class.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.pg.utils.MessageContextUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class ContentTypesValidator extends BaseContentTypesValidator {

	private static ContentTypesValidator _instance = new ContentTypesValidator();

	private ContentTypesValidator() {
	}

	public static ContentTypesValidator getInstance() {
		return _instance;
	}

	@Override
	protected List<String> getAPIContentTypes(MessageContext synMsgContext) {
		if (synMsgContext instanceof Axis2MessageContext) {
			Axis2MessageContext axis2MessageContext = (Axis2MessageContext) synMsgContext;
			if (axis2MessageContext.getAxis2MessageContext().isDoingREST()) {
				SOAPOperation operation = MessageContextUtils.getSOAPOperation(axis2MessageContext);
				// Responses are matched against what the POST produces, and requests against what
				// it consumes.
				if (synMsgContext.isResponse()) {
					return operation.getRestEnabledPath().getPost().getProduces();
				} else {
					return operation.getRestEnabledPath().getPost().getConsumes();
				}
			} else {
				return Arrays.asList("text/xml", "application/soap+xml");
			}
		}
		return super.getAPIContentTypes(synMsgContext);
	}
}
