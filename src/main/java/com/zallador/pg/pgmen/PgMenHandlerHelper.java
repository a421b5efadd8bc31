/*
 * Bridges message flows to event publishing. Two publishEvent overloads are provided. For Axis2,
 * it publishes the service invoke event already held by ServiceInvokeEventHolder. For WebSocket,
 * it builds a new event from context properties, stores it in the holder, and then publishes it.
 */
package com.zallador.pg.pgmen;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.service.Service;
import com.zallador.pg.util.ModuleUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.websocket.WebSocketMessageContext;

import java.nio.ByteBuffer;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;

public class PgMenHandlerHelper extends BasePgMenHandlerHelper {

	/**
	 * Checks if PgMen handler is part of flow for a given message context. Check
	 * if module is engaged
	 */
	public static boolean isModuleEngaged(org.apache.axis2.context.MessageContext msgCtx) {
		// True only when the policy engine module named by ModuleUtils is engaged on this context.
		return msgCtx.isEngaged(ModuleUtils.getPolicyEngineModuleName());
	}

	/**
	 * Publishes the current service invoke event, if it has an API id.
	 */
	public static void publishEvent(MessageContext msgCtx) {
		ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
		// Without a current event or an API id there is nothing to publish. Each case is logged at
		// trace level with the correlation id, and the method returns.
		if (sie == null) {
			LOG_RES.logger().trace("0201.0043", PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx));
			return;
		}
		if (sie.getApiId() == null) {
			LOG_RES.logger().trace("0201.0044", PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx));
			return;
		}
		LOG_RES.logger().trace("0201.0014", PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx), sie.getApiId(), sie.getSessionId());
		PgMenFactory.getPublisher().publish(sie);

	}


	public static void publishEvent(WebSocketMessageContext msgCtx) {
		// Expects the "service" property to hold a Service, since the API id, version and name are
		// all read from it.
		final Service service = (Service) msgCtx.getProperty("service");
		String invokeId = getInvocationId();

		ServiceInvokeEvent sie = new ServiceInvokeEvent(service.getApiId(), service.getApiVersion(), invokeId);
		sie.setApiId(service.getApiId());
		sie.setApiName(service.getApiName());

		EndpointReference to = msgCtx.getTo();
		if (to != null) {
			sie.setTargetEPR(to.getAddress());
		}

		sie.setTextMessage((String) msgCtx.getProperty("textMessage"));
		sie.setBinaryMessage((ByteBuffer) msgCtx.getProperty("binaryMessage"));
		sie.setOrigin((String) msgCtx.getProperty("Origin"));
		sie.setMessageType((String) msgCtx.getProperty("messageType"));
		// Collect the identified application
		Application app = (Application) MessageContextUtils.getProperty(msgCtx,
				"gateway.identifiedApplication");
		if (app == null) {
			app = (Application) msgCtx.getProperty("gateway.identifiedApplication");
		}
		if (app != null) {
			sie.setApplicationId(app.getApplicationID());
			sie.setApplicationName(app.getName());
		}

		// Stored before publishing, so code running later in the same flow can read this event
		// through the holder.
		ServiceInvokeEventHolder.setCurrentServiceInvokeEvent(sie);
		LOG_RES.logger().trace("0201.0014", PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx), sie.getApiId(), sie.getSessionId());
		PgMenFactory.getPublisher().publish(sie);

	}

}
