package com.zallador.apigateway.api.model.security.strategy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.pg.service.type.ServiceType;

/**
 * Base of the strategies the gateway stores: their id, name, description, the authorization server
 * alias they use and the supplier context they look entities up in. K is the token type, T the strategy's own type.
 */
public abstract class BaseStrategy<K, T extends BaseStrategy<K, T>> implements AuthStrategy<K, T>, GatewayEntity {

	protected final Type type;
	protected String id;
	protected String name;
	protected String description;
	protected String authServerAlias;
	@JsonIgnore
	protected SupplierContext supplierContext;

	public BaseStrategy(Type type, String id, String name, String description, String authServerAlias) {
		this(type, id, name, description, authServerAlias, null);
	}

	public BaseStrategy(Type type, String id, String name, String description, String authServerAlias,
			SupplierContext supplierContext) {
		this.type = type;
		this.id = id;
		this.name = name;
		this.description = description;
		this.authServerAlias = authServerAlias;
		this.supplierContext = supplierContext;
	}

	@Override
	public Type getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	@JsonIgnore
	@Override
	public String getEntityId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String getAuthServerAlias() {
		return authServerAlias;
	}

	@JsonIgnore
	public SupplierContext getSupplierContext() {
		return supplierContext;
	}

	public void setSupplierContext(SupplierContext supplierContext) {
		this.supplierContext = supplierContext;
	}

	/**
	 * The URI that scopes are matched against: ".*" for SOAP, else the lower-case HTTP method, then
	 * "/" API name "/" API version "/" resource path.
	 */
	protected String getRequestUri(IdentityContext identity) {
		StringBuilder uri = new StringBuilder();
		if (identity.getServiceType() == ServiceType.SOAP || identity.getMethodType() == null) {
			uri.append(".*");
		} else {
			uri.append(identity.getMethodType().name().toLowerCase());
		}
		return uri.append('/').append(identity.getApiName()).append('/').append(identity.getApiVersion()).append('/')
				.append(identity.getResourcePath()).toString();
	}

	/**
	 * A strategy needs a name and an authorization server alias.
	 */
	@Override
	public void validate() {
		if (name == null || name.trim().isEmpty()) {
			throw new IllegalArgumentException("The strategy has no name");
		}
		if (authServerAlias == null || authServerAlias.trim().isEmpty()) {
			throw new IllegalArgumentException("The strategy " + name + " has no authorization server alias");
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public T onRestore(SecretsStore secretsStore) {
		return (T) this;
	}

	/**
	 * Builds strategies of type T for tokens of type D; B is the builder's own type.
	 */
	public abstract static class BaseStrategyBuilder<T extends BaseStrategy<D, T>, D, B extends BaseStrategyBuilder<T, D, B>> {

		protected String id;
		protected String name;
		protected String description;
		protected String authServerAlias;
		protected SupplierContext supplierContext;

		public BaseStrategyBuilder() {
		}

		public BaseStrategyBuilder(T strategy) {
			this.id = strategy.getId();
			this.name = strategy.getName();
			this.description = strategy.getDescription();
			this.authServerAlias = strategy.getAuthServerAlias();
			this.supplierContext = strategy.getSupplierContext();
		}

		/**
		 * Copies the attributes of another builder into this one.
		 */
		public void copyAttributes(B from) {
			this.id = from.id;
			this.name = from.name;
			this.description = from.description;
			this.authServerAlias = from.authServerAlias;
			this.supplierContext = from.supplierContext;
		}

		public abstract B getThis();

		/**
		 * A new builder holding the attributes of this one.
		 */
		public abstract B newInstance();

		public abstract T build();

		public B withId(String id) {
			this.id = id;
			return getThis();
		}

		public B withName(String name) {
			this.name = name;
			return getThis();
		}

		public B withDescription(String description) {
			this.description = description;
			return getThis();
		}

		public B withAuthServerAlias(String authServerAlias) {
			this.authServerAlias = authServerAlias;
			return getThis();
		}

		public B withSupplierContext(SupplierContext supplierContext) {
			this.supplierContext = supplierContext;
			return getThis();
		}
	}
}
