/*
 * Holds the request facts a strategy uses to identify the caller: API name and version, service
 * type, HTTP method, resource path, a preferred authorization server alias and the identified
 * application. The bearer token and API key come from suppliers that are called on first read
 * only. Their result, null included, is cached behind a flag under the context's own lock. The
 * fields have no setters and are filled through IdentityBuilder. IdentityBuilder can start from
 * another context, and then it reuses that context's cached token and key.
 */
package com.zallador.apigateway.api.model.security.strategy;

import com.zallador.apigateway.api.model.Token;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.service.type.ServiceType;
import java.util.function.Supplier;

/**
 * What is known about a request when its caller is identified: the API and resource called, the
 * bearer token and API key it carries (read when first asked for), and the application identified.
 */
public class IdentityContext {

	private MethodType methodType;
	private String resourcePath;
	private ServiceType serviceType;
	private String apiName;
	private String apiVersion;
	private String preferredAuthServerAlias;
	private Application identifiedApplication;
	private boolean applicationIdentified;

	public MethodType getMethodType() {
		return methodType;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public String getApiName() {
		return apiName;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public String getPreferredAuthServerAlias() {
		return preferredAuthServerAlias;
	}

	public Application getIdentifiedApplication() {
		return identifiedApplication;
	}

	public boolean isApplicationIdentified() {
		return applicationIdentified;
	}

	/**
	 * The application of requests whose caller is not identified.
	 */
	public static final Application defaultApplication = new Application();

	static {
		// Runs once when the class loads; this single shared instance gets a fixed id and name,
		// and any change made to it is seen wherever it is used.
		defaultApplication.setApplicationID("sys:defaultApplication");
		defaultApplication.setName("defaultApplication");
	}

	private Supplier<Token> bearerTokenSupplier;
	private Supplier<String> apiKeySupplier;
	private Token bearerToken;
	/**
	 * Kept apart from bearerToken so that a supplier that returned null is not called again; null
	 * alone could not tell "not read yet" from "read, no token".
	 */
	private boolean bearerTokenRead;
	private String apiKey;
	private boolean apiKeyRead;

	/**
	 * Synchronized so that two threads reading at once do not both call the supplier; the three
	 * public token getters all go through here.
	 */
	private synchronized Token token() {
		if (!bearerTokenRead) {
			// A missing supplier counts as no token, and that answer is cached like any other.
			bearerToken = bearerTokenSupplier == null ? null : bearerTokenSupplier.get();
			bearerTokenRead = true;
		}
		return bearerToken;
	}

	/**
	 * The bearer token as received, or null.
	 */
	public String getBearerToken() {
		Token token = token();
		return token == null ? null : token.toString();
	}

	/**
	 * The parsed bearer token, or null.
	 */
	public Object getParsedBearerToken() {
		Token token = token();
		return token == null ? null : token.getToken();
	}

	/**
	 * The class of the parsed bearer token, or null.
	 */
	public Class getBearerTokenClass() {
		Token token = token();
		return token == null ? null : token.getTokenClass();
	}

	/**
	 * The API key of the request, or null.
	 */
	public synchronized String getApiKey() {
		// The same once-only read as token(), under the same lock on this context.
		if (!apiKeyRead) {
			apiKey = apiKeySupplier == null ? null : apiKeySupplier.get();
			apiKeyRead = true;
		}
		return apiKey;
	}

	/**
	 * Builds a context, starting from a copy of another one.
	 */
	public static class IdentityBuilder {

		/**
		 * Filled in place; build returns this instance itself, so with calls made after build
		 * still change the built context.
		 */
		private final IdentityContext context = new IdentityContext();

		public IdentityBuilder() {
		}

		public IdentityBuilder(IdentityContext from) {
			context.methodType = from.methodType;
			context.resourcePath = from.resourcePath;
			context.serviceType = from.serviceType;
			context.apiName = from.apiName;
			context.apiVersion = from.apiVersion;
			context.preferredAuthServerAlias = from.preferredAuthServerAlias;
			context.identifiedApplication = from.identifiedApplication;
			context.applicationIdentified = from.applicationIdentified;
			// The copy reads the token and key through the source's cached getters rather than its
			// suppliers. So across a source and its copies each supplier runs once, and the copy
			// keeps a reference to the source. Replacing them with withBearerToken or withApiKey
			// cuts that link.
			context.bearerTokenSupplier = from::token;
			context.apiKeySupplier = from::getApiKey;
		}

		public IdentityBuilder withBearerToken(Supplier<Token> bearerToken) {
			context.bearerTokenSupplier = bearerToken;
			// Clearing the flag makes the next read call the new supplier even when this context
			// has already cached a value.
			context.bearerTokenRead = false;
			return this;
		}

		public IdentityBuilder withApiKey(Supplier<String> apiKey) {
			context.apiKeySupplier = apiKey;
			context.apiKeyRead = false;
			return this;
		}

		public IdentityBuilder withMethodType(MethodType methodType) {
			context.methodType = methodType;
			return this;
		}

		public IdentityBuilder withResourcePath(String resourcePath) {
			context.resourcePath = resourcePath;
			return this;
		}

		public IdentityBuilder withServiceType(ServiceType serviceType) {
			context.serviceType = serviceType;
			return this;
		}

		public IdentityBuilder withApiName(String apiName) {
			context.apiName = apiName;
			return this;
		}

		public IdentityBuilder withApiVersion(String apiVersion) {
			context.apiVersion = apiVersion;
			return this;
		}

		public IdentityBuilder withPreferredAuthServerAlias(String preferredAuthServerAlias) {
			context.preferredAuthServerAlias = preferredAuthServerAlias;
			return this;
		}

		public IdentityBuilder withIsApplicationIdentified(boolean applicationIdentified) {
			context.applicationIdentified = applicationIdentified;
			return this;
		}

		public IdentityBuilder withIdentifiedApplication(Application identifiedApplication) {
			context.identifiedApplication = identifiedApplication;
			return this;
		}

		public IdentityContext build() {
			return context;
		}
	}
}
