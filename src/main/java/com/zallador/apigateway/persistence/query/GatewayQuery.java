package com.zallador.apigateway.persistence.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Queries over stored gateway entities. A key names a property of the entity's JSON form, with
 * dots for nested properties ("accessToken.accessTokenId"); a key whose value is an array matches
 * when one of its elements matches. A {@link RootQuery} matches when all its queries match.
 */
public final class GatewayQuery {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private GatewayQuery() {
	}

	/**
	 * A condition on entities of type R.
	 */
	public abstract static class Query<R> {

		/**
		 * True when the entity meets the condition.
		 */
		public abstract boolean matches(Object entity);

		/**
		 * Builds a query on one key.
		 */
		public abstract static class QueryBuilder {
			protected String key;

			public QueryBuilder withKey(String key) {
				this.key = key;
				return this;
			}

			public abstract Query build();
		}
	}

	/**
	 * The query handed to a store: all of its queries must match. With none it matches every
	 * entity.
	 */
	public static class RootQuery<R> extends Query<R> {

		private final List<Query<R>> queries;

		public RootQuery(List<Query<R>> queries) {
			this.queries = queries == null ? Collections.<Query<R>>emptyList() : new ArrayList<>(queries);
		}

		public List<Query<R>> getQueries() {
			return Collections.unmodifiableList(queries);
		}

		@Override
		public boolean matches(Object entity) {
			for (Query<R> query : queries) {
				if (!query.matches(entity)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Compares the value under a key with a given value; the subclass decides how.
	 */
	public abstract static class KeyValueQuery<R> extends Query<R> {

		protected String key;
		protected Object value;

		public String getKey() {
			return key;
		}

		public Object getValue() {
			return value;
		}

		/**
		 * Whether one stored value (as text; null when absent) matches.
		 */
		protected abstract boolean test(String actual);

		/**
		 * Whether the query holds when no stored value matched.
		 */
		protected boolean isNegated() {
			return false;
		}

		@Override
		public boolean matches(Object entity) {
			boolean found = false;
			for (String actual : valuesOf(entity, key)) {
				if (test(actual)) {
					found = true;
					break;
				}
			}
			return found != isNegated();
		}

		/**
		 * Fills the given query with a key and a value.
		 */
		public static class KeyValueQueryBuilder extends QueryBuilder {

			private final KeyValueQuery query;
			private Object value;

			public KeyValueQueryBuilder(KeyValueQuery query) {
				this.query = query;
			}

			public KeyValueQueryBuilder withValue(Object value) {
				this.value = value;
				return this;
			}

			@Override
			public KeyValueQuery build() {
				query.key = key;
				query.value = value;
				return query;
			}
		}
	}

	/**
	 * The stored value equals the given value (compared as text).
	 */
	public static class EqualsQuery<R> extends KeyValueQuery<R> {
		@Override
		protected boolean test(String actual) {
			return value == null ? actual == null : value.toString().equals(actual);
		}
	}

	/**
	 * No stored value equals the given value.
	 */
	public static class NotEqualsQuery<R> extends EqualsQuery<R> {
		@Override
		protected boolean isNegated() {
			return true;
		}
	}

	/**
	 * The stored value, lower-cased, matches the given regular expression as a whole; negated,
	 * no stored value matches.
	 */
	public static class RegexQuery<R> extends KeyValueQuery<R> {

		private final boolean negated;

		public RegexQuery() {
			this(false);
		}

		public RegexQuery(boolean negated) {
			this.negated = negated;
		}

		@Override
		protected boolean test(String actual) {
			return actual != null && value != null
					&& Pattern.compile(value.toString()).matcher(actual.toLowerCase(Locale.US)).matches();
		}

		@Override
		protected boolean isNegated() {
			return negated;
		}
	}

	/**
	 * The stored value lies above "from" and below "to" (each bound optional, both exclusive);
	 * numbers compare by value, other values as text.
	 */
	public static class RangeQuery<R> extends Query<R> {

		private String key;
		private Object from;
		private Object to;

		public String getKey() {
			return key;
		}

		public Object getFrom() {
			return from;
		}

		public Object getTo() {
			return to;
		}

		@Override
		public boolean matches(Object entity) {
			for (String actual : valuesOf(entity, key)) {
				if (actual != null && (from == null || compare(actual, from.toString()) > 0)
						&& (to == null || compare(actual, to.toString()) < 0)) {
					return true;
				}
			}
			return false;
		}

		private static int compare(String actual, String bound) {
			try {
				return new BigDecimal(actual).compareTo(new BigDecimal(bound));
			} catch (NumberFormatException e) {
				return actual.compareTo(bound);
			}
		}

		public static class RangeQueryBuilder extends QueryBuilder {

			private Object from;
			private Object to;

			public RangeQueryBuilder withFrom(Object from) {
				this.from = from;
				return this;
			}

			public RangeQueryBuilder withTo(Object to) {
				this.to = to;
				return this;
			}

			@Override
			public RangeQuery build() {
				RangeQuery query = new RangeQuery();
				query.key = key;
				query.from = from;
				query.to = to;
				return query;
			}
		}
	}

	/**
	 * The text values under a dotted key of the entity's JSON form; one null entry when the key
	 * is absent.
	 */
	static List<String> valuesOf(Object entity, String key) {
		List<String> values = new ArrayList<>();
		JsonNode node = entity == null ? null : MAPPER.valueToTree(entity);
		if (key != null) {
			for (String part : key.split("\\.")) {
				node = node == null ? null : node.get(part);
			}
		}
		if (node == null || node.isNull() || node.isMissingNode()) {
			values.add(null);
		} else if (node.isArray()) {
			for (JsonNode element : node) {
				values.add(element.isValueNode() ? element.asText() : element.toString());
			}
		} else {
			values.add(node.isValueNode() ? node.asText() : node.toString());
		}
		return values;
	}
}
