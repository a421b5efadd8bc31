package com.zallador.apigateway.api.model;

import com.zallador.apigateway.api.model.alias.SecretsStore;

/**
 * A secret kept in the password manager: it is written to the secrets store under the handle of its
 * mask.
 */
public class PassmanSecret extends GatewaySecret implements MaskableEntity {

	public PassmanSecret() {
	}

	public PassmanSecret(MaskableEntity.Maskable maskable, String secret) {
		super(secret);
		setSecret(secret);
		setMaskable(maskable);
	}

	/**
	 * Stores the secret under the handle of its mask. Nothing is written without a writer, a mask or
	 * a secret.
	 */
	@Override
	public void writeSecret(SecretsStore.Writer writer) {
		String value = getSecret();
		if (writer == null || getMaskable() == null || value == null) {
			return;
		}
		writer.storeSecret(value, getMaskable().getMaskHandle().getHandle());
	}

	/**
	 * Makes a secrets store the one the current thread reads secrets from, until it is closed.
	 */
	public static class SecretsStoreSetter implements AutoCloseable {

		private final SecretsStore previous;

		public SecretsStoreSetter(SecretsStore store) {
			this.previous = SecretsStoreHolder.get();
			SecretsStoreHolder.set(store);
		}

		@Override
		public void close() {
			SecretsStoreHolder.set(previous);
		}
	}
}
