/*
 * Base class for OAuth2 strategies that carry a client id, an optional dynamic client registration
 * config and a scope matcher. When a config is present, the lifecycle hooks onCreate, onUpdate,
 * onRestore and onDelete call the OAuth2 manager bean to register, update, re-register or delete
 * the client. The create, update and restore hooks then return a new strategy, built through the
 * nested builder, that holds the issued client id and registration. The static audience check and
 * the default scope matcher compare request URIs of the form method/api/version/resource against
 * token audiences and scope values. Services are fetched by bean name from BeanConfigUtil on each
 * call.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.api.model.solution.IGatewayScopeManager;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * T is the concrete subclass type, so the lifecycle hooks can return a rebuilt instance of the
 * subclass after casting.
 */
public abstract class ScopedBaseStrategy<K, T extends ScopedBaseStrategy<K, T>> extends BaseStrategy<K, T> {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ScopedBaseStrategy.class,
			ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();

	protected final String clientId;
	protected final DynamicClientRegistrationConfig dcrConfig;
	protected final ClientRegistration clientRegistration; // For attributes returned by response (client_secret,
															// client_id_issued_at, client_secret_expires, ...)

	protected final ScopedBaseStrategyBuilder<K, T, ?> builder;
	
	/**
	 * Takes the token's scope names and a request URI and answers whether any scope value covers
	 * that URI; it is the constructor argument if given, else the default from getScopeMatcher.
	 */
	protected final BiFunction<String[], String, Boolean> scopeMatcher;
	/**
	 * Creates the strategy.
	 *
	 * @param name            the name of the strategy
	 * @param description     the description of the strategy
	 * @param authServerAlias the authorization server alias
	 * @param clientId        the client id
	 * @param dcrConfig       the dynamic client registration configuration
	 * @param scopeMatcher    the BiFunction acting as scope matcher
	 * @param builder the builder to be used
	 */
	public ScopedBaseStrategy(AuthStrategy.Type type, String strategyId, String name, String description, String authServerAlias,
			String clientId, DynamicClientRegistrationConfig dcrConfig, ClientRegistration clientRegistration, BiFunction<String[], String, Boolean> scopeMatcher, ScopedBaseStrategyBuilder<K, T, ?> builder) {
		super(type, strategyId, name, description, authServerAlias);
		this.clientId = clientId;
		// fillMissingAttributes reads the name and authServerAlias fields, so it only works after
		// the super constructor has assigned them.
		this.dcrConfig = fillMissingAttributes(dcrConfig);
		this.clientRegistration = clientRegistration;
		this.builder = builder;
		if (scopeMatcher != null) {
			this.scopeMatcher = scopeMatcher;
		} else {
			// This overridable method runs during construction, so an override sees subclass
			// fields before the subclass constructor has assigned them.
			this.scopeMatcher = getScopeMatcher();
		}
	}

	public String getClientId() {
		return clientId;
	}

	public DynamicClientRegistrationConfig getDcrConfig() {
		return dcrConfig;
	}
	
	public ClientRegistration getClientRegistration() {
		return clientRegistration;
	}

	/**
	 * A null config stays null, which turns off every registration hook. Otherwise a copy gets
	 * defaults for a blank or whitespace-only name or version; for example, strategy "orders"
	 * yields client name "orders_Client" and version "1.0". The auth server is always overwritten
	 * with this strategy's alias.
	 */
	private DynamicClientRegistrationConfig fillMissingAttributes(DynamicClientRegistrationConfig dcrConfig) {
		DynamicClientRegistrationConfig.Builder builder;
		if (dcrConfig != null) {
			/* fill out missing values */
			builder = new DynamicClientRegistrationConfig.Builder(dcrConfig);
			if (dcrConfig.getClientName() == null || dcrConfig.getClientName().trim().isEmpty()) {
				builder.withClientName(name + "_Client");
			}

			if (dcrConfig.getClientVersion() == null || dcrConfig.getClientVersion().trim().isEmpty()) {
				builder.withClientVersion("1.0");
			}
			builder.withAuthServer(authServerAlias);
			return builder.build();
		}
		return null;
	}
	
	/**
	 * Checks run in order and the first hit returns true: no audience at all, the local auth
	 * server's audience, a substring of the request URI, a client id of the identified
	 * application, then a gateway scope audience for this resource.
	 */
	public static boolean matchAPIAudience(List<String> tokenAudiences, IdentityContext app) {
		// No audiences on the token
		if (tokenAudiences == null || tokenAudiences.isEmpty()) {
			logger.traceString("No audience found in token, hence proceeding without audience check");
			return true;
		}
		logger.traceString( () -> "Token Audiences: " + tokenAudiences);
		
		// token audience is self audience
		if (tokenAudiences.contains(getSelfAudience())) {
			return true;
		}
		
		// token audience matches the application request uri (apiname/apiversion/resource)
		String requestUri = getRequestUri(app);
	
		logger.traceString("Checking whether audience matches request uri: " + requestUri);
		for (String audience : tokenAudiences) {
			// Plain substring test: audience "orders/1.0" matches request URI
			// "get/orders/1.0/items".
			if (requestUri.contains(audience)) {
				logger.traceString("Audience matched request uri: "  + requestUri);
				return true;
			}
		}
		logger.traceString("Audience did not match request uri: "  + requestUri);
		
		IReverseMapFactory factory = (IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");
		
		// token audience matches any of the identified application clientids
		IReverseMap<Application> appRevMap = factory.getReverseMap(ReverseIndexType.clientId);
		logger.traceString( () -> "Checking  whether audience matches any clientid of identified application: " + app.getIdentifiedApplication().getApplicationID());
		for (String audience : tokenAudiences) {
			// The clientId reverse map maps a client id to application ids. This step needs
			// app.getIdentifiedApplication() to be non-null, because it is dereferenced without a
			// check.
			Collection<String> appIds = appRevMap.get(audience);
			if (appIds != null && appIds.contains(app.getIdentifiedApplication().getApplicationID())) {
				logger.traceString("Audience matched a client id in identified application" );
				return true;
			}
		}
		logger.traceString( () -> "Audience did not match application id: " + app.getIdentifiedApplication().getApplicationID());
		
		// audience matches audience given in the gateway scope
		logger.traceString("Checking whether audience matches audience given in gateway scope");
		IReverseMap<GatewayScope> reverseMap = factory.getReverseMap(ReverseIndexType.resourceUris);
		
		// Without a reverse index for resource URIs, the gateway scope check cannot run and the
		// audience is rejected.
		if (reverseMap == null) {
			return false;
		}
		
		// Each candidate URI key is looked up in the reverse map, misses are dropped, and the
		// gateway scope names found are flattened into one list.
		Collection<String> gatewayScopes = getResourceUris(app.getResourcePath(), app.getApiName(), app.getApiVersion()).stream()
				.map(reverseMap::get)
			    .filter(Objects::nonNull)
			    .flatMap(s -> s.stream())
			    .collect(Collectors.toList());
		
		if (gatewayScopes != null && !gatewayScopes.isEmpty()) {
			IGatewayScopeManager scopeManager = (IGatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
			for (String scope : gatewayScopes) {
				GatewayScope gatewayScope = scopeManager.getGatewayScope(scope);
				// Here the token must list the scope's audience exactly, unlike the substring test
				// used for the request URI.
				if (gatewayScope != null && tokenAudiences.contains(gatewayScope.getAudience())) {
					logger.traceString( () -> "Audience matched the audience given in gateway scope: " + gatewayScope.getScopeName());
					return true;
				}
			}
			logger.debugString(() -> "Audience match failed for audiences: "  + tokenAudiences);
		}
		return false; 
	}

	private static List<String> getResourceUris(String resourcePath, String apiName, String apiVersion) {
		resourcePath = resourcePath.startsWith("/") ? resourcePath : "/" + resourcePath; // add prefix '/' if it is missing
		resourcePath = resourcePath.replaceAll(":", "."); //replace ':' with '.' in resource path
	
		List<String> uris = new ArrayList<>();
	
		uris.add("get/" + apiName + "/" + apiVersion + resourcePath + "$");
		uris.add("put/" + apiName + "/" + apiVersion + resourcePath + "$");
		uris.add("post/" + apiName + "/" + apiVersion + resourcePath + "$");
		uris.add("delete/" + apiName + "/" + apiVersion + resourcePath + "$");
		uris.add("patch/" + apiName + "/" + apiVersion + resourcePath + "$");
		uris.add(".*/" + apiName + "/" + apiVersion + resourcePath + "$");
		uris.add(".*/" + apiName + "/" + apiVersion);
		return uris;
	}
	
	private static String getSelfAudience() {
		IAliasManager aliasManager = (IAliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
		Alias alias = aliasManager.getAlias("local");
		if (alias != null && alias.getType().equals(AliasType.authServerAlias)) {
			AuthServerAlias authServerAlias = (AuthServerAlias) alias;
			if (authServerAlias.getTokenGeneratorConfig() != null) {
				return authServerAlias.getTokenGeneratorConfig().getAudience();
			}
		}
		return "";
	}

	/**
	 * SOAP requests use ".*" in place of the method. REST uses the lowercased method name, so GET
	 * on orders 1.0 with path "items" gives "get/orders/1.0/items". The resource path is appended
	 * as given.
	 */
	protected static String getRequestUri(IdentityContext identity) {
		// build the request uri (method or wildcard / api name / api version / resource path)
		StringBuilder vsScopeBuilder = new StringBuilder();
		if (identity.getServiceType() == ServiceType.SOAP) {
			vsScopeBuilder.append(".*")
					.append("/").append(identity.getApiName())
					.append("/").append(identity.getApiVersion())
					.append("/").append(identity.getResourcePath());
		} else {
			// For non-SOAP services the method type must be non-null, because name() is called on
			// it.
			MethodType httpMethod = identity.getMethodType();
			vsScopeBuilder.append(httpMethod.name().toLowerCase())
					.append("/").append(identity.getApiName())
					.append("/").append(identity.getApiVersion())
					.append("/").append(identity.getResourcePath());
		}
		return vsScopeBuilder.toString();
	}
		
	/**
	 * Returns a Bi-function for matching the scope and request URI
	 * @return the bi-function to match
	 */
	protected BiFunction<String[], String, Boolean> getScopeMatcher() {
		return (scopes, requestURI) -> {
			// Each scope name expands to its scope values through the OAuth2 manager, and the
			// first value that covers the URI ends the search with true.
			IOAuth2Manager oAuthMgr = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
			for (String scopeName : scopes) {
				for (String scopeValue : oAuthMgr.getScopeValues(scopeName)) {
					logger.traceString( "Matching scope: " + scopeValue + " requestUri: " + requestURI);
					// A ':' only counts from index 1 on; a value starting with ':' goes to the
					// regex branch.
					if (scopeValue.indexOf(':') > 0) { // scope containing ':' must match exactly
						if ( scopeValue.equals(requestURI) ) { return true; } 
					} else { // otherwise the scope is used as a regular expression on the start of the request
						if ( scopeMatchesStartOfRequest(requestURI, scopeValue, true) ) { return true;} 
					}
				}
			}
			return false;
		};
	}
	
	/**
	 * With replace set, '/' and ':' become '.', which matches any character in a regex. For
	 * example, "get/orders" becomes "get.orders" and matches "get/orders/1.0/items". lookingAt
	 * anchors only at the start, so longer URIs still match. The pattern is compiled on each call,
	 * and a value that is not a valid regex throws PatternSyntaxException.
	 */
	private static boolean scopeMatchesStartOfRequest(String requestURI, String scope, boolean replace) {
		String toMatch = scope;
		if(replace) {
			toMatch = scope.replaceAll("/", ".").replaceAll(":", ".");
		}
		Pattern pattern = Pattern.compile(toMatch);
		Matcher matcher = pattern.matcher(requestURI);
		return matcher.lookingAt();
	}

	/**
	 * With no config this is a no-op. Otherwise the client is registered, and a null registration
	 * counts as failure. IllegalArgumentException passes through as is, while any other failure
	 * becomes BadRequestException. The result is built from the builder this strategy was created
	 * with.
	 */
	@Override
	public T onCreate() {
		if(dcrConfig == null) {
			return (T) this;
		}

		IOAuth2Manager oAuthMgr = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
		ClientRegistration clientRegistration = null;
		try {
			clientRegistration = oAuthMgr.create(dcrConfig);
			if(clientRegistration == null) {
				throw new IllegalArgumentException("Unable to register client");
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (Exception e) {
			throw new BadRequestException(e.getMessage(), e);
		}

		if (clientRegistration != null) {
			return (T) builder.withClientId(clientRegistration.getClientId()).withClientRegistration(clientRegistration).withDcrConfig(dcrConfig).build();
		}
		return (T) this;
	}

	/**
	 * Deletes the registered client identified by this strategy's clientId. Any failure is
	 * rethrown as BadRequestException.
	 */
	public void onDelete() {
		if (dcrConfig == null) {
			return;
		}
		
		IOAuth2Manager oAuthMgr = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
		try {
			oAuthMgr.delete(dcrConfig, clientId);
		} catch (Exception e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Sends the current config to update the client under the existing clientId. The result is
	 * built from builder.newInstance() rather than the stored builder. When the manager returns
	 * null, this instance is kept unchanged.
	 */
	@Override
	public T onUpdate(T oldObject) {
		if (dcrConfig == null) {
			return (T) this;
		}

		IOAuth2Manager oAuthMgr = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");

		ClientRegistration clientRegistration = null;
		try {
			clientRegistration = oAuthMgr.update(dcrConfig, clientId);
		} catch (Exception e) {
			throw new BadRequestException(e.getMessage(), e);
		}

		if (clientRegistration != null) {
			return (T) ((ScopedBaseStrategyBuilder) builder.newInstance()).withClientId(clientRegistration.getClientId()).withClientRegistration(clientRegistration).withDcrConfig(dcrConfig).build();
		}
		return (T) this;
	}

	/**
	 * Fills the client id, secret and scopes from the stored registration only where the config
	 * lacks them, so values set in the config win. It needs clientRegistration to be non-null,
	 * which onRestore checks before calling it.
	 */
	private DynamicClientRegistrationConfig createNewDcrConfig() {
		DynamicClientRegistrationConfig.Builder builder = new DynamicClientRegistrationConfig.Builder(dcrConfig);
		if (dcrConfig.getClientId() == null)
			builder.withClientId(clientRegistration.getClientId());
		if (dcrConfig.getClientSecret() == null)
			builder.withClientSecret(clientRegistration.getClientSecret());

		if (CollectionUtils.eitherNullOrEmpty(dcrConfig.getScopes()) && clientRegistration.getClScopes() != null) {
			builder.withScopes(Arrays.asList(clientRegistration.getClScopes()));
		}
		return builder.build();
	}

	/**
	 * Re-establishes the client on the auth server from the saved registration. It updates the
	 * client when the manager still knows the client id and creates it otherwise. The rebuilt
	 * strategy keeps the merged config.
	 */
	@Override
	public T onRestore() {
		if (dcrConfig == null || clientRegistration == null || clientRegistration.getClientId() == null) {
			return (T) this;
		}
		DynamicClientRegistrationConfig newDcrConfig = createNewDcrConfig();
		IOAuth2Manager oAuthMgr = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
		ClientRegistration registration = null;
		try {
			ClientRegistration oldClientRegistration = oAuthMgr.getClientRegistration(newDcrConfig, clientRegistration.getClientId());
			if(oldClientRegistration == null) {
				registration = oAuthMgr.create(newDcrConfig);
			}
			else {
				registration = oAuthMgr.update(newDcrConfig, clientRegistration.getClientId());
			}
		} catch (Exception ex) {
			throw new BadRequestException(ex.getMessage(), ex);
		}

		if (registration != null) {
			return (T) builder.withClientId(registration.getClientId()).withClientRegistration(registration).withDcrConfig(newDcrConfig).build();
		}
		return (T) this;
	}

	@Override
	public T onLoad() {
		return (T) this;
	}

	/**
	 * Gives exactly one index entry, the client id, even when it is null.
	 */
	@Override
	public Collection<String> indexClientId() {
		return Collections.singletonList(clientId);
	}

	/**
	 * Holds the same attributes as the strategy. The strategy stores a reference to the builder
	 * and reuses it to rebuild itself in the lifecycle hooks.
	 */
	public static abstract class ScopedBaseStrategyBuilder<D, T extends ScopedBaseStrategy<D, T>, B extends ScopedBaseStrategyBuilder<D, T, B>>
			extends BaseStrategy.BaseStrategyBuilder<T, D, B> {

		protected String clientId;
		protected DynamicClientRegistrationConfig dcrConfig;
		protected ClientRegistration clientRegistration;
		protected BiFunction<String[], String, Boolean> scopeMatcher;

		public ScopedBaseStrategyBuilder() {
		}

		@Override
		public void copyAttributes(B from) {
			super.copyAttributes(from);
			this.clientId = from.clientId;
			this.dcrConfig = from.dcrConfig;
			this.clientRegistration =  from.clientRegistration;
			this.scopeMatcher = from.scopeMatcher;
		}

		/**
		 * Seeds the builder from an existing strategy, including the inherited authServerAlias and
		 * the resolved scope matcher.
		 */
		public ScopedBaseStrategyBuilder(T strategy) {
			super(strategy);
			this.clientId = strategy.getClientId();
			this.authServerAlias = strategy.getAuthServerAlias();
			this.dcrConfig = strategy.getDcrConfig();
			this.clientRegistration = strategy.getClientRegistration();
			this.scopeMatcher = strategy.scopeMatcher;
		}

		public B withClientId(String clientId) {
			this.clientId = clientId;
			return getThis();
		}

		public B withDcrConfig(DynamicClientRegistrationConfig dcrConfig) {
			this.dcrConfig = dcrConfig;
			return getThis();

		}

		public B withClientRegistration(ClientRegistration clientRegistration) {
			this.clientRegistration = clientRegistration;
			return getThis();
		}
		
		/**
		 * Leaving this null makes the built strategy fall back to getScopeMatcher.
		 */
		public B withScopeMatcher( BiFunction<String[], String, Boolean> scopeMatcher) {
			this.scopeMatcher = scopeMatcher;
			return getThis();
		}
	}
}
