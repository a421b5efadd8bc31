package com.zallador.apigateway.api.model.security.openid;

import com.zallador.apigateway.api.model.security.Claim;

/**
 * A claim with a plain text value.
 */
public class NormalClaim extends Claim {

	public NormalClaim(String name, String value) {
		super(name, value);
	}
}
