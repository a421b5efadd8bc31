/*
 * Turns a snapshot of per-API counters into a flat list of Prometheus samples, each stamped with
 * the same timestamp string and tagged with an environment label. getStats walks the API entries
 * once. For each API it emits samples labelled with the API's name and version, and it adds the
 * same values into local arrays indexed by response-code slot and error category. After the loop,
 * those sums become gateway-wide samples that carry only the environment label. Breakdowns with a
 * zero value produce no sample.
 */
package com.zallador.pg.metrics;

import com.zallador.pg.metrics.enums.CodeLabels;
import com.zallador.pg.metrics.enums.ErrorCategory;
import com.wm.stats.prometheus.PrometheusStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class APIMetricsPrometheus {
	private Map<String, APIMetricsCollector.APIMetricsValues> apiMetrics;
	private String envName;
	private String timeStamp;
	
	public APIMetricsPrometheus(Map<String, APIMetricsCollector.APIMetricsValues> apiMetrics, String envName, String timeStamp) {
		this.apiMetrics = apiMetrics;
		this.envName = envName;
		this.timeStamp = timeStamp;
	}
	
	public List<PrometheusStats> getStats() {
		List<PrometheusStats> stats = new ArrayList<PrometheusStats>();
		long accumulatedTransactions = 0;
		long accumulatedExecErrors = 0;
		// Boxed Long arrays start as null, so each slot is set to 0 before any += is applied; an
		// unboxed += on null would throw NullPointerException.
		Long[][] accumulatedTxErrors = new Long[APIMetricsCollector.RSP_CODES_TX_MAX][APIMetricsCollector.ERR_CATEGORY_MAX];
		for (int i=0; i<APIMetricsCollector.RSP_CODES_TX_MAX; i++) {
			for (int j=0; j<APIMetricsCollector.ERR_CATEGORY_MAX; j++)
				accumulatedTxErrors[i][j] = 0L;
		}
		Long[] accumulatedBackendErrors = new Long[APIMetricsCollector.RSP_CODES_BE_MAX];
		for (int i=0; i<APIMetricsCollector.RSP_CODES_BE_MAX; i++)
			accumulatedBackendErrors[i] = 0L;
		// Request count and summed request and latency times are kept per code slot, so the
		// gateway-wide averages after the loop can be computed as sum/count rather than by
		// averaging the per-API averages.
		Long[] accumulatedRequestCount = new Long[APIMetricsCollector.RSP_CODES_TX_MAX];
		Long[] accumulatedRequestTime = new Long[APIMetricsCollector.RSP_CODES_TX_MAX];
		Long[] accumulatedLatencyTime = new Long[APIMetricsCollector.RSP_CODES_TX_MAX];
		for (int i=0; i<APIMetricsCollector.RSP_CODES_TX_MAX; i++) {
			accumulatedRequestCount[i] = 0L;
			accumulatedRequestTime[i] = 0L;
			accumulatedLatencyTime[i] = 0L;
		}
		
		for (Map.Entry<String, APIMetricsCollector.APIMetricsValues> metricsEntry : apiMetrics.entrySet()) {
			APIMetricsCollector.APIMetricsValues metrics = metricsEntry.getValue();
			/*
			 * Calculate accumulated metrics
			 */
			accumulatedTransactions += metrics.getTransactionCount().get();
			// The per-API invocation and execution error counts are emitted even when zero, unlike
			// the per-code breakdowns below.
			PrometheusStats ps = new PrometheusStats("sag_apigw_api_tx_count", 
					Long.toString(metrics.getTransactionCount().get()), 
					timeStamp,  
					"Number of API invocations", "counter");
			addLabels(ps, metrics);
			stats.add(ps);

			accumulatedExecErrors += metrics.getExecErrors().get();
			ps = new PrometheusStats("sag_apigw_api_exec_error_count", 
					Long.toString(metrics.getExecErrors().get()), 
					timeStamp,  
					"Number of unexpected execution errors", "counter");
			addLabels(ps, metrics);
			stats.add(ps);

			// Backend errors use their own code range, RSP_CODES_BE_MAX, not the transaction
			// range; only non-zero slots are emitted and added to the aggregate.
			for (int idx=0; idx<APIMetricsCollector.RSP_CODES_BE_MAX; idx++) {
				long value = metrics.getBackendErrors()[idx].get(); 
				if (value > 0) {
					accumulatedBackendErrors[idx] += value;
					
					ps = new PrometheusStats("sag_apigw_api_backend_error_count", 
							Long.toString(value), 
							timeStamp,  
							"Number of backend errors", "counter");
					addLabels(ps, metrics);
					addCodeLabel(ps, idx);
					stats.add(ps);
				}
			}
			
			// Transaction errors form a grid of code slot by error category. Each non-zero cell
			// becomes one sample with both code and error labels; for example, a value of 4 in
			// cell [i][j] adds 4 to the same cell of the aggregate.
			for (int idx=0; idx<APIMetricsCollector.RSP_CODES_TX_MAX; idx++) {
				for (int cat=0; cat<APIMetricsCollector.ERR_CATEGORY_MAX; cat++) {
					long value = metrics.getTransactionErrors()[idx][cat].get(); 
					if (value > 0) {
						accumulatedTxErrors[idx][cat] += value;
						ps = new PrometheusStats("sag_apigw_api_tx_error_count", 
								Long.toString(value),
								timeStamp,  
								"Number of transaction errors", "counter");
						addLabels(ps, metrics);
						addCodeLabel(ps, idx); 
						addErrorLabel(ps, cat);
						stats.add(ps);
					}
				}
			}
			
			// Only code labels with a positive per-API average contribute their count and sum, so
			// slots whose average is zero are also left out of the gateway-wide mean.
			for (CodeLabels codeLabel : CodeLabels.values()) {
				long avg = metrics.getRequestAvgTime(codeLabel);
				if (avg > 0) {
					int idx = codeLabel.getIdx();
					accumulatedRequestCount[idx] += metrics.getRequestCount(codeLabel);
					accumulatedRequestTime[idx] += metrics.getRequestSum(codeLabel);
					ps = new PrometheusStats("sag_apigw_api_avg_response_time", 
							Long.toString(avg), 
							timeStamp,  
							"Average request duration", "gauge");
					addLabels(ps, metrics);
					addCodeLabel(ps, idx); 
					stats.add(ps);
				}
			}

			// Backend response times are emitted per API only; nothing is accumulated here, so no
			// gateway-wide backend average is produced.
			for (CodeLabels codeLabel : CodeLabels.values()) {
				long avg = metrics.getBackendAvgTime(codeLabel);
				if (avg > 0) {
					ps = new PrometheusStats("sag_apigw_api_avg_backend_response_time", 
							Long.toString(avg), 
							timeStamp,  
							"Average backend service duration", "gauge");
					addLabels(ps, metrics);
					addCodeLabel(ps, codeLabel.getIdx()); 
					stats.add(ps);
				}
			}
			
			// Latency sums are accumulated per code slot, and after the loop they are divided by
			// the request count gathered in the request-time loop above.
			for (CodeLabels codeLabel : CodeLabels.values()) {
				long avg = metrics.getLatencyAvgTime(codeLabel);
				if (avg > 0) {
					int idx = codeLabel.getIdx();
					accumulatedLatencyTime[idx] += metrics.getLatencySum(codeLabel);
					ps = new PrometheusStats("sag_apigw_api_avg_latency", 
							Long.toString(avg), 
							timeStamp,  
							"Average API Gateway latency", "gauge");
					addLabels(ps, metrics);
					addCodeLabel(ps, idx); 
					stats.add(ps);
				}
			}
		}
		
		// With no APIs, no aggregated samples are emitted, so an empty map yields an empty list
		// rather than zero-valued totals.
		if (!apiMetrics.isEmpty()) {
			PrometheusStats ps = new PrometheusStats("sag_apigw_tx_count",   
					Long.toString(accumulatedTransactions), 
					timeStamp,
					"Number of aggregated API invocations", "counter"); 
			addCommonLabels(ps);
			stats.add(ps);

			ps = new PrometheusStats("sag_apigw_exec_error_count",   
					Long.toString(accumulatedExecErrors), 
					timeStamp,
					"Number of aggregated execution errors", "counter"); 
			addCommonLabels(ps);
			stats.add(ps);

			for (int idx=0; idx<APIMetricsCollector.RSP_CODES_BE_MAX; idx++) {
				if (accumulatedBackendErrors[idx] > 0) {
					ps = new PrometheusStats("sag_apigw_backend_error_count", 
							Long.toString(accumulatedBackendErrors[idx]), 
							timeStamp,  
							"Number of aggregated backend errors", "counter");
					addCommonLabels(ps);
					addCodeLabel(ps, idx);
					stats.add(ps);
				}
			}
			
			for (int idx=0; idx<APIMetricsCollector.RSP_CODES_TX_MAX; idx++) {
				for (int cat=0; cat<APIMetricsCollector.ERR_CATEGORY_MAX; cat++) {
					if (accumulatedTxErrors[idx][cat] > 0) {
						ps = new PrometheusStats("sag_apigw_tx_error_count", 
								Long.toString(accumulatedTxErrors[idx][cat]), 
								timeStamp,
								"Number of aggregated transaction errors", "counter");
						addCommonLabels(ps);
						addCodeLabel(ps, idx); 
						addErrorLabel(ps, cat);
						stats.add(ps);
					}
				}
			}

			for (int idx=0; idx<APIMetricsCollector.RSP_CODES_TX_MAX; idx++) {
				if (accumulatedRequestCount[idx] > 0) {
					// getAvg truncates: 3 requests totalling 1000 ms give 333.
					long avgReqTime = APIMetricsUtils.getAvg(accumulatedRequestCount[idx], accumulatedRequestTime[idx]);
					long avgLatTime = APIMetricsUtils.getAvg(accumulatedRequestCount[idx], accumulatedLatencyTime[idx]);
					ps = new PrometheusStats("sag_apigw_avg_response_time", 
							Long.toString(avgReqTime), 
							timeStamp, 
							"Average request duration of all APIs", "gauge");
					addCommonLabels(ps);
					addCodeLabel(ps, idx); 
					stats.add(ps);
					ps = new PrometheusStats("sag_apigw_avg_latency", 
							Long.toString(avgLatTime), 
							timeStamp, 
							"Average latency of all APIs", "gauge");
					addCommonLabels(ps);
					addCodeLabel(ps, idx); 
					stats.add(ps);
				}
			}
		}
		return stats;
	}
	
	/**
	 * Adds the env label, which per-API and aggregated samples share.
	 */
	private void addCommonLabels(PrometheusStats ps) {
		ps.addLabels("env", envName);
	}
	
	/**
	 * Turns a response-code slot index into its label text through CodeLabels.
	 */
	private void addCodeLabel(PrometheusStats ps, int idx) {
		ps.addLabels("code", CodeLabels.getName(idx));
	}
	
	private void addErrorLabel(PrometheusStats ps, int idx) {
		ps.addLabels("error", ErrorCategory.getName(idx));
	}
	
	/**
	 * Per-API samples carry api_name and api_version plus env; aggregated samples get only the env
	 * label, through addCommonLabels.
	 */
	private void addLabels(PrometheusStats ps, APIMetricsCollector.APIMetricsValues metrics) {
		ps.addLabels("api_name", metrics.getApiName());
		ps.addLabels("api_version", metrics.getApiVersion());
		addCommonLabels(ps);
	}
}
