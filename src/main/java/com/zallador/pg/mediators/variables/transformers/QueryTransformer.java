/*
 * Builds the query-parameter map for an outgoing call. transform resolves up to two sets of
 * name/value templates through TupleTransformer and merges them: one set comes from the
 * transformation, the other from the aggregator's query configuration. It then writes the merged
 * map to the outgoing message context. When neither set yields any entry and query forwarding is
 * enabled, the incoming request's repeated query parameters are copied through instead.
 */
package com.zallador.pg.mediators.variables.transformers;

import com.zallador.pg.common.VariableNames;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.mashup.configuration.AggregatorConfiguration;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.mediators.variables.transformation.QueryParamConfiguration;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.HashMap;
import java.util.Map;

public class QueryTransformer implements ITransformer<QueryParamConfiguration> {

	static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
			.getLoggingProvider().getLoggingResources(
					PathParamTransformer.class,
					ILoggerProvider.LoggingFacility.ROUTING);
	static ILogger logger = LOG_RES.logger();

	@Override
	public void transform(MessageContextReader inMessageContext,
			MessageContextWriter outMessageContext,
			QueryParamConfiguration transformation, AggregatorConfiguration aggregator)
			throws Exception {
		
		TupleTransformer inTupleTransformer = new TupleTransformer(
				transformation, inMessageContext);

		// The aggregator's query configuration is optional; when it is null, only the
		// transformation's own parameters and any forwarded ones end up in the result.
		QueryParamConfiguration queryAggregatorConfig = (QueryParamConfiguration) aggregator.getTransformationConfigOfType(VariableNames.query);

		Map<String, String> queryParamsFromAggregator = new HashMap<>();
		
		if(queryAggregatorConfig != null) {
			TupleTransformer aggregatorTupleTransformer=new TupleTransformer(queryAggregatorConfig, inMessageContext);
			queryParamsFromAggregator.putAll(aggregatorTupleTransformer.getModifiedValues());
		}

		Map<String, String> modifiedSet = inTupleTransformer.getModifiedValues();

		// Forwarding only applies when both sources resolved to nothing, so a single configured
		// parameter suppresses every inherited one.
		if (modifiedSet.isEmpty() && queryParamsFromAggregator.isEmpty()) {
			if (RuntimeHttpUtils.isForwardQueryParams()) {
				setQueryParameterFromParentAPI(inMessageContext, modifiedSet);
			}
		} 
		
		// The transformation's entries are added last, so they override aggregator entries with
		// the same name. Example: aggregator {a=1,b=2} plus transformation {b=3} gives {a=1,b=3}.
		queryParamsFromAggregator.putAll(modifiedSet);
		
		String mapAsString = inTupleTransformer.getMapAsString(queryParamsFromAggregator);
		logger.debugString(() -> "Query transformation." + "Query params:"
				+ mapAsString);

		outMessageContext.writeQuery(queryParamsFromAggregator);
	}

	/**
	 * Adds each repeated query entry of the incoming message to modifiedSet, converting its value
	 * to a string with getQueryValue. A null map leaves the set unchanged.
	 */
	private void setQueryParameterFromParentAPI(MessageContextReader inMessageContext, Map<String, String> modifiedSet) {
		Map<String, Object> repeatedQueryMap = inMessageContext.getRepeatedQueryMap();
		if(repeatedQueryMap != null) {
			repeatedQueryMap.forEach((key, value) -> transformRepeatQueryObjToString(modifiedSet, key, value));
		}

	}

	private void transformRepeatQueryObjToString(Map<String, String> modifiedSet, String key, Object value) {
		modifiedSet.put(key, RuntimeHttpUtils.getQueryValue(key, value));
	}

}
