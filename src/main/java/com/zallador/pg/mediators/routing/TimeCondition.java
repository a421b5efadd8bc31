/*
 * Decides whether the current local time stands in a configured relation to one or more hh:mm
 * times, where each property key names the relation (LT, GT, EQ or NE) and its value holds the
 * time. Entries are joined by a logical or, so one match is enough and no entries give false. The
 * clock is read once through an overridable method, and each time is set on the current date with
 * zero seconds.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.synapse.MessageContext;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK,
  ServiceType.REST, ServiceType.ODATA})
public class TimeCondition extends AbstractCondition {

  /** Generates correlation IDs*/
  private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
  
	public static final String TIME_VARIABLE = "time";

	public TimeCondition() {
		setName(TIME_VARIABLE);
	}
	
	/**
	 * Evaluates the current time against the configured times.
	 * 
	 * @param msgCtx
	 *            the actual message
	 * @return true/false
	 */
	@Override
	public boolean evaluate(MessageContext msgCtx) {
		boolean result = false;
		Calendar now = getNow();
		Set<Map.Entry<String, String>> entries = getProps().entrySet();
		int compare;
		for (Map.Entry<String, String> e : entries) {
			String prop = e.getKey();
			String time = e.getValue();
			// format should be hh:mm
			StringTokenizer tokenizer = new StringTokenizer(time, ":");
			String hour = tokenizer.nextToken();
			String min = tokenizer.nextToken();
			Calendar timeVal = getCompareTime(Integer.parseInt(hour),
					Integer.parseInt(min), 0);
			compare = now.compareTo(timeVal);
			// EQ and NE compare hour and minute only, while LT and GT compare full instants: at
			// 10:30:15 both GT "10:30" and EQ "10:30" hold.
			boolean sameMinute = now.get(Calendar.HOUR_OF_DAY) == timeVal.get(Calendar.HOUR_OF_DAY)
					&& now.get(Calendar.MINUTE) == timeVal.get(Calendar.MINUTE);
			// A key that is not one of the Compare names makes valueOf throw rather than being
			// skipped.
			Compare c = Compare.valueOf(prop);
			if ((c == Compare.LT && compare < 0)
					|| (c == Compare.GT && compare > 0)
					|| (c == Compare.EQ && sameMinute) || (c == Compare.NE && !sameMinute)) {
				result = true;
			}
		}
	    if (getLogger().isDebugEnabled()) {
	      getLogger().debug("0070.0155", 
	          new Object[]{pgUgen.getCorrelationIDFromMsgCntx(msgCtx), entries, result});
	    }
		return result;
	}

	/** 
	 * @return the current time as Calendar instance
	 */
	protected Calendar getNow() {
		return Calendar.getInstance();
	}

	protected Calendar getCompareTime(int hour, int min, int sec) {
		Calendar timeVal = Calendar.getInstance();
		timeVal.set(Calendar.HOUR_OF_DAY, hour);
		timeVal.set(Calendar.MINUTE, min);
		timeVal.set(Calendar.SECOND, sec);
		timeVal.set(Calendar.MILLISECOND, 0);

		return timeVal;
	}

}
