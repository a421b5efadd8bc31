package com.zallador.apigateway.api.model.security;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Collections;

/**
 * A claim of a token: its name and value. Its string form is its JSON form.
 */
public class Claim {

	private String claimName;
	private Object claimValue;

	public Claim() {
	}

	public Claim(String claimName, Object claimValue) {
		this.claimName = claimName;
		this.claimValue = claimValue;
	}

	public String getClaimName() {
		return claimName;
	}

	public void setClaimName(String claimName) {
		this.claimName = claimName;
	}

	public Object getClaimValue() {
		return claimValue;
	}

	public void setClaimValue(Object claimValue) {
		this.claimValue = claimValue;
	}

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The claim as a JSON object with one member, such as {"aud":"client"}.
	 */
	public String asJson() {
		try {
			return MAPPER.writeValueAsString(Collections.singletonMap(claimName, claimValue));
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return asJson();
	}
}
