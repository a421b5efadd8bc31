/*
 * Delivers formatted custom-destination events: onSend hands each CustomDestinationEvent to the
 * customDestinationManager bean, looked up by name at send time. The sender reports itself always
 * active and its init and destroy hooks do nothing.
 */
package com.zallador.pg.pgmen.events.custom;

import com.zallador.pg.common.ICustomDestinationManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class CustomDestinationSender extends EventSender {

    public static final String BEAN_NAME = "CustomDestinationSender";

    /**
     * Logging resources are resolved once, when the class loads, under the events logging
     * facility.
     */
    static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(CustomDestinationSender.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);

    public CustomDestinationSender() {
        // The CUSTOM type links this sender to the custom-destination formatters, which are built
        // with the same type.
        setDestinationConfigType(DestinationConfigType.CUSTOM);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    protected void onInit() throws Exception {
    }

    @Override
    public void send(Serializable eventContent, String eventType) {
    }


    @Override
    protected void onSend(Serializable eventContent) throws Exception {
        // Null content is logged and then raised as an exception from the message bundle under the
        // same key, so the caller sees the failure.
        if (eventContent == null) {
            LOG_RES.logger().error("0205.0742");
            throw IExceptionProvider.inst().getException(null, getBundleName(), "0205.0742", new Object[]{}, CLASS_LOADER);
        } else if (eventContent instanceof CustomDestinationEvent) {
            CustomDestinationEvent event = (CustomDestinationEvent) eventContent;
            // The manager is fetched from the bean provider on every call; the cast requires that
            // bean to implement ICustomDestinationManager.
            ICustomDestinationManager iCustomDestinationManager = (ICustomDestinationManager) ConfigProvider.getInstance().getBeanProvider().getBean("customDestinationManager");
            iCustomDestinationManager.sendToCustomDestination(event);
        }
    }

    @Override
    protected void onDestroy() throws Exception {
    }

}
