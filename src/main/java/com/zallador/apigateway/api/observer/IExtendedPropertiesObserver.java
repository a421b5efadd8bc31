package com.zallador.apigateway.api.observer;

/**
 * Tells registered observers about changes of extended settings (bean
 * "extendedPropertiesObserver").
 */
public interface IExtendedPropertiesObserver {

	void registerObserver(ExtendedPropertyObserver<?> observer);
}
