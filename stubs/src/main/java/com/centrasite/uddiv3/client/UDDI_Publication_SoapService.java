/*
 * Stand-in for the registry's UDDI v3 publication API: keeps what is saved in the in-memory
 * registry.
 */
package com.centrasite.uddiv3.client;

public class UDDI_Publication_SoapService {

	private final UDDIRegistry registry;

	public UDDI_Publication_SoapService(UDDIRegistry registry) {
		this.registry = registry;
	}

	/**
	 * Saves the services; one without a key gets a new key.
	 */
	public ServiceDetail save_service(SaveService request) throws DispositionReportFaultMessage {
		registry.checkAuthToken(request.getAuthInfo());
		BusinessService[] services = request.getBusinessService() == null ? new BusinessService[0] : request.getBusinessService();
		for (BusinessService service : services) {
			if (service.getServiceKey() == null || service.getServiceKey().length() == 0) {
				service.setServiceKey(UDDIRegistry.newKey());
			}
			// A UDDI v3 registry refuses, with E_invalidKeyPassed, a saved service whose
			// businessKey names no existing business; this stub stores every service without
			// looking at its businessKey.
			registry.services.put(service.getServiceKey(), service);
		}
		ServiceDetail detail = new ServiceDetail();
		detail.setBusinessService(services);
		return detail;
	}

	/**
	 * Saves the tModels; one without a key gets a new key.
	 */
	public TModelDetail save_tModel(SaveTModel request) throws DispositionReportFaultMessage {
		registry.checkAuthToken(request.getAuthInfo());
		TModel[] tModels = request.getTModel() == null ? new TModel[0] : request.getTModel();
		for (TModel tModel : tModels) {
			if (tModel.getTModelKey() == null || tModel.getTModelKey().length() == 0) {
				tModel.setTModelKey(UDDIRegistry.newKey());
			}
			registry.tModels.put(tModel.getTModelKey(), tModel);
			StringBuilder saved = new StringBuilder("Registry: saved tModel ").append(tModel.getTModelKey());
			KeyedReference[] references = tModel.getCategoryBag() == null ? null : tModel.getCategoryBag().getKeyedReference();
			for (KeyedReference reference : references == null ? new KeyedReference[0] : references) {
				saved.append(' ').append(reference.getKeyName()).append('=').append(reference.getKeyValue());
			}
			org.apache.log4j.Logger.getLogger(UDDIRegistry.class).info(saved);
		}
		TModelDetail detail = new TModelDetail();
		detail.setTModel(tModels);
		return detail;
	}
}
