/*
 * Decides whether the current time of day stands in a configured relation to fixed times. Each
 * property maps a Compare constant name to an "HH:mm" value, which becomes today at that hour and
 * minute with zero seconds. LT and GT compare the full instant, while EQ and NE compare only hour
 * and minute, so EQ holds for the whole minute. Any satisfied entry makes the result true, and
 * getNow and getCompareTime supply the two calendars.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.synapse.MessageContext;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA})
public class TimeCondition extends AbstractCondition {

    public static final String TIME_VARIABLE = "time";

    public TimeCondition() {
        setName(TIME_VARIABLE);
    }

    @Override
    public boolean evaluate(MessageContext msgCtx) {
        boolean result = false;
        Calendar now = getNow();
        Set<Map.Entry<String, String>> entries = getProps().entrySet();
        for (Map.Entry<String, String> e : entries) {
            String prop = e.getKey();
            String time = e.getValue();
            // A value with no colon makes the second nextToken throw; any extra token is ignored,
            // so "09:30:15" reads as 9 and 30.
            StringTokenizer tokenizer = new StringTokenizer(time, ":");
            String hour = tokenizer.nextToken();
            String min = tokenizer.nextToken();
            Calendar timeVal = getCompareTime(Integer.parseInt(hour), Integer.parseInt(min), 0);
            // At 09:30:20 against "09:30", compare is positive, so GT holds, and EQ holds too
            // because the minute is the same.
            int compare = now.compareTo(timeVal);
            boolean sameMinute = now.get(Calendar.HOUR_OF_DAY) == timeVal.get(Calendar.HOUR_OF_DAY)
                    && now.get(Calendar.MINUTE) == timeVal.get(Calendar.MINUTE);
            // The key must name a Compare constant.
            Compare c = Compare.valueOf(prop);
            if ((c == Compare.LT && compare < 0) || (c == Compare.GT && compare > 0)
                    || (c == Compare.EQ && sameMinute) || (c == Compare.NE && !sameMinute)) {
                result = true;
            }
        }
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("0070.0155", PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx),
                    entries, Boolean.valueOf(result));
        }
        return result;
    }

    // Protected so that a subclass can supply a fixed clock.
    protected Calendar getNow() {
        return Calendar.getInstance();
    }

    // Keeps today's date from Calendar.getInstance and replaces only the time-of-day fields.
    protected Calendar getCompareTime(int hour, int min, int sec) {
        Calendar timeVal = Calendar.getInstance();
        timeVal.set(Calendar.HOUR_OF_DAY, hour);
        timeVal.set(Calendar.MINUTE, min);
        timeVal.set(Calendar.SECOND, sec);
        timeVal.set(Calendar.MILLISECOND, 0);
        return timeVal;
    }
}
