/*
 * Static helpers that classify gateway outcomes for metrics: parsing a backend status, bucketing
 * HTTP codes into CodeLabels, deciding whether an exception is a policy error or a connection
 * failure, and computing truncated averages.
 */
package com.zallador.pg.metrics;

import com.zallador.pg.exceptions.BasePolicyViolationException;
import com.zallador.pg.exceptions.InvalidRequestException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.metrics.enums.CodeLabels;

import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.synapse.SynapseException;

public final class APIMetricsUtils {
	public static final int CONNECTION_FAILURE_RSP = 999;

	private APIMetricsUtils() {
		/*
		 * Don't instantiate this
		 */
	}
	
	/**
	 * A null response, or one whose toString is not an integer, falls back to 999. getCodeLabels
	 * maps 999 to RSP_CONN because it lies outside every HTTP range it checks.
	 */
	public static int getBackendResponse(Object httpResponse) {
		int httpRsp = CONNECTION_FAILURE_RSP;
		if (httpResponse != null)
		{
			try {
				httpRsp = Integer.parseInt(httpResponse.toString());
			} catch (NumberFormatException nfe) {
				/* httpRsp already set */
			}				
		}
		return httpRsp;
	}

	/**
	 * Treats 3xx redirects as failures, not just 4xx and 5xx.
	 */
	public static boolean isRequestFailure(int httpResponse) {
		return httpResponse >= 300;
	}
	
	/**
	 * Returns 0 instead of dividing when count or sum is not positive; the division truncates, so
	 * sum 10 and count 4 give 2.
	 */
	public static long getAvg(long count, long sum) {
		long avg = 0;
		if (count > 0 && sum > 0)
			avg = sum/count;
		return avg;
	}
	
	public static boolean isToIndicatePolicyError(Exception e) {
		return 	e instanceof PGException ||
				e instanceof InvalidRequestException || 
				e instanceof SynapseException ||
				e instanceof BasePolicyViolationException;
	}
	
	/**
	 * Checks only the exception itself and its direct cause, not deeper links in the cause chain.
	 */
	public static boolean isHostConnectionFailure(Exception e) {
		if (e == null)
			return false;

		if (e instanceof UnknownHostException || e instanceof ConnectException)
			return true;
		
		Throwable cause = e.getCause();
		if (cause == null)
			return false;
		return cause instanceof UnknownHostException || cause instanceof ConnectException;
	}
	
	public static CodeLabels getCodeLabels(int httpRsp) {
		CodeLabels codeLabel;
		// 401 is tested before the general 4xx range so it gets its own label; codes outside
		// 200-599, including 1xx and 999, fall to RSP_CONN.
		if (httpRsp >= 200 && httpRsp <= 299)
			codeLabel = CodeLabels.RSP_2xx;
		else if (httpRsp >= 300 && httpRsp <= 399)
			codeLabel = CodeLabels.RSP_3xx;
		else if (httpRsp == 401)
			codeLabel = CodeLabels.RSP_401;
		else if (httpRsp >= 400 && httpRsp <= 499)
			codeLabel = CodeLabels.RSP_4xx;
		else if (httpRsp >= 500 && httpRsp <= 599)
			codeLabel = CodeLabels.RSP_5xx;
		else 
			codeLabel = CodeLabels.RSP_CONN;
		return codeLabel;
	}
}
