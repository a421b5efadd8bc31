package com.zallador.apigateway.api;

import java.util.function.Function;

/**
 * Gives the runtime access to stored values by type: each supplier maps an id (entity id, index
 * key, key id) to the value, or to null when there is none.
 */
public interface SupplierContext {

	/**
	 * Returns the supplier for the type. The returned function yields null for unknown ids.
	 */
	<T> Function<String, T> getSupplier(SupplierType supplierType, Class<T> clazz);

	/**
	 * Returns the supplier for the type within the scope of secondaryKey (for example the
	 * certificates of one auth server alias, looked up by key id).
	 */
	<T> Function<String, T> getSupplier(SupplierType supplierType, String secondaryKey, Class<T> clazz);
}
