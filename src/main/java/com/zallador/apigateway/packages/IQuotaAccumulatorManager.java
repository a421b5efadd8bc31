package com.zallador.apigateway.packages;

import java.util.List;

/**
 * Stores the quota usage that survives a restart (bean "quotaAccumulatorManager").
 */
public interface IQuotaAccumulatorManager {

	void createQuotaAccumulator(QuotaAccumulator quotaAccumulator);

	void deleteQuotaAccumulator(String id);

	List<QuotaAccumulator> getAllQuotaAccumulators();
}
