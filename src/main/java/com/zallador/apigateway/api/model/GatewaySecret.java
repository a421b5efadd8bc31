package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zallador.apigateway.api.model.alias.SecretsStore;

/**
 * A secret as an entity holds it. The XRAY view is the value as it was given; the secret itself is
 * read from the secrets store of the current thread under the handle of its mask when it is not held here.
 */
public class GatewaySecret {

	private String secret;
	private String XRAYView;
	@JsonIgnore
	private MaskableEntity.Maskable maskable;

	public GatewaySecret() {
	}

	public GatewaySecret(String XRAYView) {
		this.XRAYView = XRAYView;
	}

	/**
	 * The secret: the one held here, else the one the current secrets store keeps under the mask's
	 * handle, else null.
	 */
	@JsonIgnore
	public String getSecret() {
		if (secret != null || maskable == null) {
			return secret;
		}
		SecretsStore store = SecretsStoreHolder.get();
		if (store == null || store.getReader() == null) {
			return null;
		}
		return store.getReader().readSecret(maskable.getMaskHandle().getHandle());
	}

	/**
	 * The secret as this object holds it, without asking the secrets store: the secret set here,
	 * else the XRAY view as it was given (which may be masked).
	 */
	@JsonIgnore
	public String getCachedSecret() {
		return secret != null ? secret : XRAYView;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	@JsonProperty("XRAYView")
	public String getXRAYView() {
		return XRAYView;
	}

	@JsonProperty("XRAYView")
	public void setXRAYView(String XRAYView) {
		this.XRAYView = XRAYView;
	}

	@JsonIgnore
	public MaskableEntity.Maskable getMaskable() {
		return maskable;
	}

	@JsonIgnore
	public void setMaskable(MaskableEntity.Maskable maskable) {
		this.maskable = maskable;
	}

	/**
	 * The secrets store the current thread reads secrets from.
	 */
	static final class SecretsStoreHolder {

		private static final ThreadLocal<SecretsStore> STORE = new ThreadLocal<>();

		private SecretsStoreHolder() {
		}

		static SecretsStore get() {
			return STORE.get();
		}

		static void set(SecretsStore store) {
			if (store == null) {
				STORE.remove();
			} else {
				STORE.set(store);
			}
		}
	}
}
