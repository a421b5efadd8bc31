/*
 * Evaluates one condition made of a variable, an operator and a value, and returns the outcome as
 * the mediation result. mediate dispatches on the variable. The date and time placeholders compare
 * the current clock with the literal value. The inbound IP placeholder with the range operator
 * tests the remote address. Any other variable has both sides resolved through the message's
 * Variables and passes through evaluateCondition. When tracing is active, mediate records the
 * inputs under a per-thread key, and traceConditionEvaluationResult reuses that key for the
 * output. Any exception is logged and yields false.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.policy.scope.TransformationConditionOperator;
import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.utils.IPRange;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.ODATA, ServiceType.REST, ServiceType.WEBSOCKET})
public class TransformationConditionMediator extends NamedAbstractMediator {

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(TransformationConditionMediator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

	private static ILogger logger = LOG_RES.logger();

	// Parsed from its name in the constructor and used by every evaluation path.
	TransformationConditionOperator operator;

	// Either one of the placeholders handled in mediate or a name that is resolved through
	// Variables.
	String variable;

	// A literal for the placeholder branches ("yyyy-MM-dd", "HH:mm" or "from-to"); otherwise it is
	// resolved through Variables like the variable.
	String value;

	// Per thread because one mediator instance can evaluate several messages at once. It is set
	// only while tracing is active.
	private final ThreadLocal<String> currentTracerKey = new ThreadLocal<>();

	public TransformationConditionMediator(String variable, String operator, String value) {
		this.variable = variable;
		// valueOf throws IllegalArgumentException for an unknown operator name, so construction
		// fails.
		this.operator = TransformationConditionOperator.valueOf(operator);
		this.value = value;
	}

	@Override
	public boolean mediate(MessageContext synCtx) {
		try {
			if (GatewayTracer.instance.get().isActive()) {
				// Without span metadata the key becomes "transformationCondition-1". The key is
				// kept per thread so the result trace goes out under the same key as the input.
				String key = "transformationCondition-" + Optional.ofNullable(GatewayTracer.instance.get().getSpanMetadata()).orElse(1);
				currentTracerKey.set(key);
				Map<String, String> map = new HashMap<>();
				map.put("variable", variable);
				map.put("operator", operator.toString());
				map.put("value", value);
				GatewayTracer.instance.get().input(key, () -> map);
			}

			logger.debugString(() -> "TransformationCondition: ");
			// Reuses the Variables stored on the message when present; otherwise a new one is
			// built from the context.
			Variables variables = (Variables) synCtx.getProperty("sys:variables");

			if (variables == null) {
				variables = VariableFactory.createVariables(synCtx);
			}

			if ("${date}".equals(variable)) {
				return evaluateDateCondition();
			} else if ("${time}".equals(variable)) {
				return evaluateTimeCondition();
			} else if ("${inboundIP}".equals(variable) && TransformationConditionOperator.range.equals(operator)) {
				String clientIP = InetAddrUtil.getRemoteAddress(synCtx);
				return evaluateInboundIPRange(clientIP);
			}

			String lhs = variables.getValue(variable);


			// A null left side means the variable does not exist: only notExists holds.
			if (lhs == null) {
				boolean notExists = operator == TransformationConditionOperator.notExists;
				LOG_RES.logger().debugString(() -> "lhs is null. Returning condition as " + notExists);
				traceConditionEvaluationResult("N/A", value, notExists);
				return notExists;
			}

			String rhs = null;
			// exists and notExists need no right side, so rhs stays null for them.
			if (operator != TransformationConditionOperator.exists  && operator != TransformationConditionOperator.notExists) {
				rhs = variables.getValue(value);
			}
			
            String finalRhs = rhs;
            logger.debugString( () ->  variable + " = " + lhs + "; " + value + " = " + finalRhs + "; operator = " + operator  );
			
			boolean result = evaluateCondition(lhs, rhs);
			boolean finalResult = result;
			traceConditionEvaluationResult(lhs, finalRhs, finalResult);

			logger.debugString(() -> "TransformationCondition Result for " + this.toString() + " is " + finalResult);
			return result;

		} catch (Exception e) {
			logger.errorString(() -> "Exception occurred while evaluating condition " + this.toString() + " \nException:" + e.getMessage());
			logger.debugStackTrace(() -> "Exception details:", e);
			return false;
		}
	}

	// A null rhs is legal here. equals and equalsIgnoreCase give false, notEquals and
	// notEqualsIgnoreCase give true, contains gives false and notContains gives true.
	private boolean evaluateCondition(String lhs, String rhs) {

		boolean result = false;

		switch (operator) {

			case equals:
				result = lhs.equals(rhs);
				break;

			case equalsIgnoreCase:
				result = lhs.equalsIgnoreCase(rhs);
				break;

			case notEquals:
				result = !lhs.equals(rhs);
				break;

			case notEqualsIgnoreCase:
				result = !lhs.equalsIgnoreCase(rhs);
				break;

			case contains:
				if (rhs == null) {
					result = false;
				} else {
					result = lhs.contains(rhs);
				}
				break;
			case exists:
				// An empty string counts as absent, so exists is false for it.
				result = StringUtils.isNotEmpty(lhs);
				break;

			case notContains:
				if (rhs == null) {
					result = true;
				} else {
					result = !lhs.contains(rhs);
				}

				break;

			case notExists:
				result = StringUtils.isEmpty(lhs);
				break;

			case greaterThan:
				// Compared as integers, so "10" greaterThan "9" is true. A non-numeric or null
				// side throws NumberFormatException, and mediate turns that into false.
				result = Integer.parseInt(lhs) > Integer.parseInt(rhs);
				break;

			case lesserThan:
				result = Integer.parseInt(lhs) < Integer.parseInt(rhs);
				break;

			// Any other operator, such as range on a variable other than the inbound IP, gives
			// false.
			default:
				break;

		}

		return result;
	}

	private boolean evaluateInboundIPRange(String clientIP) {
		String[] split = value.split("-");
		String from = split[0].trim();
		String to = split[1].trim();
		// check for parameter value and client IP type
		IPRange range = new IPRange(from, to);
		boolean isIPv6param = InetAddrUtil.checkIPv6Addr(from);
		boolean isIPv6client = InetAddrUtil.checkIPv6Addr(clientIP);
		boolean result = false;
		// only if IP versions are equal
		if (isIPv6param == isIPv6client) {
			if (isIPv6client) {
				// if both client IP and parameter are of type IPv6
				result = range.testIPv6(clientIP);
			} else {
				// if both client IP and parameter are of type IPv4
				long clientIPlong = InetAddrUtil.ipToLong(clientIP);
				result = range.test(clientIPlong);
			}
		} 
		logger.debug("0070.0153", new Object[] {"", from, to, clientIP, result});
		traceConditionEvaluationResult(clientIP, value, result);
		return result;
	}

	// For equals and notEquals, the current time is cut to the minute, so 14:30:45 equals "14:30".
	// The other operators keep the seconds, so at 14:30:45 greaterThan "14:30" is true. Both
	// calendars carry today's date, so only the time of day counts. A value without ":" throws
	// NoSuchElementException.
	private boolean evaluateTimeCondition() {

		Calendar now = Calendar.getInstance();
		if (operator == TransformationConditionOperator.equals || operator == TransformationConditionOperator.notEquals)
			setTime(now, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0, 0);

		StringTokenizer tokenizer = new StringTokenizer(value, ":");
		String hour = tokenizer.nextToken();
		String min = tokenizer.nextToken();
		Calendar timeVal = Calendar.getInstance();
		setTime(timeVal, Integer.parseInt(hour), Integer.parseInt(min), 0, 0);
		
		boolean result = evaluateCompareResult(now.compareTo(timeVal));
		LOG_RES.logger().debug("0070.0155", new Object[] { "", value, result });
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		traceConditionEvaluationResult(sdf.format(now.getTime()), sdf.format(timeVal.getTime()), result);
		return result;

	}

	// The current date is set to midnight, and the parsed date is also at midnight in the default
	// time zone, so equals holds for the whole day. A malformed value throws ParseException, which
	// mediate catches.
	private boolean evaluateDateCondition() throws ParseException {
		Calendar now = Calendar.getInstance();
		clearTime(now);
		Calendar dateVal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		dateVal.setTime(sdf.parse(value));
		
		boolean result = evaluateCompareResult(now.compareTo(dateVal));
		LOG_RES.logger().debug("0070.0154", new Object[] { "", value, result });
		traceConditionEvaluationResult(sdf.format(now.getTime()), sdf.format(dateVal.getTime()), result);
		return result;

	}

	// The value entry is left out when it is null, as for exists and notExists.
	private void traceConditionEvaluationResult(String evaluatedVariable, String evaluatedValue, boolean result) {

		if (!GatewayTracer.instance.get().isActive()) {
			return;
		}
		Map<String, String> map = new HashMap<>();
		map.put("variable", evaluatedVariable);
		map.put("operator", operator.toString());
		if (evaluatedValue != null) {
			map.put("value", evaluatedValue);
		}
		map.put("isConditionMatch", result ? "MATCH" : "NO MATCH");
		GatewayTracer.instance.get().output(currentTracerKey.get(), () -> map);
	}

	// Calendar.compareTo is positive when now is later than the configured value, so greaterThan
	// means "after". Every other operator gives false.
	private boolean evaluateCompareResult(int compare) {
		switch (operator) {

			case equals:
				return compare == 0;
			case notEquals:
				return compare != 0;
			case greaterThan:
				return compare > 0;
			case lesserThan:
				return compare < 0;

			default:
				return false;
		}
	}

	private void clearTime(Calendar now) {

		setTime(now, 0, 0, 0, 0);

	}

	// Changes only the time-of-day fields and leaves the date as it was.
	private void setTime(Calendar now, int hourOfDay, int minute, int second, int millisecond) {
		now.set(Calendar.HOUR_OF_DAY, hourOfDay);
		now.set(Calendar.MINUTE, minute);
		now.set(Calendar.SECOND, second);
		now.set(Calendar.MILLISECOND, millisecond);
	}

	@Override
	public String toString() {

		return "Variable : " + variable + "; Operator : " + operator + "; Value : " + value + ";";
	}


}
