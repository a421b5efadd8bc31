/*
 * Records the outcome of one request: the status code goes into the availability tally, and
 * transaction, error and timing data go into the API collector. A timer must be set through
 * startMetrics or useTimer before applyMetrics runs, because applyMetrics reads the elapsed time
 * from it.
 */
package com.zallador.pg.metrics;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;

public class MetricsCounter {
	/**
	 * Both collectors are resolved once, when the class loads, and every instance shares them.
	 */
	private static final AvailabilityMetricsCollector amc = (AvailabilityMetricsCollector) BeanConfigUtil.getInstance().getBean(AvailabilityMetricsCollector.BEAN_NAME);
	private static final APIMetricsCollector apimc = APIMetricsCollector.getInstance();
	private MetricsTimer timer;
	
	public void startMetrics() {
		timer = new MetricsTimer();
	}
	
	public void useTimer(MetricsTimer timer) {
		this.timer = timer;
	}
	
	public void applyMetrics(RestMessageContext messageContext, int statusCode) {
		amc.increaseCount(statusCode);
		Service service = messageContext.getService();
		// Error classification runs only for statuses of 300 and above; the transaction is counted
		// and timed for every status.
		if (APIMetricsUtils.isRequestFailure(statusCode)) {
			Object nativeServiceErrorProp = messageContext.getProperty("native.service.error");
			Object policyViolateErrorProp = messageContext.getProperty("runtime.policy.error");
			apimc.countTransactionOrExecError(nativeServiceErrorProp, policyViolateErrorProp, service, statusCode);
		}
		apimc.countTransaction(service);
		apimc.countRequestTime(service, timer.getElapsedMs(), statusCode);
	}
	
	/**
	 * Wraps the raw values in a new RestMessageContext under the same property keys, so both
	 * overloads share one recording path.
	 */
	public void applyMetrics(int statusCode, Service service, Object nativeServiceErrorProp, Object policyViolateErrorProp) {
		RestMessageContext messageContext = new RestMessageContext();
		messageContext.setService(service);
		messageContext.setProperty("native.service.error", nativeServiceErrorProp);
		messageContext.setProperty("runtime.policy.error", policyViolateErrorProp);
		applyMetrics(messageContext, statusCode);
	}
}
