package com.zallador.pg.policy.scope.attribute;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.Operator;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.policy.scope.IAttributeVerifier;

import java.util.Locale;

/**
 * Utility class for Attribute related operations. Template for different 
 * Persistence layer Query Builder.  
 * 
 */
public final class AttributeUtils {

	private AttributeUtils() {  
	}
	
	/**
	 * Check through the attribute verifier whether the operator of the
	 * attribute is supported.
	 * 
	 * @param attribute {@link Attribute}.
	 * @return boolean value
	 */
	public static boolean isOperationSupported(final Attribute attribute) {
		
		// The bean is looked up on every call. The cast fails if the bean is not an
		// IAttributeVerifier.
		final IAttributeVerifier attributeVerifier = (IAttributeVerifier) ConfigProvider
		        .getInstance().getBeanProvider().getBean("attributeVerifier");
		return attributeVerifier.verifyAttributeOperator(attribute);
	}

	/**
	 * Build the persistence layer query for the operator, attribute name and value.
	 * 
	 * @param operation {@link Operator}
	 * @param name	Method attribute name
	 * @param value  Method attribute value
	 * @param <R> result type of the query.
	 * @return {@link GatewayQuery.Query} object
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <R> GatewayQuery.Query<R> getQueryBuilder(final Operator operation, final String name, final Object value) {
		// EQUALS and NOT_EQUALS pass the value unchanged. The regex operators lower-case it with
		// Locale.US and call toString() on it, so a null value throws there.
		switch (operation) {
		case EQUALS:
			return (GatewayQuery.Query<R>) ((GatewayQuery.KeyValueQuery.KeyValueQueryBuilder)
					new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery()).withValue(value).withKey(name)).build();

		case NOT_EQUALS:
			return (GatewayQuery.Query<R>) ((GatewayQuery.KeyValueQuery.KeyValueQueryBuilder)
					new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.NotEqualsQuery()).withValue(value).withKey(name)).build();

		// The value is wrapped in ".*" and not escaped, so regex characters in it keep their
		// meaning. For example, "Pay" becomes ".*pay.*".
		case CONTAINS:
			return (GatewayQuery.Query<R>) ((GatewayQuery.KeyValueQuery.KeyValueQueryBuilder)
					new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.RegexQuery()).withValue(".*" + value.toString().toLowerCase(Locale.US) + ".*").withKey(name)).build();

		case NOT_CONTAINS:
			return (GatewayQuery.Query<R>) ((GatewayQuery.KeyValueQuery.KeyValueQueryBuilder)
					new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.RegexQuery(true)).withValue(".*" + value.toString().toLowerCase(Locale.US) + ".*").withKey(name)).build();

		// For example, "Pay" becomes "pay.*".
		case STARTS_WITH:
			return (GatewayQuery.Query<R>) ((GatewayQuery.KeyValueQuery.KeyValueQueryBuilder)
					new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.RegexQuery()).withValue(value.toString().toLowerCase(Locale.US) + ".*").withKey(name)).build();

		case NOT_STARTS_WITH:
			return (GatewayQuery.Query<R>) ((GatewayQuery.KeyValueQuery.KeyValueQueryBuilder)
					new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.RegexQuery(true)).withValue(value.toString().toLowerCase(Locale.US) + ".*").withKey(name)).build();

		case ENDS_WITH:
			// For example, "Pay" becomes ".*pay".
			return (GatewayQuery.Query<R>) ((GatewayQuery.KeyValueQuery.KeyValueQueryBuilder)
					new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.RegexQuery()).withValue(".*" + value.toString().toLowerCase(Locale.US)).withKey(name)).build();
		// GREATER_THAN sets only the lower bound of the range, and LESS_THAN only the upper bound.
		case GREATER_THAN:
			return (GatewayQuery.Query<R>) ((GatewayQuery.RangeQuery.RangeQueryBuilder)
					new GatewayQuery.RangeQuery.RangeQueryBuilder().withKey(name)).withFrom(value).build();
		case LESS_THAN:
			return (GatewayQuery.Query<R>) ((GatewayQuery.RangeQuery.RangeQueryBuilder)
					new GatewayQuery.RangeQuery.RangeQueryBuilder().withKey(name)).withTo(value).build();
		default:
			// Operators without a case above, such as any added to Operator later, throw here.
			throw new UnsupportedOperationException();
		}
	}
}
