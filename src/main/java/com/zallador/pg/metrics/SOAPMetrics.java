/*
 * Connects Axis2 SOAP message contexts to MetricsCounter by storing a MetricsTimer under the
 * message property "metrics.timer". startTimerIfNotDone must run earlier in the message flow,
 * because countMetrics records nothing for a message that has no timer.
 */
package com.zallador.pg.metrics;

import com.zallador.pg.service.Service;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;

public final class SOAPMetrics {
	private SOAPMetrics() {
	}
	
	/**
	 * Keeps an existing timer, so repeated calls do not restart the timing.
	 */
	public static void startTimerIfNotDone(MessageContext messageContext) {
		MetricsTimer metricsTimer = getMetricsTimer(messageContext);
		if (metricsTimer == null) {
			metricsTimer = new MetricsTimer();
			messageContext.setProperty("metrics.timer", metricsTimer);
		}
	}
	
	public static MetricsTimer getMetricsTimer(MessageContext messageContext) {
		return (MetricsTimer) messageContext.getProperty("metrics.timer");
	}
	
	public static void countMetrics(MessageContext messageContext, Service pgService)
	{
		MetricsTimer timer = getMetricsTimer(messageContext);
		if (timer != null)
		{
			// Missing or non-integer status codes are counted as 500
			Object httpResponse = messageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
			int statusCode = httpResponse instanceof Integer ? (int) httpResponse : 500;
			// A new counter per message reuses the timer stored on the context, so elapsed time is
			// measured from when the timer was first created.
			MetricsCounter metricsCounter = new MetricsCounter();
			metricsCounter.useTimer(timer);
			metricsCounter.applyMetrics(statusCode, pgService, 
					messageContext.getProperty("native.service.error"),
					messageContext.getProperty("runtime.policy.error"));
		}
	}
}
