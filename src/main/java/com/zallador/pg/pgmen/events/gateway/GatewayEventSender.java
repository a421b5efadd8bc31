/*
 * Saves each gateway event through the eventPersistenceHandler bean after a trace entry, looking
 * the bean up on every send. A null handler skips the save, and content that is not an Event fails
 * the cast.
 */
package com.zallador.pg.pgmen.events.gateway;

import com.zallador.apigateway.api.model.Event;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.events.IEventPersistenceHandler;

import java.io.Serializable;

public class GatewayEventSender extends BaseGatewayEventSender
{

	protected void onSend(Serializable eventContent) throws Exception
	{
		try 
		{
			BeanConfigUtil beanConfigUtil=BeanConfigUtil.getInstance();
			IEventPersistenceHandler handler= (IEventPersistenceHandler) beanConfigUtil.getBean("eventPersistenceHandler");
			EventSender.traceLogInvoke("onSend(gateway): " + eventContent +". Save the event");
			if(handler != null)
			{				
				handler.save((Event)eventContent);				
			}
		} 
		catch (Exception e)
		{
			throw e;
		}
	}
}
