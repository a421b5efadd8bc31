package com.zallador.apigateway.api.observer;

/**
 * Follows one extended setting of the gateway.
 *
 * @param <T> the type the setting's value is converted to
 */
public interface ExtendedPropertyObserver<T> {

	/**
	 * The name of the extended setting observed.
	 */
	String getPropertyName();

	/**
	 * Converts the setting's raw value (null when unset).
	 */
	T convert(Object value);

	/**
	 * Called with the converted new and old values after the setting changed.
	 */
	void onChange(T newVal, T oldVal);
}
