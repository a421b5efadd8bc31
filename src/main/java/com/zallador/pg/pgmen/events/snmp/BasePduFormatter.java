package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * <p>
 * This abstract class allows building the PDU in a formatter approach, and encodes the data in <code>SnmpVariables</code>.
 */
public abstract class BasePduFormatter extends BaseEventFormatter {

    protected String _dateFormat = null;
    private SimpleDateFormat _sdf = null;
    /**
     * The Z pattern gives the zone as +hhmm with no colon; makeSchemaDateTimeInstance inserts the
     * colon that XML Schema expects.
     */
    protected SimpleDateFormat _xsdFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    protected BasePduFormatter(final DestinationConfigType inDestType, final EventType inEventType) {
        super(inDestType, inEventType);
    }

    /**
     * Every formatter returns the same wrapper type. Subclasses decide only the variable map and
     * the alert type.
     */
    @Override
    public Serializable format(final DCEvent inEvent, final DestinationConfig inCfg) throws PgMenException {
        final PduInformationWrapper pduWrapper = new PduInformationWrapper();
        pduWrapper.setVarsMap(toVarsMap(inEvent, inCfg));
        pduWrapper.setAlertType(getAlertType());
        return pduWrapper;
    }

    /**
     * <p>
     * Get a map of SnmpVariables -> Object; which has the data from the event required for the trap
     * 
     * @param inEvent
     *            - the PG event
     * @return Map of SnmpVariables and values
     */
    protected abstract Map<SnmpVariables, Object> toVarsMap(final DCEvent inEvent, final DestinationConfig inCfg);

    /**
     * <p>
     * Get the type of alert for this formatter
     * 
     * @return the alert type for this formatter
     * @see SnmpAlerts
     */
    protected abstract SnmpAlerts getAlertType();

    @Override
    protected void onInit() throws Exception {
    }

    @Override
    protected void onDestroy() throws Exception {
    }

    /**
     * <p>
     * Get the date format used for the events
     * 
     * @return dateFormat
     */
    public String getDateFormat() {
        return _dateFormat;
    }

    /**
     * <p>
     * Set the date format used for the events
     * 
     * @param dateFormatString
     */
    public void setDateFormat(String dateFormatString) {
        _dateFormat = dateFormatString;
    }

    /**
     * <p>
     * Gets the simple date formatter underlying this formatter
     * 
     * @return the date formatter for the configured date format
     */
    protected SimpleDateFormat getDateFormatter() {
        // The formatter is built once from the format set at first use; a later setDateFormat does
        // not replace it. Only formattedDateTime calls this, and only when a format is set.
        if (_sdf == null) {
            _sdf = new SimpleDateFormat(getDateFormat());
        }
        return _sdf;
    }

    /**
     * Formats the time with the configured date format, or as an XML Schema datetime if none is set.
     */
    protected String formattedDateTime(long millisecs) {

        String dateStr = null;
        // With no configured format, events fall back to the XML Schema datetime layout.
        if (getDateFormat() == null) {
            dateStr = makeSchemaDateTimeInstance(new Date(millisecs));
        } else {
            dateStr = getDateFormatter().format(millisecs);
        }
        return dateStr;
    }

    /**
     * <p>
     * Formats a date as an XML Schema datetime element's value
     * 
     * @param dt
     *            the date to be formatted
     * @return the date rendered in XML Schema format
     */
    public String makeSchemaDateTimeInstance(Date dt) {
        String dateStr = _xsdFormat.format(dt);
        if (dateStr != null) {
            int sz = dateStr.length();
            // This converts the zone suffix, so +0530 becomes +05:30. A suffix that already has a
            // colon is left alone.
            if (dateStr.charAt(sz - 3) != ':') {
                dateStr = dateStr.substring(0, sz - 2) + ":" + dateStr.substring(sz - 2);
            }
        }
        return dateStr;
    }

}
