/*
 * Decides whether a token's audience list is acceptable for an identity context.
 */
package com.zallador.apigateway.core.security;

import com.zallador.apigateway.api.model.security.strategy.IdentityContext;

import java.util.List;

public interface AudienceMatcher {
  boolean matchAudience(List<String> audiences, final IdentityContext context);
}
