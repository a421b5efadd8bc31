/*
 * Compares today's date, cut to midnight, with a yyyy-MM-dd date from the properties. The property
 * key names the operator (LT, GT, EQ or NE) and the value holds the date, so LT means today is
 * before the given date. When debug logging is on, the entries and the result are logged.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.pgmen.util.PGUuidStringGenerator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import org.apache.synapse.MessageContext;

public class DateCondition extends AbstractCondition {

    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    public static final String DATE_VARIABLE = "date";
    /**
     * SimpleDateFormat is not thread-safe and this instance is shared by every call on the
     * condition, so parsing is synchronized on it.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    public DateCondition() {
        setName(DateCondition.DATE_VARIABLE);
    }

    @Override
    public boolean evaluate(MessageContext msgCtx) {
        boolean result = false;
        Calendar now = Calendar.getInstance();
        // Both sides end up at midnight, because a yyyy-MM-dd parse carries no time, so EQ matches
        // for the whole current day.
        clearTime(now);
        Set<Map.Entry<String, String>> entries = getProps().entrySet();
        // Only checked when assertions are enabled; otherwise every entry is tested and result
        // stays true once any entry matches.
        assert (entries != null && entries.size() == 1);
        for (Map.Entry<String, String> e : entries) {
            String prop = e.getKey();
            String date = e.getValue();
            Calendar dateVal = Calendar.getInstance();
            try {
                synchronized (sdf) {
                    dateVal.setTime(sdf.parse(date));
                }
            } catch (ParseException ex) {
                String id = pgUgen.getCorrelationIDFromMsgCntx(msgCtx);
                getLogger().error("0070.0043", new Object[] { id, date, ex.getMessage() }, ex);
                // An unparsable date is logged and stops the loop, leaving result as set by
                // earlier entries, which is false for a single entry.
                break;
            }
            int compare = now.compareTo(dateVal);
            // Keys must be exact Compare names; any other key throws IllegalArgumentException.
            Compare c = Compare.valueOf(prop);
            // compare is negative when today is earlier, so LT with a date later than today gives
            // true and GT with the same date gives false.
            if (c == Compare.LT && compare < 0 || c == Compare.GT && compare > 0
                    || c == Compare.EQ && compare == 0 || c == Compare.NE && compare != 0) {
                result = true;
            }
        }
        if (getLogger().isDebugEnabled()) {
            String id = pgUgen.getCorrelationIDFromMsgCntx(msgCtx);
            getLogger().debug("0070.0154", new Object[] { id, entries, result });
        }
        return result;
    }

    private void clearTime(Calendar now) {
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
    }

}
