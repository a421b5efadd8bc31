package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.security.Claim;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.openid.NormalClaim;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Indexes {@link com.zallador.apigateway.api.model.application.Application}s by claims, as JSON
 * strings: client id, audience and authorized party claims built from the application's
 * client ids and audiences, plus the claims of its JWT claims identifiers.
 */
public class JWTClaimsMapper implements Mapper<Application> {
	
	private static final ILogger iamLogger = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(JWTClaimsMapper.class, ILoggerProvider.LoggingFacility.IAM).logger();
	private final ClientIdMapper clientIdMapper;
	private final AudienceMapper audienceMapper;
	
	/**
	 * Constructs a new {@link JWTClaimsMapper}
	 * @param clientIdMapper {@link ClientIdMapper}, default is used if <code>null</code>
	 *                                  is passed
	 * @param audienceMapper {@link AudienceMapper}, default is used if <code>null</code>
	 *                                is passed
	 */
	public JWTClaimsMapper(ClientIdMapper clientIdMapper, AudienceMapper audienceMapper) {
		// Each null argument falls back to a default mapper. Both defaults use ClientIdMapper's
		// strategy supplier.
		this.clientIdMapper = clientIdMapper != null
				? clientIdMapper
				: new ClientIdMapper(ClientIdMapper.getStrategySupplier());
		this.audienceMapper = audienceMapper != null
				? audienceMapper
				: new AudienceMapper(ClientIdMapper.getStrategySupplier());
	}
	
	@Override
	public Collection<String> index(Application app) {
		// A null application indexes to no claims.
		if (app == null) { return Collections.emptyList(); }
		List<String> claimsResult = new ArrayList<>();
		// Each non-null client id is indexed as cid, aud, azp and client_id, so a token naming the
		// client in any of these claims finds the app. Client id "abc" yields those four entries
		// plus an azp entry for the application ID. The list is not deduplicated.
		for (String clientId : clientIdMapper.index(app)) {
			if (clientId != null) {
				claimsResult.add(new NormalClaim("cid", clientId).asJson());
				claimsResult.add(new NormalClaim("aud", clientId).asJson());
				claimsResult.add(new NormalClaim("azp", clientId).asJson());
				claimsResult.add(new NormalClaim("client_id", clientId).asJson());
				claimsResult.add(new NormalClaim("azp", app.getApplicationID()).asJson());
			}
		}
		// Audiences are indexed only under the aud claim.
		for (String audience : audienceMapper.index(app)) {
			claimsResult.add(new NormalClaim("aud", audience).asJson());
		}
		
		ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.jwtClaims);
		if (identifier == null) { return claimsResult; }
		
		// Each identifier value is a JSON claims set. A value that fails to parse is logged and skipped,
		// and the remaining values are still indexed.
		for (String claimsJson : identifier.getAllValues()) {
			try {
				ClaimsSet claims = ClaimsSet.buildFrom(claimsJson);
				claimsResult.addAll(claims.getClaims()
						.values()
						.stream()
						.map(Claim::asJson)
						.collect(Collectors.toList()));
			} catch (IOException e) {
				iamLogger.warnString("Could not parse jwtClaims identifier value for application " + app.getApplicationID() + ": " + e.getMessage());
			}
		}
		return claimsResult;
	}
}
