/*
 * Resolves a configured map of name/value templates against the current message, producing a map
 * of plain strings. Both the key and the value of each entry go through RuntimeHttpUtils variable
 * replacement using the reader supplied at construction. getMapAsString renders such a map for log
 * output. The configuration and reader are fixed per instance, so callers create one instance per
 * configuration they want to resolve.
 */
package com.zallador.pg.mediators.variables.transformers;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.mashup.configuration.AggregatorConfiguration;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.mediators.variables.transformation.TupleConfiguration;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TupleTransformer implements ITransformer<TupleConfiguration> {

	/**
	 * Message source used for every variable replacement in getModifiedValues; set only by the
	 * constructor.
	 */
	private MessageContextReader reader;
	private TupleConfiguration configuration;

	static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
			.getLoggingProvider().getLoggingResources(
					TupleTransformer.class,
					ILoggerProvider.LoggingFacility.ROUTING);
	static ILogger logger = LOG_RES.logger();

	public TupleTransformer(TupleConfiguration configuration,
			MessageContextReader reader) {
		this.reader = reader;
		this.configuration = configuration;
	}
	
	@Override
	public void transform(MessageContextReader inMessageContext,
			MessageContextWriter outMessageContext,
			TupleConfiguration transformation, AggregatorConfiguration aggregator)
			throws Exception {
		
	}

	/**
	 * Returns a new map on each call, so callers may add to it freely. A null configuration map
	 * gives an empty result, and an entry whose key or value fails to resolve is logged and left
	 * out rather than failing the whole call. If two keys resolve to the same name, the entry
	 * iterated later wins.
	 */
	public Map<String, String> getModifiedValues() throws Exception{
		String tupleKey;
		String tupleValue;
		String replacedKey;
		String replacedValue;

		Map<String, String> modifiedSet = new HashMap<>();
		Map<String, String> confMap = configuration.get();
		if (confMap == null) {
			return modifiedSet;
		}
		Iterator<Map.Entry<String, String>> iterator = confMap.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();

			tupleKey = entry.getKey();
			tupleValue = entry.getValue();

			// Reset per entry so that the error log shows an empty name when key resolution
			// failed, rather than the previous entry's name; after a value failure it shows the
			// resolved key.
			replacedKey = "";
			replacedValue = "";

			try {
				replacedKey = RuntimeHttpUtils.getVariableReplacedValue(reader, tupleKey);
				replacedValue = RuntimeHttpUtils.getVariableReplacedValue(
						reader, tupleValue);
				modifiedSet.put(replacedKey, replacedValue);

			} catch (Exception e) {
				logger.errorString("Error occured while replacing variable with name "
								+ replacedKey + " .Reason:" + e.getMessage());
				logger.debugStackTrace(
						() -> "Error occured from replacing variable", e);
			}
		}

		return modifiedSet;
	}

	/**
	 * Writes one line per entry as "Name:<key> Value:<value>" ending in a newline, so {a=1}
	 * becomes "Name:a Value:1\n". An empty map gives an empty string.
	 */
	public String getMapAsString(Map<String, String> inMap) {
		StringBuilder string = new StringBuilder("");
		Iterator<Map.Entry<String, String>> iterator = inMap.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> next = iterator.next();
			string.append("Name:").append(next.getKey());
			string.append(" ");
			string.append("Value:").append(next.getValue());
			string.append("\n");
		}

		return string.toString();
	}

}
