package com.zallador.pg.pgmen.events.saving;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * A formatter for PerformanceData events destined for the saving event sender.
 */
public class SavingPerformanceDataFormatter extends BaseEventFormatter {

    /** Bean name for this component. */
    public static final String BEAN_NAME = "SavingPerformanceDataFormatter";

    /**
     * Construct a formatter.
     */
    protected SavingPerformanceDataFormatter() {
        // Handles PerformanceData events for SAVER destinations.
        super(DestinationConfigType.SAVER, EventType.PerformanceData);
    }

    /**
     * @throws PgMenException
     * @see com.zallador.pg.pgmen.events.BaseEventFormatter#format(com.zallador.pg.pgmen.events.DCEvent,
     *      com.zallador.pg.pgmen.policy.config.DestinationConfig)
     */
    @Override
    public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
        // The event is passed through unchanged and the config is ignored. SavingEventSender
        // stores only DCEvent content and rejects anything else.
        return inEvent;
    }
}
