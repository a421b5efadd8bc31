/*
 * Wraps a compiled regex and tests whether a whole message matches it.
 */
package com.zallador.pg.config.downtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DowntimeMessagePattern {
	Pattern pattern;
	
	public DowntimeMessagePattern(Pattern pattern) {
		
		this.pattern = pattern;
	}

	/**
	 * Uses matches(), so the pattern must cover the entire string, not just a part of it.
	 */
	public boolean isMatch(String msg){
		return getMatcher(msg).matches();
	}

	protected Matcher getMatcher(String msg) {
		return pattern.matcher(msg);
	}

	@Override
	public String toString() {
		return "DowntimeMessagePattern{" +
				"pattern=" + pattern +
				'}';
	}
}
