/*
 * Produces the claim entries under which an application can be looked up from a JWT. Each client
 * ID from the ClientIdMapper becomes cid, aud and azp claims, the application ID becomes an azp
 * claim, and every jwtClaims identifier value is parsed into its claims. All entries are claims
 * rendered by asJson.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.security.Claim;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.openid.NormalClaim;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class JWTClaimsMapper implements Mapper<Application> {
    private static final PGLoggingResources LOG_RES_IAM = new PGLoggingResources(JWTClaimsMapper.class, ILoggerProvider.LoggingFacility.IAM);
    private static final PGLogger iamLogger = LOG_RES_IAM.logger();
    private final ClientIdMapper clientIdMapper;

    public JWTClaimsMapper(final ClientIdMapper clientIdMapper) {
        // A null mapper is replaced by a default built from ClientIdMapper.getStrategySupplier().
        this.clientIdMapper = clientIdMapper != null ? clientIdMapper : new ClientIdMapper(ClientIdMapper.getStrategySupplier());
    }

    @Override
    public Collection<String> index(Application app) {
        if (app == null) {
            return Collections.emptyList();
        }
        final List<String> claimsResult = new ArrayList<>();
        for (final String clientId : clientIdMapper.index(app)) {
            // Null IDs are skipped; client ID c1 of application A gives four entries: cid=c1,
            // aud=c1, azp=c1 and azp=A.
            if (clientId == null) {
                continue;
            }
            claimsResult.add(new NormalClaim("cid", clientId).asJson());
            claimsResult.add(new NormalClaim("aud", clientId).asJson());
            claimsResult.add(new NormalClaim("azp", clientId).asJson());
            // Added once per client ID, so two client IDs give it twice and an application with no
            // client IDs gets none.
            claimsResult.add(new NormalClaim("azp", app.getApplicationID()).asJson());
        }
        final ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.jwtClaims);
        // Without a jwtClaims identifier only the client-ID entries are returned.
        if (identifier == null) {
            return claimsResult;
        }
        for (String claimsJson : identifier.getAllValues()) {
            final ClaimsSet claims;
            try {
                // Each value is parsed separately; one that fails to parse is logged and skipped
                // while the others are still indexed.
                claims = ClaimsSet.buildFrom(claimsJson);
                claimsResult.addAll(claims.getClaims().values().stream().map(Claim::asJson).collect(Collectors.toList()));
            } catch (IOException e) {
                iamLogger.warnString("Could not parse jwtClaims identifier value for application " + app.getApplicationID() + ": " + e.getMessage());
            }
        }
        return claimsResult;
    }
}
