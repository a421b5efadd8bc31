/*
 * Identifies the calling application from the claims in a JWT bearer token. identify decodes the
 * token's payload, asks identifyApps for candidate application ids and passes them to
 * AppFinderUtil.identifyApplication. When that does not settle it, the same is tried on the token
 * carried in an id_token claim. identifyApps narrows candidates either to an app_id claim or
 * through the shared reverse index of claims, then keeps only apps whose configured or default
 * claims match. Failures on these paths, including an IOException from parsing, end as an
 * unauthorized failure on the context.
 */
package com.zallador.pg.mediators.enforce.appfinders;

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
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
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
	 * Reverse index shared by every subclass, from a claim to the ids of applications that declare
	 * it; identifyApps reads it once per incoming claim.
	 */
	protected static final KnownApplicationsContainer<Claim> knownApplications = new KnownApplicationsContainer<>(
			ReverseIndexType.jwtClaims);

	protected ClaimsBasedAppFinder(IdentifierType type) {
		super(type);
	}

	protected void identify(EvaluationContext context, DefaultParameter parameter) {
		ClaimsSet claimsSet = null;

		try {
			String bearerToken = context.getIdentityContext().getBearerToken();
			// A missing or blank token fails at once, and nothing else in the request is tried.
			if (StringUtils.isBlank(bearerToken)) {
				context.setUnauthorizedFailure(this.getClass());
				return;
			}
			String payload = getPayload(bearerToken);
			claimsSet = ClaimsSet.buildFrom(payload);

			// The outer token's own claims are tried first, and the id_token fallback runs only
			// when this call does not report the application as identified.
			if (AppFinderUtil.identifyApplication(context, identifyApps(claimsSet)))
				return;

			// The fallback reads a nested token from the id_token claim, decodes its payload the
			// same way and retries identification with those claims.
			Claim idTokenClaim = claimsSet.getClaim("id_token");

			if (idTokenClaim == null) {
				context.setUnauthorizedFailure(this.getClass());
				return;
			}

			String primaryTokenClaimValue = idTokenClaim.getClaimValue().toString();

			if (StringUtils.isEmpty(primaryTokenClaimValue)) {
				context.setUnauthorizedFailure(this.getClass());
				return;
			}

			String primaryIdToken = getPayload(primaryTokenClaimValue);
			ClaimsSet primaryIdTokenClaimSet = ClaimsSet.buildFrom(primaryIdToken);

			if (AppFinderUtil.identifyApplication(context, identifyApps(primaryIdTokenClaimSet)))
				return;

			// Reached when neither the outer token nor the nested one yields an identification.
			context.setUnauthorizedFailure(this.getClass());
			return;
		} catch (IOException e) {
			context.setUnauthorizedFailure(this.getClass());
			return;
		}
	}

	protected List<String> identifyApps(ClaimsSet incomingClaimSet) throws IOException {
		IApplicationManager appManager = BeanConfigUtil.getInstance().getBean("applicationManager");
		
		Claim appId = incomingClaimSet.getClaim("app_id");
		
		// With an app_id claim the result holds at most one id: that application if the manager
		// knows it and its claims match, otherwise nothing.
		if(appId != null) {
			//The search will be done only on the provided app id. 
			//We do not search for client IDs 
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
		
		// The TreeSet drops ids reached through several claims and sorts them. For example, claims
		// sub and cid indexed to [B, A] and [A] give {A, B}.
		Set<String> appIds = new TreeSet<>();
		
		for (Claim claim : incomingClaimSet.getClaims().values()) {
			Collection<String> appIdsForClaim = knownApplications.getApplicationIds(claim);
			if (appIdsForClaim != null) {
				appIds.addAll(appIdsForClaim);
			}
		}

		// Ids whose application the manager no longer returns are dropped here.
		List<Application> applications = appIds.stream().map(k -> appManager.getApplication(k)).filter(Objects::nonNull)
				.collect(Collectors.toList());

		List<String> exactMatches = new ArrayList<>();

		// The index only proposes candidates, and each one is checked against the whole incoming
		// claim set. Several apps can survive, so the list may hold more than one id.
		for (Application app : applications) {
			if (claimMatches(app, incomingClaimSet)) {
				exactMatches.add(app.getApplicationID());
			}
		}
		return exactMatches;
	}
	
	/**
	 * Builds default identifiers for the application id and for each client id of every referenced
	 * auth strategy the strategy manager still knows. Each id gives three single-claim sets, named
	 * cid, azp and aud.
	 */
	private List<ClaimsSet> buildDefaultClaims(Application application){
		List<ClaimsSet> result = new ArrayList<>();
		
		result.addAll(buildVariants(application.getApplicationID()));
		
		IStrategyManager manager = (IStrategyManager) ConfigProvider.getInstance().getBeanProvider().getBean("strategyManager");
		
		List<AuthStrategy> strategies = application.getAuthStrategyIds().stream().map(id -> manager.getStrategy(id)).filter(Objects::nonNull).collect(Collectors.toList());
		
		for(AuthStrategy strategy : strategies) {
			for(String clientId: strategy.indexClientId()) {
				result.addAll(buildVariants(clientId));
			}
		}
		
		return result;
	}
	
	/**
	 * For client id c1 this yields three sets: cid=c1, azp=c1 and aud=c1.
	 */
	private List<ClaimsSet> buildVariants(String clientId){
		List<ClaimsSet> result = new ArrayList<>();
		result.add(new ClaimsSet().withClaim(new NormalClaim("cid", clientId)));
		result.add(new ClaimsSet().withClaim(new NormalClaim("azp", clientId)));
		result.add(new ClaimsSet().withClaim(new NormalClaim("aud", clientId)));
		return result;
	}
	
	/**
	 * Each configured jwtClaims value is parsed as a claim set and tried first, and the default
	 * cid/azp/aud variants are tried only if none of them matches. An app with no jwtClaims
	 * identifier always counts as matching.
	 */
	private boolean claimMatches(Application app, ClaimsSet incomingClaimSet) throws IOException {
		ApplicationIdentifier appClaims = app.getIdentifier(IdentifierType.jwtClaims);
		if(appClaims == null) {
			//Do not filter the applications that do not provide identifiers
			//we want to fail the authorization
			//not the identification of the application 
			return true;
		}
		for (String identifier : appClaims.getAllValues()) {
			
			ClaimsSet claims = ClaimsSet.buildFrom(identifier);
			
			if(claims.matches(incomingClaimSet)) {
				return true;
			}
		}
		
		for(ClaimsSet claims : buildDefaultClaims(app)) {
			if(claims.matches(incomingClaimSet)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the middle segment of a three-part, dot-separated token, decoded as UTF-8 text, and
	 * any other shape yields the text {}. The replacements turn the standard Base64 characters +
	 * and / into their URL-safe forms, so either alphabet decodes.
	 */
	private String getPayload(String bearerToken) throws UnsupportedEncodingException {
		String[] parts = bearerToken.split("\\.");
		if (parts.length != 3)
			return "{}";
		return new String(Base64.getUrlDecoder().decode(parts[1].replace('+', '-').replace('/', '_')), "UTF-8");
	}

}
