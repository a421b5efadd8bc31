/*
 * Hands gateway audit log events to the persistence handler bean, which is looked up again on
 * every send. The public send method and the init and destroy hooks do nothing, and isActive
 * always reports true.
 */
package com.zallador.pg.pgmen.events.gateway;

import com.zallador.apigateway.api.model.Event;
import com.zallador.apigateway.api.model.event.GatewayAuditlogEvent;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.events.IGatewayAuditlogPersistenceHandler;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * This class is responsible for sending GatewayAuditLog Event
 * 
 */
public class GatewayAuditlogEventSender extends EventSender
{
	public static final String BEAN_NAME="GatewayAuditlogEventSender";

	public GatewayAuditlogEventSender()
	{
		setDestinationConfigType(DestinationConfigType.GATEWAY_AUDITLOG);
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	public void send(Serializable eventContent, String eventType) throws PgMenException
	{

	}

	protected void onInit() throws Exception
	{
	}

	protected void onDestroy() throws Exception
	{
	}

	protected void onSend(Serializable eventContent) throws Exception
	{
		try 
		{
			BeanConfigUtil beanConfigUtil=BeanConfigUtil.getInstance();
			IGatewayAuditlogPersistenceHandler handler=(IGatewayAuditlogPersistenceHandler) beanConfigUtil.getBean("gatewayAuditlogPersistenceHandler");		
			GatewayAuditlogEvent auditEvent=(GatewayAuditlogEvent) eventContent;
			// The cast above fails for content that is not a GatewayAuditlogEvent. A null event or
			// a null handler skips the save without error.
			if(null!=auditEvent && null!= handler)
			{
				handler.saveGatewayAuditlogData((Event)eventContent);
			}
		} 
		catch (Exception e)
		{
			// Failures are logged at debug and then rethrown to the caller.
			LOG_RES.logger().debugString(
					"Exception while sending audit event::"+e);	
			throw e;
		}
	}
}
