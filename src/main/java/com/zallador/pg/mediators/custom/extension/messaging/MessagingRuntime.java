/*
 * Runs a messaging custom extension. It marks the current invocation's last external call as a
 * messaging custom policy call, then passes a message context to the configured mediator.
 */
package com.zallador.pg.mediators.custom.extension.messaging;

import com.zallador.apigateway.api.model.event.ExternalCallData;
import com.zallador.apigateway.api.model.event.ExternalCallDataHelper;
import com.zallador.pg.mediators.custom.extension.ICustomExtensionRuntime;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

import org.apache.synapse.MessageContext;

public class MessagingRuntime implements ICustomExtensionRuntime<MessagingConfiguration> {

	MessageContext inMsgContext = null;

	public MessagingRuntime(MessageContext context) {
		this.inMsgContext = context;
	}

	@Override
	public void execute(MessagingConfiguration config, MessageContext inMessageContext) {
		ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
		ExternalCallData eventData = sie.getLastExternalCallData();
		ExternalCallDataHelper.setExternalCallType(eventData, "CUSTOM_POLICY_MESSAGING");
		// The context that is mediated is the one stored by the constructor, not the one passed to
		// execute.
		config.getMessagingMediator().mediate(inMsgContext);
	}

}
