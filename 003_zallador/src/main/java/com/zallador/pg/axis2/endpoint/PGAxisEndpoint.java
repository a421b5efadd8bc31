/*
 * Wraps an existing Axis2 endpoint so that it can report a gateway-facing URL instead of its own.
 * The constructor copies the name, binding, URL, alias, transport and parent from the wrapped
 * endpoint. Property reads and writes are forwarded to that endpoint, so both objects see one
 * property set. calculateEndpointURL builds the public address: a JMS transport gets a URI from
 * the service id and display name. Other transports get the first configured SOAP gateway base for
 * http or https, followed by a path built from the display name, endpoint name, version and custom
 * URL.
 */
package com.zallador.pg.axis2.endpoint;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.EndpointUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;
import com.zallador.pg.utils.VersioningUtils;

import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisConfiguration;

public class PGAxisEndpoint extends AxisEndpoint {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGAxisEndpoint.class,
			ILoggerProvider.LoggingFacility.ROUTING);
	protected static final PGLogger logger = LOG_RES.logger();
	/**
	 * The wrapped endpoint receives every property call and supplies the transport, service and
	 * configuration used when computing the URL.
	 */
	AxisEndpoint axisEndpoint;
	String customURL;
	String displayName;
	String versionInfo;
	String axisServiceId;
	private static final LogUtils log = new LogUtils(PGAxisEndpoint.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/**
	 * Wraps the given endpoint and copies its description.
	 *
	 * @param axisEndpoint
	 * @param url
	 * @param displayName
	 * @param displayVersion
	 * @param axisServiceId
	 */
	public PGAxisEndpoint(AxisEndpoint axisEndpoint, String url, String displayName, String displayVersion,
			String axisServiceId) {
		this.axisEndpoint = axisEndpoint;
		customURL = url;
		this.displayName = displayName;
		versionInfo = displayVersion;
		this.axisServiceId = axisServiceId;
		this.setName(axisEndpoint.getName());
		this.setBinding(axisEndpoint.getBinding());
		this.setEndpointURL(axisEndpoint.getEndpointURL());
		this.setAlias(axisEndpoint.getAlias());
		this.setTransportInDescription(axisEndpoint.getTransportInDescription());
		this.setParent(axisEndpoint.getParent());

	}

	@Override
	public void setProperty(String name, Object value) {
		axisEndpoint.setProperty(name, value);

	}

	@Override
	public Object getProperty(String name) {
		return axisEndpoint.getProperty(name);

	}

	/**
	 *
	 * @param hostIP
	 * @return Unmodified host URL if transportIn is null. Returns URL manipulated
	 *         by mediators.
	 */
	public String calculateEndpointURL(String hostIP) {

		return getMediatorManipulatedEndpoint(hostIP);

	}

	/**
	 * We should distinguish the http & https endpoints
	 * 
	 * @param hostIP
	 * @return We should distinguish the http & https endpoints
	 */
	private String getMediatorManipulatedEndpoint(String hostIP) {
		// The given host comes back unchanged when there is no transport or service, and also when
		// no configuration is reachable; null is returned only when the SOAP endpoint lookup
		// yields nothing.
		if (axisEndpoint.getTransportInDescription() == null || axisEndpoint.getAxisService() == null)
			return hostIP;
		AxisService axisService = axisEndpoint.getAxisService();
		AxisConfiguration axisConfiguration = axisEndpoint.getAxisConfiguration();
		if (axisConfiguration != null) {
			// The stored transport name is resolved to its full description through the
			// configuration.
			TransportInDescription in = axisConfiguration.getTransportIn(axisEndpoint.getTransportInDescription());
			if ("jms".equals(in.getName())) {
				return Utils.getJMSEndpointURI(axisServiceId, displayName);

			} else {
				String endpoint = displayName;
				String endpointType = axisEndpoint.getBinding().getType();
				boolean containsNPEndpoint = axisService.getEndpoints().containsKey("nonUsedEndpoint");
				// An endpoint without the WSDL 2.0 HTTP binding gets its own name appended, so
				// display name "orders" and endpoint "SOAP12Endpoint" give
				// "orders.SOAP12Endpoint", unless the service has an endpoint keyed
				// "nonUsedEndpoint".
				if (!"http://www.w3.org/ns/wsdl/http".equals(endpointType) && !containsNPEndpoint) {
					endpoint += "." + axisEndpoint.getName();
				}

				endpoint = VersioningUtils.removeLeadingSlash(endpoint);
				String transport = "";
				String endpointName = axisEndpoint.getName();
				// The scheme comes from the endpoint name's suffix: names ending in http, POST or
				// GET map to http, and a name matching none leaves the transport empty for the
				// lookup.
				if (endpointName.endsWith("http") || endpointName.endsWith("POST") || endpointName.endsWith("GET")) {
					transport = "http";
				} else if (endpointName.endsWith("https")) {
					transport = "https";
				}

				try {
					String[] endPoints = CommonUtils.getEndPoints(ServiceType.SOAP, transport, log);
					if (endPoints != null && endPoints.length != 0) {
						// Only the first configured base address is used, even when several are
						// returned.
						return endPoints[0] + EndpointUtils.getApiEndpoint(endpoint, versionInfo, customURL);
					}
				} catch (Exception e) {
					// A lookup exception is only logged, so control falls through to the second
					// error log and a null result.
					logger.error("0104.9999", e.getMessage());
				}
				logger.error("0050.0688", new Object[] { displayName, in.getName() });
				return null;
			}
		}
		return hostIP;
	}
}
