/*
 * Identifies applications from the claims in a request's bearer JWT. The payload segment is
 * base64-decoded and parsed into a ClaimsSet. Candidates come from an app_id claim or from a
 * reverse index keyed by claim, and are kept only if their configured jwtClaims rules match. When
 * several remain, those whose own id or strategy client ids appear in cid, azp, aud or client_id
 * are preferred. If the outer token yields nothing, the same search runs on a nested id_token
 * claim, and results are merged into the context through AppFinderUtil.identifyApplication.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.nimbusds.jose.util.Base64;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.security.Claim;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.openid.NormalClaim;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.IStrategyManager;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public abstract class ClaimsBasedAppFinder extends BaseAppFinder implements AppFinderFinder {

    /**
     * Static, so every subclass reads the same index, which maps a claim to the ids of
     * applications using it, under the jwtClaims reverse index type.
     */
    protected static final KnownApplicationsContainer<Claim> knownApplications = new KnownApplicationsContainer<>(ReverseIndexType.jwtClaims);

    protected ClaimsBasedAppFinder(IdentifierType type) {
        super(type);
    }
    
    /**
     * Every early exit and any exception, such as unparsable JSON, record an unauthorized failure
     * for the concrete class; success leaves the matches in the context's identified applications.
     */
    protected void identify(EvaluationContext context, DefaultParameter parameter) {
        
        ClaimsSet claimsSet = null;
        try {
            
            String bearerToken = context.getIdentityContext().getBearerToken();
            
            if(StringUtils.isBlank(bearerToken)) {
                context.setUnauthorizedFailure(getClass());
                return;
            }
            
            
            String payload = getPayload(bearerToken);      
            
            
            //1. try to match apps using top level claims
            claimsSet = ClaimsSet.buildFrom(payload);
            // True when the context's identified set is non-empty after the merge; false lets the
            // id_token path run.
            if (AppFinderUtil.identifyApplication(context, identifyApps(claimsSet), parameter)) {
                return;
            }
            

            
            //2. try matching an app using inner token 
            Claim idTokenClaim = claimsSet.getClaim("id_token");
            // Without an id_token claim there is no second token to try.
            if(idTokenClaim == null) {
                context.setUnauthorizedFailure(getClass());
                return;
            }
            
            // The claim value is turned into a string and decoded exactly like the outer token.
            String primaryTokenClaimValue = idTokenClaim.getClaimValue().toString();
            if(StringUtils.isEmpty(primaryTokenClaimValue)) {
                context.setUnauthorizedFailure(getClass());
                return;
            }
            
            String primaryIdToken = getPayload(primaryTokenClaimValue);
            ClaimsSet primaryIdTokenClaimSet = ClaimsSet.buildFrom(primaryIdToken);
            //   then try matching using these claims
            if (AppFinderUtil.identifyApplication(context, identifyApps(primaryIdTokenClaimSet), parameter)) {
                return;
            } else {
                context.setUnauthorizedFailure(getClass());
                return;
            }

        } catch (Exception e) {
            // Catches failures from decoding, claim parsing and application lookup alike.
            context.setUnauthorizedFailure(getClass());
        }
    }
    
    /**
     * An app_id claim settles the result on its own: that application alone if it exists and its
     * claim rules match, otherwise an empty list, and the reverse index is not consulted.
     */
    protected List<String> identifyApps(ClaimsSet incomingClaimSet) throws IOException {
        
        IApplicationManager appManager = (IApplicationManager) ConfigProvider.getInstance().getBeanProvider().getBean("applicationManager");
        
        Claim appId = incomingClaimSet.getClaim("app_id");
        if(appId != null) {
            Application application = appManager.getApplication(appId.getClaimValue().toString());
            if(application == null) {
                return Collections.emptyList();
            }
            
            if(claimMatches(application, incomingClaimSet)) {
                return Collections.singletonList(application.getApplicationID());
            } else {
                return Collections.emptyList();
            }
        }

        // The TreeSet drops ids found through several claims and sorts them, so the returned ids
        // come out in sorted order.
        Set<String> appIds = new TreeSet<>();
        for(Claim claim : incomingClaimSet.getClaims().values()) {
            Collection<String> appIdsForClaim = knownApplications.getApplicationIds(claim);
            if(appIdsForClaim != null) {
                appIds.addAll(appIdsForClaim);
            }
        }
       
        // Ids for which the application manager returns null are dropped.
        List<Application> applications = appIds.stream().map(k -> appManager.getApplication(k))
                .filter(Objects::nonNull).collect(Collectors.toList());
        
        List<Application> exactMatches = new ArrayList<>();
        for(Application app : applications) {
            if(claimMatches(app, incomingClaimSet)) {
                exactMatches.add(app);
            }
        }

        return filterByDefaultClaims(exactMatches, incomingClaimSet);
    }

    /**
     * Narrows exact matches to those matching a default claim set; for example, of three matches
     * where only one has its client id in azp, only that one is returned.
     */
    private List<String> filterByDefaultClaims(List<Application> exactMatches, ClaimsSet incomingClaimsSet) {
        
        List<Application> reduced = new ArrayList<>();
        
        for(Application app : exactMatches) {
            for(ClaimsSet d : buildDefaultClaims(app)) {
                if(d.matches(incomingClaimsSet)) {
                    reduced.add(app);
                    break;
                }
            }
        }
        
        // Narrowing applies only when it removes some but not all; if none or all three match a
        // default set, all three are returned.
        if(!reduced.isEmpty() && reduced.size() < exactMatches.size()) {
            exactMatches = reduced;
        }
        
        return exactMatches.stream().map(Application::getApplicationID).collect(Collectors.toList());
    }
    
    /**
     * Default sets are built from the application id plus every client id of each strategy the
     * manager resolves; unresolved strategy ids are skipped.
     */
    private List<ClaimsSet> buildDefaultClaims(Application application) {
        
        List<ClaimsSet> result = new ArrayList<>();
        
        result.addAll(buildVariants(application.getApplicationID()));
        
        IStrategyManager manager = 
                (IStrategyManager)ConfigProvider.getInstance().getBeanProvider().getBean("strategyManager");
        List<AuthStrategy> strategies = (List)application.getAuthStrategyIds().stream()
                .map(id -> manager.getStrategy(id)).filter(Objects::nonNull).collect(Collectors.toList());
        
        for(AuthStrategy strategy : strategies) {
            for(String clientId : strategy.indexClientId()) {
                result.addAll(buildVariants(clientId));
            }
        }
        
        return result;
    }
    
    /**
     * One single-claim set per claim name, so, since filterByDefaultClaims stops at the first
     * matching set, a match on any one name counts.
     */
    private List<ClaimsSet> buildVariants(String clientId) {
        List<ClaimsSet> result = new ArrayList<>();
        
        result.add(new ClaimsSet().withClaim(new NormalClaim("cid", clientId)));
        result.add(new ClaimsSet().withClaim(new NormalClaim("azp", clientId)));
        result.add(new ClaimsSet().withClaim(new NormalClaim("aud", clientId)));
        result.add(new ClaimsSet().withClaim(new NormalClaim("client_id", clientId)));

        
        return result;
    }

    /**
     * An application with no jwtClaims identifier matches any claim set; otherwise at least one of
     * its identifier values, each parsed as a claim set, must match.
     */
    private boolean claimMatches(Application app, ClaimsSet incomingClaimSet) throws IOException {
        ApplicationIdentifier appClaims = app.getIdentifier(IdentifierType.jwtClaims);
        if (appClaims == null) {
            return true;
        }

        for (String identifier : appClaims.getAllValues()) {
            
            ClaimsSet claims = ClaimsSet.buildFrom(identifier);
            if (claims.matches(incomingClaimSet)) {
                return true;
            }
        }
        
        return false;
    }

    private String getPayload(String bearerToken) throws UnsupportedEncodingException {
        String[] parts = bearerToken.split("\\.");
        // Any token without exactly three dot-separated parts, such as "a.b", gives the empty JSON
        // object.
        if(parts.length != 3) {
            return "{}";
        }
        
        // Decodes the middle segment, which holds the claims, and reads the bytes as UTF-8.
        return new String(new Base64(parts[1]).decode(), "UTF-8");
    }
}
