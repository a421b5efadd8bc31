/*
 * Contract of the bean that routes events to registered senders and formatters. EventSender adds
 * and removes itself here from its init and destroy, and checks its registration by destination
 * type.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.processors.DCProcessor;

public interface IEventPublisher {

	public static final String BEAN_NAME = "eventPublisher";

	/**
	 * Looks the bean up by BEAN_NAME on each call and casts it, so a bean of another type under
	 * that name fails with ClassCastException.
	 */
	public static IEventPublisher inst(){

		return (IEventPublisher) ConfigProvider.getInstance()
				.getBeanProvider().getBean(BEAN_NAME);
	}
	
	public void publishAsync(DCProcessor processor);
	
	public void publishEventAsync(Event event);

	public void publish(DCEvent event, IPolicyInfo policyInfo);

	public void publish(DCEvent event, DestinationConfig destinationConfig);

	public void removeSender(IEventSender sender);

	public boolean isSenderRegisteredFor(DestinationConfigType key);

	public void addSender(IEventSender sender);

	public void addFormatter(IEventFormatter formatter);
}
