package com.zallador.apigateway.core.datastore.query;

import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the common store queries.
 */
public final class GatewayQueryHelper {

	private GatewayQueryHelper() {
	}

	/**
	 * A query that matches every entity.
	 */
	public static <R> GatewayQuery.RootQuery<R> buildGetAllQuery() {
		return new GatewayQuery.RootQuery<>(new ArrayList<GatewayQuery.Query<R>>());
	}

	/**
	 * A query that matches the entities whose value under each key of the map equals the mapped
	 * value.
	 */
	@SuppressWarnings("unchecked")
	public static <R> GatewayQuery.RootQuery<R> buildKeyValueQuery(Map<String, String> keyValues) {
		List<GatewayQuery.Query<R>> queries = new ArrayList<>();
		if (keyValues != null) {
			for (Map.Entry<String, String> entry : keyValues.entrySet()) {
				queries.add((GatewayQuery.Query<R>) new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(
						new GatewayQuery.EqualsQuery<R>()).withValue(entry.getValue()).withKey(entry.getKey()).build());
			}
		}
		return new GatewayQuery.RootQuery<>(queries);
	}
}
