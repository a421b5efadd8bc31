/*
 * Decides whether today's date stands in a configured relation to fixed dates. Each property maps
 * a Compare constant name to a yyyy-MM-dd date. The current time is cut to midnight, so the
 * comparison is by whole days, and any satisfied entry makes the result true. A date that fails to
 * parse is logged and ends the loop, which keeps any result already reached.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.utils.PGUuidStringGenerator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import org.apache.synapse.MessageContext;

public class DateCondition extends AbstractCondition {
    public static final String DATE_VARIABLE = "date";

    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared across calls, so parsing
     * synchronizes on it.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    public DateCondition() {
        setName(DATE_VARIABLE);
    }

    @Override
    public boolean evaluate(MessageContext msgCtx) {
        boolean result = false;
        Calendar now = Calendar.getInstance();
        clearTime(now);
        Set<Map.Entry<String, String>> entries = getProps().entrySet();
        // The check runs only with assertions enabled; otherwise several entries are ORed.
        assert (entries != null && entries.size() == 1);
        for (Map.Entry<String, String> e : entries) {
            String prop = e.getKey();
            String date = e.getValue();
            Calendar dateVal = Calendar.getInstance();
            try {
                synchronized (sdf) {
                    // The parsed date is at midnight in the default time zone, which matches the
                    // truncated now, so equal days compare as 0.
                    dateVal.setTime(sdf.parse(date));
                }
            } catch (ParseException ex) {
                String id = PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx);
                getLogger().error("0070.0043", new Object[]{id, date, ex.getMessage()}, ex);
                break;
            }
            // The value is negative when today is before the configured date, so LT with a later
            // date gives true.
            int compare = now.compareTo(dateVal);
            // The key must name a Compare constant, otherwise valueOf throws.
            Compare c = Compare.valueOf(prop);
            if ((c == Compare.LT && compare < 0) || (c == Compare.GT && compare > 0)
                    || (c == Compare.EQ && compare == 0) || (c == Compare.NE && compare != 0)) {
                result = true;
            }
        }
        if (getLogger().isDebugEnabled()) {
            String id = PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx);
            getLogger().debug("0070.0154", id, entries, Boolean.valueOf(result));
        }
        return result;
    }

    /**
     * Zeroes the time-of-day fields in place and leaves the date itself unchanged.
     */
    private void clearTime(Calendar now) {
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
    }
}
