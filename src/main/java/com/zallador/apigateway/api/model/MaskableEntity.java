package com.zallador.apigateway.api.model;

import com.zallador.apigateway.api.model.alias.SecretsStore;

/**
 * An entity that holds secrets. The secrets are kept in a secrets store under the handles of their
 * masks; the entity itself carries only their masked view.
 */
public interface MaskableEntity {

	/**
	 * Writes the secrets of this entity into the store.
	 */
	void writeSecret(SecretsStore.Writer writer);

	/**
	 * Gives the handle under which a secret is kept in the secrets store.
	 */
	interface Maskable {

		MaskHandle getMaskHandle();

		/**
		 * The handle of a secret in the secrets store.
		 */
		class MaskHandle {

			private final String handle;

			public MaskHandle(String handle) {
				this.handle = handle;
			}

			public String getHandle() {
				return handle;
			}

			@Override
			public String toString() {
				return handle;
			}
		}
	}
}
