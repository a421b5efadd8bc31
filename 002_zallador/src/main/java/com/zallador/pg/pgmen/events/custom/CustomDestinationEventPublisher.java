package com.zallador.pg.pgmen.events.custom;

import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.IEventPublisher;
import com.zallador.pg.pgmen.policy.config.CustomDestinationConfig;

public final class CustomDestinationEventPublisher {

    private static final CustomDestinationConfig CUSTOM_DESTINATION_CONFIG = new CustomDestinationConfig();

    private CustomDestinationEventPublisher() {
    }

    /**
     * The ids are written into the single static config before publishing, and formatters read
     * them back from it.
     */
    public static void publishIfAppropriate(DCEvent dcEvent, String[] destinationIds) {
        CUSTOM_DESTINATION_CONFIG.setPolicyActionIds(destinationIds);
        IEventPublisher.inst().publish(dcEvent, CUSTOM_DESTINATION_CONFIG);
    }
}
