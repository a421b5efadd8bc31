/*
 * Collects per-API counters for backend errors, transaction errors by response-code label and
 * error category, transaction counts, exec errors, and request and backend response times. Entries
 * live in a ConcurrentHashMap keyed by service.getApiId(). The first count for an API creates its
 * entry through computeIfAbsent, and getters return 0 for an API with no entry. HTTP codes become
 * array indexes through APIMetricsUtils.getCodeLabels(...).getIdx(). getPrometheusStats takes a
 * snapshot for export and then resets only the response-time arrays; the error and transaction
 * counters keep growing until remove drops the API's entry.
 */
package com.zallador.pg.metrics;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.metrics.enums.CodeLabels;
import com.zallador.pg.metrics.enums.ErrorCategory;
import com.zallador.pg.service.Service;
import com.wm.stats.prometheus.PrometheusStats;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class APIMetricsCollector implements IAPIMetricsCollector {
	/**
	 * Both sizes equal the number of CodeLabels constants, so every index from getIdx fits in the
	 * error and time arrays.
	 */
	public static final int RSP_CODES_BE_MAX = CodeLabels.values().length;         // HTTP code labels
	public static final int RSP_CODES_TX_MAX = CodeLabels.values().length;  // HTTP code labels
	public static final int ERR_CATEGORY_MAX =ErrorCategory.values().length;
	
	/**
	 * A concurrent map, because export iterates the values while counting may add entries.
	 */
	private Map<String , APIMetricsValues> apiMetrics;
	// Time recording shares the read lock; export takes the write lock so snapshot and reset are atomic.
	private final ReadWriteLock timeLock = new ReentrantReadWriteLock();

	/**
	 * One bucket of timings: the number of samples and their total in milliseconds, with the
	 * average worked out on read by APIMetricsUtils.getAvg.
	 */
	public static class ResponseTime {
		private AtomicLong count ;
		private AtomicLong accumulatedMs;

		ResponseTime(){
			count = new AtomicLong(0);
			accumulatedMs = new AtomicLong(0);
		}

		public long getCount() {
			return count.get();
		}
		public long getSum() {
			return accumulatedMs.get();
		}

		public void  count(long elapsedMs) {
			count.incrementAndGet();
			accumulatedMs.addAndGet(elapsedMs);		
		}
		
		public long getAvg() {
			return APIMetricsUtils.getAvg(count.get(), accumulatedMs.get());
		}

	}

	public static class APIMetricsValues {

		private String apiName, apiVersion;
		/**
		 * One counter per code label.
		 */
		private AtomicLong backendErrors[];
		/**
		 * Indexed [code label][error category]; every cell starts at zero, so increments never
		 * meet a null.
		 */
		private AtomicLong transactionErrors[][];
				
		private AtomicLong transactionCount;
		private AtomicLong execErrors;

		/**
		 * volatile because reset swaps in new arrays instead of zeroing the old ones, and
		 * recording threads must see the new array references.
		 */
		private volatile ResponseTime requestTime[];// default init to 0 in ResponseTime constructor
		private volatile ResponseTime backendTime[];
		
		/**
		 * Built inside computeIfAbsent, so the map keeps one instance per API id; name and version
		 * come from the Service that first created the entry.
		 */
		APIMetricsValues(Service service) {

			apiName = service.getApiName();
			apiVersion = service.getApiVersion();
			
			backendErrors = new AtomicLong[RSP_CODES_BE_MAX];
			for(int i =0; i<RSP_CODES_BE_MAX;++i) {
				backendErrors[i] = new AtomicLong(0);
			}

			transactionErrors = new AtomicLong[RSP_CODES_TX_MAX][ERR_CATEGORY_MAX];
			for(int i =0; i<RSP_CODES_TX_MAX;++i) {
				for(int j =0; j<ERR_CATEGORY_MAX;++j) 
					transactionErrors[i][j] = new AtomicLong(0);
			}
			
			transactionCount  = new AtomicLong(0);
			execErrors  = new AtomicLong(0);
			
			initTimeValues();
		}

		public String getApiName() {
			return apiName;
		}

		public String getApiVersion() {
			return apiVersion;
		}

		public AtomicLong[][] getTransactionErrors() {
			return transactionErrors;
		}

		public AtomicLong getTransactionCount() {
			return transactionCount;
		}

		public void setTransactionCount(AtomicLong transactionCount) {
			this.transactionCount = transactionCount;
		}

		public AtomicLong getExecErrors() {
			return execErrors;
		}

		public void setExecErrors(AtomicLong execErrors) {
			this.execErrors = execErrors;
		}

		public AtomicLong[] getBackendErrors() {
			return backendErrors;
		}
		

		/**
		 * The code label's index picks the bucket; the same holds for every time getter and adder
		 * below.
		 */
		public long getRequestAvgTime(CodeLabels txCodes) {
			return requestTime[txCodes.getIdx()].getAvg();
		}

		public long getRequestCount(CodeLabels txCodes) {
			return requestTime[txCodes.getIdx()].getCount();
		}
		
		public long getRequestSum(CodeLabels txCodes) {
			return requestTime[txCodes.getIdx()].getSum();
		}

		public void addRequestTime(long elapsedMs, CodeLabels txCodes) {
			requestTime[txCodes.getIdx()].count(elapsedMs);	
		}		

		public long getBackendAvgTime(CodeLabels txCodes) {
			return backendTime[txCodes.getIdx()].getAvg();
		}	

		public long getBackendCount(CodeLabels txCodes) {
			return backendTime[txCodes.getIdx()].getCount();
		}	
		public long getBackendSum(CodeLabels txCodes) {
			return backendTime[txCodes.getIdx()].getSum();
		}	

		public void addBackendTime(long elapsedMs, CodeLabels txCodes) {
			backendTime[txCodes.getIdx()].count(elapsedMs);	
		}	

		/**
		 * Latency is request time minus backend time for the same code label, averaged over the
		 * request count. Example: a request sum of 500 ms over 4 requests and a backend sum of 300
		 * ms give a latency sum of 200, which goes with count 4 to getAvg.
		 */
		public long getLatencyAvgTime(CodeLabels txCodes) {
			long latencyMs = getLatencySum(txCodes);
			long count = requestTime[txCodes.getIdx()].getCount();
			 return APIMetricsUtils.getAvg(count, latencyMs);
		}		

		public long getLatencySum(CodeLabels txCodes) {
			return requestTime[txCodes.getIdx()].getSum() - backendTime[txCodes.getIdx()].getSum();
		}		
		
		/**
		 * Replaces both time arrays with fresh zeroed buckets; error and transaction counters are
		 * left as they are.
		 */
		public void reset() {
			initTimeValues();
		}
		
		private void initTimeValues() {
			requestTime = new ResponseTime[RSP_CODES_TX_MAX];
			backendTime = new ResponseTime[RSP_CODES_TX_MAX];
			
			for(int i =0; i<RSP_CODES_TX_MAX;++i) {
				requestTime[i] = new ResponseTime();
				backendTime[i] = new ResponseTime();
			}
		}		

	}

	public APIMetricsCollector() {
		apiMetrics = new ConcurrentHashMap<String, APIMetricsValues>();
	}

	/**
	 * Returns the collector registered as the "apiMetricsCollector" bean, not a new instance.
	 */
	public static APIMetricsCollector getInstance() {
		return (APIMetricsCollector) BeanConfigUtil.getInstance().getBean("apiMetricsCollector");
	}

	private int getRspCounterIndex(int httpRsp) {
		return APIMetricsUtils.getCodeLabels(httpRsp).getIdx();
	}

	/**
	 * A null service is ignored; otherwise the code label for httpRsp picks which counter in the
	 * API's entry is incremented.
	 */
	public void countBackendError(Service service, int httpRsp) {
		if (service != null) {
			int idx = getRspCounterIndex(httpRsp);
			// Error counters are not reset on export, so no lock is taken here.
			apiMetrics.computeIfAbsent(service.getApiId(), k -> new APIMetricsValues(service)).getBackendErrors()[idx].incrementAndGet();
		}

	}

	/**
	 * Returns 0 when the API has never been counted or was removed.
	 */
	public long getBackendErrors(Service service, CodeLabels backendCodes) {
		APIMetricsValues mval = apiMetrics.get(service.getApiId());
		return mval == null ? 0 : mval.getBackendErrors()[backendCodes.getIdx()].get();
	}

	public void countTransactionError(Service service, int httpRsp, ErrorCategory errCategory) {
		if (service != null) {
			int idx = getRspCounterIndex(httpRsp);
			apiMetrics.computeIfAbsent(service.getApiId(), k -> new APIMetricsValues(service)).getTransactionErrors()[idx][errCategory.getIdx()].incrementAndGet();
		}

	}

	public long getTransactionError(Service service, CodeLabels txCodes, ErrorCategory errCategory) {
		APIMetricsValues mval = apiMetrics.get(service.getApiId());
		return mval == null ? 0 :  mval.getTransactionErrors()[txCodes.getIdx()][errCategory.getIdx()].get();
	}

	public void countTransaction(Service service) {
		if (service != null) {
			apiMetrics.computeIfAbsent(service.getApiId(), k -> new APIMetricsValues(service)).getTransactionCount().incrementAndGet();
		}

	}

	public void countExecError(Service service) {
		if (service != null) {
			apiMetrics.computeIfAbsent(service.getApiId(),  k -> new APIMetricsValues(service)).getExecErrors().incrementAndGet();
		}

	}

	public long getTransactionCount(Service service) {
		APIMetricsValues mval = apiMetrics.get(service.getApiId());
		return mval == null ? 0 :  mval.getTransactionCount().get();
	}

	public long getExecError(Service service) {
		APIMetricsValues mval = apiMetrics.get(service.getApiId());
		return mval == null ? 0 :  mval.getExecErrors().get();
	}

	public void countTransactionOrExecError(Object nativeServiceErrorProp,
			Object policyErrorProp, Service service, int httpRsp) {

		// The chosen category picks the column of the transaction-error table, and httpRsp picks
		// its row.
		ErrorCategory errCategory = ErrorCategory.INTERNAL;
		// Backend and policy errors have precedence over internal errors
		if (nativeServiceErrorProp != null) {
			errCategory = ErrorCategory.BACKEND;

		} else if(policyErrorProp != null) {
			errCategory = ErrorCategory.POLICY;
		}
		/*
		 * An internal error is counted as an exec error and,
		 * in addition, as a transaction error.
		 */
		if(errCategory == ErrorCategory.INTERNAL)
			countExecError(service);
		countTransactionError(service, httpRsp, errCategory);

	}

	public void countRequestTime(Service  service, long elapsedMs, int httpRsp) {
		
		if(service!=null) {
			CodeLabels codeLabels = APIMetricsUtils.getCodeLabels(httpRsp);
			// Recording holds the read lock, so many threads can add times at once. None of them
			// can write into an array that export is reading or reset is about to replace. A
			// sample that arrives during export waits and lands in the fresh arrays.
			timeLock.readLock().lock();
			try {
				apiMetrics.computeIfAbsent(service.getApiId(), k -> new APIMetricsValues(service)).addRequestTime(elapsedMs, codeLabels);
			} finally {
				timeLock.readLock().unlock();
			}
		}
		
	}
	
	public long getRequestAvgTime(Service  service, CodeLabels txCodes) {
		APIMetricsValues mval = apiMetrics.get(service.getApiId());
		return mval == null ? 0 :  mval.getRequestAvgTime(txCodes);
	}
	
	public long getRequestCount(Service  service, CodeLabels txCodes) {
		APIMetricsValues mval = apiMetrics.get(service.getApiId());
		return mval == null ? 0 :  mval.getRequestCount(txCodes);
	}

	public long getRequestSum(Service  service, CodeLabels txCodes) {
		APIMetricsValues mval = apiMetrics.get(service.getApiId());
		return mval == null ? 0 :  mval.getRequestSum(txCodes);
	}

	

	/**
	 * Uses the same locking as countRequestTime; the backend sum later feeds the latency
	 * subtraction.
	 */
	public void countBackendTime(Service  service, long elapsedMs, int httpRsp) {
		if(service!=null) {

			CodeLabels codeLabels = APIMetricsUtils.getCodeLabels(httpRsp);
			timeLock.readLock().lock();
			try {
				apiMetrics.computeIfAbsent(service.getApiId(), k -> new APIMetricsValues(service)).addBackendTime(elapsedMs, codeLabels);
			} finally {
				timeLock.readLock().unlock();
			}
		}
		
	}
	
	public long getBackendAvgTime(Service  service, CodeLabels txCodes) {
		APIMetricsValues mval = apiMetrics.get(service.getApiId());
		return mval == null ? 0 :  mval.getBackendAvgTime(txCodes);
		
	}	
	
	public long getBackendCount(Service  service, CodeLabels txCodes) {
		APIMetricsValues mval = apiMetrics.get(service.getApiId());
		return mval == null ? 0 :  mval.getBackendCount(txCodes);
	}

	public long getLatencyAvgTime(Service  service, CodeLabels txCodes) {
		APIMetricsValues mval = apiMetrics.get(service.getApiId());
		return mval == null ? 0 :  mval.getLatencyAvgTime(txCodes);
		
	}				
	
	public void remove(String apiId) {
		// Drops every counter for the API; a later count recreates the entry starting from zero.
		apiMetrics.remove(apiId);
	}
	
	/**
	 * Under the write lock, builds the Prometheus stats from the current map and then resets the
	 * time buckets. No sample can be recorded between the snapshot and the reset, so none is lost
	 * or counted twice. Counters are not reset and keep their totals across exports.
	 */
	public List<PrometheusStats> getPrometheusStats(String envName, String timeStamp) {
		timeLock.writeLock().lock();
		try {
			APIMetricsPrometheus stats = new APIMetricsPrometheus(apiMetrics, envName, timeStamp);
			List<PrometheusStats> prometheusStats = stats.getStats();
			resetStats();
			return prometheusStats;
		} finally {
			timeLock.writeLock().unlock();
		}
	}
	
	private void  resetStats() {
		// Resets each API entry that is in the map at this moment.
		for(APIMetricsValues metricsValues : apiMetrics.values())
			metricsValues.reset();
	}
}
