package com.zallador.pg.mediators.servicetype;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.ServiceTypeUtils;

import java.util.ArrayList;

/**
 * A list that accepts only elements whose class supports the given service type (see
 * {@link com.zallador.pg.service.type.SupportedServiceTypes}), the list counterpart of
 * {@link ServiceTypeAwareSequenceMediator}. Adding an element of another service type throws
 * UnsupportedOperationException.
 *
 * @param <T> the element type
 */
public class ServiceTypeAwareList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Service Type used by this instance
	 */
	private final ServiceType serviceType;

	/**
	 * @param type the service type the elements must support; null means no restriction
	 */
	public ServiceTypeAwareList(ServiceType type) {
		this.serviceType = type;
	}

	@Override
	public boolean add(T element) {
		verify(element);
		return super.add(element);
	}

	private void verify(T element) {
		if (serviceType != null) {
			ServiceTypeUtils.verifyType(element, serviceType);
		}
	}
}
