/*
 * Stand-in for the registry's UDDI v3 inquiry API: reads from the in-memory registry.
 */
package com.centrasite.uddiv3.client;

public class UDDI_Inquiry_SoapService {

	private final UDDIRegistry registry;

	public UDDI_Inquiry_SoapService(UDDIRegistry registry) {
		this.registry = registry;
	}

	/**
	 * @return the services with the given keys
	 * @throws DispositionReportFaultMessage
	 *             E_invalidKeyPassed (10210) for an unknown key
	 */
	public ServiceDetail get_serviceDetail(GetServiceDetail request) throws DispositionReportFaultMessage {
		String[] keys = request.getServiceKey() == null ? new String[0] : request.getServiceKey();
		BusinessService[] found = new BusinessService[keys.length];
		for (int i = 0; i < keys.length; i++) {
			found[i] = keys[i] == null ? null : registry.services.get(keys[i]);
			if (found[i] == null) {
				throw new DispositionReportFaultMessage(10210, "E_invalidKeyPassed", "No service with key " + keys[i]);
			}
		}
		ServiceDetail detail = new ServiceDetail();
		detail.setBusinessService(found);
		return detail;
	}
}
