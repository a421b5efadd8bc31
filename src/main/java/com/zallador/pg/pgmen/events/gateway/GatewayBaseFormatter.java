package com.zallador.pg.pgmen.events.gateway;

import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

/**
 * API Gateway event formatter, base class for all Gateway related formatters
 *
 */

public abstract class GatewayBaseFormatter extends BaseEventFormatter {

    protected String typeName = null;

    protected GatewayBaseFormatter(DestinationConfigType inDestType,
            EventType inEventType) {
        super(inDestType, inEventType);
    }

    /**
     * @return type name
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * @param typeName
     *            name of type
     */
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Methods replaces nulls with blanks.
     *
     * @param value
     * @return String
     */
    protected String formatValueForField(String value) {
        // Null and empty both become "". Whitespace-only values pass through unchanged.
        if (value == null || value.isEmpty()) {
            return "";
        } else {
            return value;
        }
    }

    /**
     * @param consumer
     * @return String
     */
    protected String formatConsumer(String consumer) {
        // Null stays null and empty becomes "Unknown". Other values are trimmed, e.g. " app "
        // gives "app", and "   " gives "" rather than "Unknown".
        String retConsumer = consumer;
        if (consumer != null) {
            if (consumer.isEmpty()) {
                retConsumer = "Unknown";
            } else {
                retConsumer = consumer.trim();
            }
        }
        return retConsumer;
    }

    /**
     * Converts from milli secs to a GMT date time string.
     *
     * @param ts
     *            collection datetime
     * @return A String representation of the collection date time.
     */
    public String getTimeStampAsString(long ts) {
        // Builds a new SimpleDateFormat on each call because the class is not thread-safe. The
        // month name follows the default locale, e.g. 0 gives "01 Jan 1970 00:00:00 GMT".
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
        return sdf.format(ts);

    }

}
