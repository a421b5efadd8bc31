package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.webmethods.sc.LocalizedMessage;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * To be used as-is for specialized monitoring transactions, but the class is in place if the need arises...
 */
public class TransactionEvent extends DCEvent {

	protected ServiceInvokeEvent _sie = null;
	protected String _requestPayload = null;
	protected String _responsePayload = null;
	protected int _totalDataSize = 0;

    private final static long serialVersionUID = 2;

    /**
     * One shared instance, using the default locale's SHORT date and SHORT time style.
     */
    protected static final DateFormat DATE_FORMAT = DateFormat.getInstance();
	protected static final String UNK_LITERAL = "unknown";


	/**
	 * The event time is the request time when positive, otherwise the time of construction.
	 */
	public TransactionEvent(ServiceInvokeEvent sie) {
		super(sie);
		_sie = sie;
		_timestamp = Calendar.getInstance();
		if (sie.getRequestInMillis() > 0) {
			_timestamp.setTimeInMillis(_sie.getRequestInMillis());
		}
	}

	@Override
	public EventType getEventType() {
		return EventType.Transactional;
	}

    public ServiceInvokeEvent getServiceInvokeEvent() { return _sie; }

	public String getRequestPayload() { return _requestPayload; }
	public void setRequestPayload(String payload) { this._requestPayload = payload; }

	public void setResponsePayload(String payload) { _responsePayload = payload; }
	public String getResponsePayload() { return _responsePayload; }

	public int getTotalDataSize() { return _totalDataSize; }

	public void setTotalDataSize(int totalDataSize) { _totalDataSize = totalDataSize; }


	/**
	 * Provides a common formatting getting functionality mapped through to the DATE_FORMAT.
	 * <p>
	 * @return	String containing friendly date format, using this class' DATE_FORMAT attribute.
	 */
	public String timestampToString() {
		Calendar tm = getTimestamp();
		// A null timestamp formats the current time instead.
		Date evtDate = (tm == null) ? new Date() : tm.getTime();
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(evtDate);
		}
	}

	/**
	 * Utility method for displaying the status in an informative way.
	 * <p>
	 * @return String of the event status (with some additional identifying information)
	 */
	public String formattedEventStatus() {

		StringBuilder strBld = new StringBuilder();

		// Either a service fault or a processing fault counts as an error.
		boolean isError = _sie.isServiceFault() || _sie.isProcessingFault();
		LocalizedMessage lm = null;
		if (isError) {
			// A missing fault reason becomes "". The second message argument is always "".
			String faultReason = (_sie.getFaultReason() == null) ? "" : _sie.getFaultReason().getLocalizedMessage();
			String faultMsg = "";
			lm = LOG_RES.newMessage("0205.0034", new Object[] { faultReason, faultMsg });
		} else {
			// The success message takes no arguments.
			lm = LOG_RES.newMessage("0205.0033");
		}
		strBld.append(lm.getMessage());

		return strBld.toString();
	}

    public String formattedDescription() {
		LocalizedMessage lm = LOG_RES.newMessage("0205.0035", new Object[] { timestampToString() });
		return lm.getMessage();
	}

	public static String normalizeForLog(String inStr) {
		// Only null or "" give "unknown". Other input is trimmed, so "  x " gives "x" and "   "
		// gives "".
		return nullOrEmpty(inStr) ? UNK_LITERAL : inStr.trim();
	}
    protected static boolean nullOrEmpty(String inStr) {
        return (inStr == null || inStr.length() == 0);
    }

}
