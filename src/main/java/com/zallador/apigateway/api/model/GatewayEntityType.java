/*
 * Lists the kinds of stored entities; each constant carries the reverse indexes kept for it, and
 * because the enum is also a SupplierType, a constant can key a supplier lookup that
 * DefaultSupplierContext sends to the persistence handler for that type.
 */
package com.zallador.apigateway.api.model;

import com.zallador.apigateway.api.SupplierType;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The kinds of entities the gateway stores, each with the reverse indexes kept for it.
 */
public enum GatewayEntityType implements CacheableType, SupplierType {

	/**
	 * Constants given no index types get an empty collection from the varargs constructor, as
	 * ALIAS does here.
	 */
	ALIAS,
	APPLICATIONS(ReverseIndexType.apiKey, ReverseIndexType.accessProfile, ReverseIndexType.username,
			ReverseIndexType.hostNameAddress, ReverseIndexType.httpHeaders, ReverseIndexType.httpsCertificate,
			ReverseIndexType.ipV4AddressRange, ReverseIndexType.ipV6AddressRange, ReverseIndexType.jsOrigin,
			ReverseIndexType.jwtClaims, ReverseIndexType.payloadElement, ReverseIndexType.token,
			ReverseIndexType.clientId),
	REGISTERED_APPLICATIONS,
	STRATEGY,
	POLICY_ACTIONS,
	GATEWAY_SCOPE(ReverseIndexType.oAuth2Scopes, ReverseIndexType.oAuth2ScopeName, ReverseIndexType.audience,
			ReverseIndexType.resourceUris),
	OAUTH2SCOPE,
	CLIENT_REGISTRATION,
	SCOPE_DATA,
	MATERIALIZED_TOKEN(ReverseIndexType.accessToken),
	AUTH_CODE,
	GOSSIP_DATA;

	private final Collection<ReverseIndexType> reverseIndexes;

	GatewayEntityType(ReverseIndexType... reverseIndexes) {
		// The unmodifiable wrapper stops callers from adding or removing indexes; order follows
		// the constant's arguments, so APPLICATIONS yields 13 entries from apiKey to clientId.
		this.reverseIndexes = Collections.unmodifiableList(Arrays.asList(reverseIndexes));
	}

	/**
	 * The reverse indexes kept for entities of this type.
	 */
	public Collection<ReverseIndexType> getReverseIndexes() {
		return reverseIndexes;
	}
}
