package com.zallador.apigateway.packages;

import java.io.Serializable;

/**
 * Success and failure counts of earlier intervals, restored into an accumulator and added to its
 * own counts.
 */
public class RestoredCounts implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int successCount;
	private final int failureCount;

	public RestoredCounts(int successCount, int failureCount) {
		this.successCount = successCount;
		this.failureCount = failureCount;
	}

	public RestoredCounts(RestoredCounts other) {
		this(other.successCount, other.failureCount);
	}

	public int getSuccessCount() {
		return successCount;
	}

	public int getFailureCount() {
		return failureCount;
	}
}
