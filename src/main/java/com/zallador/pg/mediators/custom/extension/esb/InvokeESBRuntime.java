/*
 * Runs an ESB-service custom extension on a message. It marks the current invocation's last
 * external call as an ESB custom policy call, records the stage key on the message context, then
 * hands that context to the configured mediator.
 */
package com.zallador.pg.mediators.custom.extension.esb;

import com.zallador.apigateway.api.model.event.ExternalCallData;
import com.zallador.apigateway.api.model.event.ExternalCallDataHelper;
import com.zallador.pg.mediators.custom.extension.ICustomExtensionRuntime;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

import org.apache.synapse.MessageContext;

public class InvokeESBRuntime implements ICustomExtensionRuntime<InvokeESBConfiguration> {

	private String stageKey;

	public InvokeESBRuntime(String key) {
		this.stageKey = key;
	}

	@Override
	public void execute(InvokeESBConfiguration config, MessageContext inMessageContext) {
		ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
		ExternalCallData eventData = sie.getLastExternalCallData();
		ExternalCallDataHelper.setExternalCallType(eventData, "CUSTOM_POLICY_ESB");
		// The stage key is set before mediate so that the mediator can read it from the context.
		inMessageContext.setProperty("pg.context.stageKey", stageKey);
		config.getInvokESBMediator().mediate(inMessageContext);
	}

}
