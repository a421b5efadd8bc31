package com.zallador.pg.mediators.servicetype;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.ServiceTypeUtils;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.List;

import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * Extend the SequenceMediator to add the restriction of service type to the Mediator level.
 * <br><br>
 * This class implements the constructor that needs a ServiceType into it.
 * From the ServiceType it is responsible to forbid the try of inserting mediators from other service types
 * 
 * @see SequenceMediator
 */
@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA })
public class ServiceTypeAwareSequenceMediator extends SequenceMediator {
	/**
	 * Service Type used by this instance
	 */
	private ServiceType serviceType;
	
	/**
	 * Constructor receiving the desired ServiceType
	 * @param type to be used
	 */
	public ServiceTypeAwareSequenceMediator(ServiceType type) {
		// A null type means no restriction: children are added unchecked until setServiceType is
		// given a type.
		this.serviceType = type;
	}
	
	@Override
	public boolean addChild(Mediator mediator) {
		// Each child is checked against the current type before it reaches the list, so one of
		// another service type is never appended while a type is set.
		if (serviceType != null) {
			ServiceTypeUtils.verifyType(mediator, serviceType);
		}
		return super.addChild(mediator);
	}
	
	@Override
	public boolean addAll(List<Mediator> mediators) {
		if (serviceType != null) {
			ServiceTypeUtils.verifyType(mediators, serviceType);
		}
		return super.addAll(mediators);
	}

	/**
	 * Gets the service type
	 * @return type
	 */
	public ServiceType getServiceType() {
		return serviceType;
	}

	/**
	 * Verifies all the children against the given type and sets this.serviceType = type
	 * 
	 * @param type to be used on this sequence
	 */
	public void setServiceType(ServiceType type) {
		// Existing children are re-verified only when the type is first set or changes. The check
		// runs before the field is assigned, so if it fails the old type stays.
		if (serviceType == null || type != serviceType) {
			ServiceTypeUtils.verifyType(getList(), type);
			this.serviceType = type;
		}
	}
}
