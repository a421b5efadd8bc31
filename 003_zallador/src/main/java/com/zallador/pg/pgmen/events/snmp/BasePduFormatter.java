package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;

/**
 * Subclasses build the variable map for one event type and name its alert type; this class wraps
 * them and handles date formatting.
 */
public abstract class BasePduFormatter extends BaseEventFormatter {

	protected String typeName = null;

	public static final String UDDI = "uddi:";

	protected String _dateFormat = null;
	private SimpleDateFormat _sdf = null;
	protected SimpleDateFormat _xsdFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	protected BasePduFormatter(DestinationConfigType inDestType, EventType inEventType) {
		super(inDestType, inEventType);
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/**
	 * Wraps the variable map built by the subclass for the incoming event,
	 * together with the subclass's alert type, into a PDU information wrapper.
	 */
	public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {
		PduInformationWrapper pduWrapper = new PduInformationWrapper();

		// The event is cast to DCEvent, so any other Event type fails here with
		// ClassCastException.
		pduWrapper.setVarsMap(toVarsMap((DCEvent) inEvent, inCfg));
		pduWrapper.setAlertType(getAlertType());
		return pduWrapper;
	}

	protected abstract EnumMap<SnmpVariables, Serializable> toVarsMap(DCEvent inEvent, DestinationConfig inCfg);

	protected abstract SnmpAlerts getAlertType();

	protected abstract void onInit() throws Exception;

	@Override
	protected abstract void onDestroy() throws Exception;

	/**
	 * Concrete formatters should call this getter to retrieve the user-defined
	 * date format pattern to be used in formatting any date or time values. If
	 * no such format has been set then this will return null, and the
	 * formatter should pass this onward to {@link #formattedDateTime(long)},
	 * which will return a default-formatted date/time string.
	 * 
	 * @return The simple date-format String set for this component, or null if
	 *         none was specified
	 */
	public String getDateFormat() {
		return _dateFormat;
	}

	public void setDateFormat(String inDateFormat) {
		_dateFormat = inDateFormat;
	}

	/**
	 * Built once, on first use; a pattern set later through setDateFormat does not replace the
	 * cached formatter.
	 */
	protected SimpleDateFormat getDateFormatter() {
		if (null == _sdf) {
			_sdf = new SimpleDateFormat(getDateFormat());
		}
		return _sdf;
	}

	/**
	 * Formatters should call this whenever formatting date/time values. It
	 * hides the logic around whether to use a user-specified
	 * {@link SimpleDateFormat} or the default schema date/time format.
	 * 
	 * @param inMillTimeStamp
	 *            The time in millis, as per
	 *            {@link System#currentTimeMillis()}
	 * @return A date/time string formatted as per either the user-specified or
	 *         the default date/time settings.
	 */
	protected String formattedDateTime(long inMillTimeStamp) {
		String dateStr = null;
		// A null pattern selects the xsd:dateTime form; any non-null pattern, even an empty one,
		// goes to the cached formatter.
		if (null == getDateFormat()) {
			dateStr = makeSchemaDateTimeInstance(new Date(inMillTimeStamp));
		} else {
			dateStr = getDateFormatter().format(inMillTimeStamp);
		}

		return dateStr;
	}

	/**
	 * <p>
	 * Returns the date/time String for the Date dt, formatted with the pattern
	 * "yyyy-MM-dd'T'HH:mm:ss.SSSZ" and with a colon inserted between the hour
	 * and minute digits of the time-zone offset (e.g. "-06:00"), as expected
	 * by xsd:dateTime.
	 * </p>
	 * 
	 * @param dt
	 *            instance of date
	 * @return string that can be handled by xsd:dateTime specification in WS
	 *         documents
	 */
	public String makeSchemaDateTimeInstance(Date dt) {

		// The Z pattern gives an offset such as +0100. Its third-to-last character is then not a
		// colon, so one is inserted before the last two digits, giving +01:00.
		String dateStr = _xsdFormat.format(dt);

		if (null != dateStr) {
			int sz = dateStr.length();
			if (':' != dateStr.charAt(sz - 3)) {
				dateStr = dateStr.substring(0, sz - 2) + ":" + dateStr.substring(sz - 2);
			}
		}

		return dateStr;
	}

}
