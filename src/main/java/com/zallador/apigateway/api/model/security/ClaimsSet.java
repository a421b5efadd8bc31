package com.zallador.apigateway.api.model.security;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The claims of a token, by name.
 */
public class ClaimsSet {

	private Map<String, Claim> claims = new LinkedHashMap<>();

	public Map<String, Claim> getClaims() {
		return claims;
	}

	public void setClaims(Map<String, Claim> claims) {
		this.claims = claims;
	}

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Reads the claims from a JSON object.
	 */
	public static ClaimsSet buildFrom(String json) throws IOException {
		Map<String, Object> values = MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {
		});
		return buildFrom(values);
	}

	/**
	 * Makes a claim of each entry of the map.
	 */
	public static ClaimsSet buildFrom(Map<String, Object> values) {
		ClaimsSet set = new ClaimsSet();
		if (values != null) {
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				set.withClaim(new Claim(entry.getKey(), entry.getValue()));
			}
		}
		return set;
	}

	public ClaimsSet withClaim(Claim claim) {
		claims.put(claim.getClaimName(), claim);
		return this;
	}

	public Claim getClaim(String name) {
		return claims.get(name);
	}

	/**
	 * The value of the claim as the type asked for; a value of another type is null, except that any
	 * value can be had as text.
	 */
	public <T> T getClaimValue(String name, Class<T> type) {
		Claim claim = claims.get(name);
		Object value = claim == null ? null : claim.getClaimValue();
		if (value == null) {
			return null;
		}
		if (type.isInstance(value)) {
			return type.cast(value);
		}
		return type == String.class ? type.cast(String.valueOf(value)) : null;
	}

	/**
	 * True when every claim of this set is in the other set with the same value. A claim whose value
	 * in the other set is a list also matches when the list holds its value.
	 */
	public boolean matches(ClaimsSet other) {
		if (other == null) {
			return false;
		}
		for (Claim claim : claims.values()) {
			Claim found = other.getClaim(claim.getClaimName());
			if (found == null) {
				return false;
			}
			Object value = found.getClaimValue();
			if (!Objects.equals(value, claim.getClaimValue())
					&& !(value instanceof Collection && ((Collection<?>) value).contains(claim.getClaimValue()))) {
				return false;
			}
		}
		return true;
	}
}
