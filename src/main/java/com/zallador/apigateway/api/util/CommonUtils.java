package com.zallador.apigateway.api.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.packages.IntervalUnit;

import java.io.StringReader;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Payload checks and interval arithmetic shared by the gateway's runtime.
 */
public final class CommonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private CommonUtils() {
	}

	/**
	 * True when the text parses as a JSON object or array.
	 */
	public static boolean isJsonObject(String value) {
		if (value == null || value.trim().isEmpty()) {
			return false;
		}
		try {
			JsonNode node = MAPPER.readTree(value);
			return node != null && (node.isObject() || node.isArray());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True when the value's text is a well-formed XML document. Documents with a DTD are refused.
	 */
	public static boolean isXMLObject(Object value) {
		if (value == null || value.toString().trim().isEmpty()) {
			return false;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// reports parse errors by throwing only, without printing them
			builder.setErrorHandler(new DefaultHandler());
			builder.parse(new InputSource(new StringReader(value.toString().trim())));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The interval in minutes: minutes, hours, days and weeks are converted; an empty or unknown
	 * unit counts as minutes. Calendar units have no fixed length and give 0.
	 */
	public static long getConvertedAlertInterval(String alertInterval, String alertIntervalUnit) {
		long interval = Long.parseLong(alertInterval.trim());
		IntervalUnit unit = IntervalUnit.fromValue(alertIntervalUnit);
		if (unit == null) {
			return interval;
		}
		switch (unit) {
		case HOURS:
			return interval * 60;
		case DAYS:
			return interval * 60 * 24;
		case WEEKS:
			return interval * 60 * 24 * 7;
		case CALENDAR_WEEK:
		case CALENDAR_MONTH:
			return 0;
		default:
			return interval;
		}
	}

	/**
	 * End (epoch milliseconds) of an interval of the given number of calendar months that runs
	 * from the start of the month holding startTime (default time zone).
	 */
	public static long getEndTimeForCalendarMonth(long startTime, String interval) {
		ZoneId zone = ZoneId.systemDefault();
		LocalDate monthStart = Instant.ofEpochMilli(startTime).atZone(zone).toLocalDate().withDayOfMonth(1);
		return monthStart.plusMonths(Long.parseLong(interval.trim())).atStartOfDay(zone).toInstant().toEpochMilli();
	}

	/**
	 * End (epoch milliseconds) of an interval of the given number of calendar weeks that runs from
	 * the last start of the week (startDayOfTheWeek, for example "MONDAY") at or before startTime.
	 */
	public static long getEndTimeForCalendarWeek(long startTime, String interval, String startDayOfTheWeek) {
		ZoneId zone = ZoneId.systemDefault();
		DayOfWeek startDay = DayOfWeek.valueOf(startDayOfTheWeek.trim().toUpperCase(Locale.US));
		LocalDate weekStart = Instant.ofEpochMilli(startTime).atZone(zone).toLocalDate()
				.with(TemporalAdjusters.previousOrSame(startDay));
		return weekStart.plusWeeks(Long.parseLong(interval.trim())).atStartOfDay(zone).toInstant().toEpochMilli();
	}

	/**
	 * The nodes that the XPath expression selects in the XML text, or null when the text does not
	 * parse or the expression is not valid. Documents with a DTD are refused.
	 */
	public static NodeList getXMLNode(String xml, String xpath) {
		if (xml == null || xpath == null) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			Document document = builder.parse(new InputSource(new StringReader(xml.trim())));
			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
		} catch (Exception e) {
			return null;
		}
	}
}
