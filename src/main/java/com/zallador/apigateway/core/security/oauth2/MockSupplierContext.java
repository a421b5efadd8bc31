/*
 * Keeps supplier functions registered by type in memory and returns them on lookup, using one map
 * for single-key functions and one for functions that also take a secondary key.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.SupplierType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

public class MockSupplierContext implements SupplierContext {
    private Map<SupplierType, Function<String, ?>> suppliers = new HashMap<>();

    private final Map<SupplierType, BiFunction<String, String, ?>> suppliersWithSecondaryKey = new ConcurrentHashMap<>();

    public void addSupplier(SupplierType supplierType, Function<String, ?> function) {
        suppliers.put(supplierType, function);
    }

    public void addSupplier(SupplierType supplierType, BiFunction<String, String, ?> function) {
        suppliersWithSecondaryKey.put(supplierType, function);
    }

    @Override
    public <T> Function<String, T> getSupplier(SupplierType supplierType, Class<T> clazz) {
        // An unregistered type gives null, and the cast is unchecked, so a wrong result type only
        // fails where the value is later used.
        return (Function<String, T>) suppliers.get(supplierType);
    }

    @Override
    public <T> Function<String, T> getSupplier(SupplierType supplierType, String secondaryKey, Class<T> clazz) {
        final BiFunction<String, String, ?> function = suppliersWithSecondaryKey.get(supplierType);
        if (function == null) {
            // A missing two-key supplier yields a function that always answers null, rather than
            // null itself.
            return id -> null;
        }

        // The secondary key is bound now; clazz.cast throws ClassCastException when the result has
        // another type.
        return id -> clazz.cast(function.apply(id, secondaryKey));
    }
}
