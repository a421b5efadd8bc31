/*
 * Delivers already formatted events to the gateway. onSend looks up the gateway event manager bean
 * through the config provider and passes it the content as a gateway Event. The sender reports
 * itself always active, targets the gateway destination type and has no setup or teardown work.
 */
package com.zallador.pg.pgmen.events.gateway;

import com.zallador.apigateway.api.model.Event;
import com.zallador.pg.common.IGatewayEventManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * This sender hands the event over to the gateway's event manager.
 *
 */
public class BaseGatewayEventSender extends EventSender {

    public static final String BEAN_NAME = "GatewayEventSender";

    /**
     * Constructor
     */
    public BaseGatewayEventSender() {
        super();

        setDestinationConfigType(DestinationConfigType.GATEWAY);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    protected void onInit() throws Exception {
    }

    @Override
    protected void onDestroy() throws Exception {

        // Nothing to do

    }

    @Override
    public void send(Serializable eventContent, String eventType)
            throws RuntimeException {
    }

    @Override
    protected void onSend(Serializable eventContent) throws Exception {
        IGatewayEventManager handler = null;
        try {
            // The manager is looked up on every call rather than cached. If the lookup returns
            // null, the event is dropped without an error. Content that is not an Event fails the
            // cast, and that exception reaches the caller.
            handler = ((IGatewayEventManager) ConfigProvider.getInstance()
                    .getBeanProvider().getBean("gatewayEventManager"));
            if (handler != null) {
                handler.sendToGateway((Event) eventContent);
            }
        } catch (Exception e) {
            throw e;
        }
    }
}
