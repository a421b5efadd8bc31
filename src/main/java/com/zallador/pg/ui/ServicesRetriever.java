/*
 * Serves the UI with service data: one shared instance looks services up by name through the
 * serviceManager bean, which it fetches from ConfigUtil on every call. It hands each service to
 * ServicesUtil to render VSD, WSDL, operation names and the WSDL URL. getServicesInfo walks every
 * registered name and builds one ServiceInfo per service, adding consumer names from
 * ConsumerManager.
 */
package com.zallador.pg.ui;

import com.zallador.pg.config.PGService;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ServicesRetriever {
	/**
	 * Created eagerly when the class loads; the protected constructor still allows subclasses, but
	 * get always returns this instance.
	 */
	private static final ServicesRetriever _instance = new ServicesRetriever();

	protected ServicesRetriever() {
	}

	public static ServicesRetriever get() {
		return _instance;
	}

	/**
	 * @param svcName
	 *            name of virtual service
	 * @return XML representation of service's VSD
	 */
	public String getVSD(String svcName) {
		Service svc = getServiceManager().get(svcName);
		return ServicesUtil.getVSD(svc);
	}

	/**
	 * @param svcName
	 *            name of virtual service
	 * @return String representation of service's WSDL (might be an empty string
	 *         in case of an error)
	 */
	public String getWSDL(String svcName) {
		Service svc = getServiceManager().get(svcName);
		String wsdlXml = ServicesUtil.getWSDL(svc);
		// Non-PG services and serialization errors both give an empty string, which is returned
		// unescaped. Otherwise the XML is escaped so it can be shown as text, e.g. <a> becomes
		// &lt;a&gt;.
		if (StringUtils.isNotEmpty(wsdlXml))
			wsdlXml = ServicesUtil.entitify(wsdlXml);
		return wsdlXml;
	}

	/**
	 * @return list of all services with theirs data\properties
	 */
	public List<ServiceInfo> getServicesInfo() {
		List<ServiceInfo> servicesInfo = new ArrayList<ServiceInfo>();
		Enumeration<String> serviceNames = getServiceManager().names();
		while (serviceNames.hasMoreElements()) {
			String name = serviceNames.nextElement();
			Service svc = getServiceManager().get(name);
			ServiceInfo si = new ServiceInfo();
			si.setName(svc.getName());
			si.setType(svc.getServiceType());
			si.setDisplayName(svc.getDisplayName());
			si.setVersion(svc.getDisplayVersion());
			si.setUrl(svc.getUrl());
			si.setDescription(svc.getDescription());
			si.setConsumers(getConsumers(svc));
			si.setOperations(ServicesUtil.getOperations(svc));
			// Any service that is not a PGService is flagged as using the REST stack.
			si.setRestStackUsed(!(svc instanceof PGService));

			if (svc instanceof PGService) {
				PGService pgService = (PGService) svc;
				// Only PGService entries get a WSDL URL, and it stays null when the service is not
				// SOAP over HTTP.
				si.setWsdlUrl(ServicesUtil.getServiceWsdlUrl(pgService.getAxisService()));
			}
			servicesInfo.add(si);
		}
		return servicesInfo;
	}

	protected String[] getConsumers(Service svc) {
		// A null service yields an empty array rather than null.
		String[] cons = new String[0];
		if (svc != null) {
			Collection<String> consumers = ConsumerManager.getInstance().getAllServiceConsumers(svc.getName());
			cons = consumers.toArray(new String[consumers.size()]);
		}
		return cons;
	}

	/**
	 * @return the services manager
	 */
	public ServiceManager getServiceManager() {
		// Looked up again on each call and never cached, so it always reflects the current bean
		// from ConfigUtil.
		return (ServiceManager) ConfigUtil.getInstance().getBean("serviceManager");
	}

}
