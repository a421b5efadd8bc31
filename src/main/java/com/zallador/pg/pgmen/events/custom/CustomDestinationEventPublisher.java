package com.zallador.pg.pgmen.events.custom;

import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.IEventPublisher;
import com.zallador.pg.pgmen.policy.config.CustomDestinationConfig;

public final class CustomDestinationEventPublisher {

    private CustomDestinationEventPublisher() {
    }

    /**
     * The ids are written into a config created for this call before publishing, and formatters
     * read them back from it.
     */
    public static void publishIfAppropriate(DCEvent dcEvent, String[] destinationIds) {
        CustomDestinationConfig config = new CustomDestinationConfig();
        config.setPolicyActionIds(destinationIds);
        IEventPublisher.inst().publish(dcEvent, config);
    }
}
