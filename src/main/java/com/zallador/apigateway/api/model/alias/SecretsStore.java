package com.zallador.apigateway.api.model.alias;

/**
 * Where the secrets of entities are kept, by handle.
 */
public interface SecretsStore {

	Reader getReader();

	Writer getWriter();

	Cleaner getCleaner();

	/**
	 * Reads the secret kept under a handle; null when there is none.
	 */
	interface Reader {

		String readSecret(String handle);
	}

	/**
	 * Keeps a secret under a handle.
	 */
	interface Writer {

		void storeSecret(String secret, String handle);
	}

	/**
	 * Removes the secret kept under a handle.
	 */
	interface Cleaner {

		void removeSecret(String handle);
	}
}
