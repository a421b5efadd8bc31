/*
 * Wraps one compiled regex; isMatch is true only when the entire message matches, because it uses
 * matches rather than find.
 */
package com.zallador.pg.config.downtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DowntimeMessagePattern {

    Pattern pattern;

    public DowntimeMessagePattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public boolean isMatch(String msg) {
        return getMatcher(msg).matches();
    }

    protected Matcher getMatcher(String msg) {
        return pattern.matcher(msg);
    }

    public String toString() {
        return "DowntimeMessagePattern{" +
            "pattern=" + pattern +
            '}';
    }
}
