/*
 * Holds the payloads sent to a service registry when publishing an endpoint. It has one slot for a
 * Eureka payload and one for a Consul payload, each null until its own setter is called.
 */
package com.zallador.apigateway.api.model.publishApi.serviceRegistry;

/**
 * What was sent to the service registry to publish an endpoint.
 */
public class ServiceRegistryPublishPayload {

	private EurekaPublishPayload eurekaPublishPayload;
	/**
	 * The getter and setter use the name serviceConsulPublishInfo, not ...Payload, so that is the
	 * bean property name.
	 */
	private ServiceConsulPublishPayload serviceConsulPublishInfo;

	public EurekaPublishPayload getEurekaPublishPayload() {
		return eurekaPublishPayload;
	}

	public void setEurekaPublishPayload(EurekaPublishPayload eurekaPublishPayload) {
		this.eurekaPublishPayload = eurekaPublishPayload;
	}

	public ServiceConsulPublishPayload getServiceConsulPublishInfo() {
		return serviceConsulPublishInfo;
	}

	public void setServiceConsulPublishInfo(ServiceConsulPublishPayload serviceConsulPublishInfo) {
		this.serviceConsulPublishInfo = serviceConsulPublishInfo;
	}
}
