package com.zallador.apigateway.packages;

/**
 * Units of a quota or alert interval, with the value used for them in policy parameters.
 */
public enum IntervalUnit {
	MINUTES("minutes"),
	HOURS("hours"),
	DAYS("days"),
	WEEKS("weeks"),
	CALENDAR_WEEK("calendar_week"),
	CALENDAR_MONTH("calendar_month");

	private final String value;

	IntervalUnit(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The unit whose value equals the given one, ignoring case and surrounding blanks; null for
	 * an unknown value.
	 */
	public static IntervalUnit fromValue(String value) {
		if (value != null) {
			for (IntervalUnit unit : values()) {
				if (unit.value.equalsIgnoreCase(value.trim())) {
					return unit;
				}
			}
		}
		return null;
	}
}
