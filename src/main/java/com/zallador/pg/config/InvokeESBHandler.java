/*
 * Checks a virtual service definition at deployment time for synapse invokeESB elements.
 * handleCreate finds them by XPath in the synapse namespace. checkServiceValidity then confirms
 * through isServiceExist and isESBServiceExist that each referenced service exists on the server,
 * using the nodeExists namespace service. Finally the deployment is rejected if any such element
 * is present but the gateway is unlicensed. Failures of the XPath, the existence check or the
 * license test are raised as a DeploymentException.
 */
package com.zallador.pg.config;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.util.Values;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.jaxen.JaxenException;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA})
public class InvokeESBHandler implements ICreationHandler {

	//Below xpath is used to check the invokeESB is used in the synapse configurations
		// or not?
	String xpathStr = "//syn:invokeESB";
	String nsPrefix = "syn";
	String nsUri = "http://ws.apache.org/ns/synapse";
	boolean failure = false;
	WmJournalLogger logger = new PGLoggingResources(InvokeESBHandler.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();

	/* (non-Javadoc)
	 * @see com.zallador.pg.config.ICreationHandler#handleCreate(org.apache.axiom.om.OMElement, com.zallador.pg.service.Service)
	 */
	public void handleCreate(OMElement vsdDefinition, Service service) throws DeploymentException {
		boolean isElementPresent = false;
		String serviceNameWithVersion = VersioningUtils.getServiceNameWithVersion(service);
		try {
			AXIOMXPath xpath = new AXIOMXPath(xpathStr);
			xpath.addNamespace(nsPrefix, nsUri);
			// The result only counts as matches when it is a List; any other result leaves
			// isElementPresent false.
			Object o = xpath.evaluate(vsdDefinition);
			if (o instanceof List) {
				// Validity is checked before the license test, so a missing service is reported
				// even on an unlicensed gateway; the DeploymentException thrown there is not
				// caught below and propagates unchanged.
				checkServiceValidity((List) o, serviceNameWithVersion);
				isElementPresent = ((List) o).size() > 0;
			}
			if (isElementPresent && !PolicyGateway.isLicensed()) {
				logger.trace("0010.0072", new Object[] { serviceNameWithVersion });
				throw new DeploymentException(this.getClass(), "0010.0072", new Object[] { serviceNameWithVersion });
			}
		} catch (JaxenException e) {
			// Only XPath compile or evaluation errors reach here; they are logged and rethrown as
			// a DeploymentException with code 0010.0073.
			logger.error("0010.0073", new Object[] {}, e);
			throw new DeploymentException(this.getClass(), "0010.0073", new Object[] { new Object[] { serviceNameWithVersion }, e } );
		}
	}

	/**
	 * Verifies that the services referenced by the given invokeESB elements exist
	 * and returns the collected status text.
	 */
	private String checkServiceValidity(List svcList, String serviceName) throws DeploymentException {
		StringBuffer responseStatus = new StringBuffer();
		boolean throwExc = false;
		try {
			// The loop keeps going after a missing service so the status text lists every checked
			// service, e.g. two elements give two lines of the form name:status.
			for (Object svc : svcList) {
				if (!isServiceExist(svc, responseStatus)) {
					throwExc = true;
				}
			}
		} catch (Exception exc) {
			// An unexpected exception stops the loop; its text is added to the status and the
			// deployment fails as it would for a missing service.
			responseStatus.append("Exception while checking for service validity:" + exc.toString());
			logger.warnString("Exception while checking for service validity:" + exc.toString());
			throwExc = true;
		}
		if (throwExc) {
			logger.error("0010.0084", new Object[] { serviceName, responseStatus.toString() });
			throw new DeploymentException(this.getClass(), "0010.0084", new Object[] { serviceName, responseStatus.toString() });
		}

		return responseStatus.toString();
	}

	private boolean isServiceExist(Object svc, StringBuffer responseStatus) throws Exception {
		String isAlias = ((OMElement)svc).getAttributeValue(new QName("isAlias"));
		// Elements whose isAlias attribute is true, compared case-insensitively, skip the
		// existence check and count as present.
		if ("true".equalsIgnoreCase(isAlias)) {
			return true;
		}
		String service = ((OMElement) svc).getAttributeValue(new QName("service"));
		return isESBServiceExist(service, responseStatus);
	}

	public static boolean isESBServiceExist(String service, StringBuffer responseStatus) throws Exception {
		Values data = new Values();
		data.put("service", service);
		// Asks the server whether a namespace node with this name exists; the answer comes back in
		// the status entry of the output.
		Values output = com.wm.app.b2b.server.Service.doInvoke("wm.server.ns", "nodeExists", data);
		if (responseStatus != null) {
			responseStatus.append(service).append(":").append(output.get("status")).append('\n');
		}

		// Only a status text of false, in any case, counts as missing; any other value is taken as
		// existing.
		if (output.get("status").toString().equalsIgnoreCase("false")) {
			return false;
		}
		return true;
	}

}
