package com.zallador.pg.axis2.endpoint;

import com.zallador.wsstack.description.AxisEndpointTransport;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.TransportListener;
import org.apache.axis2.util.Utils;
import org.apache.commons.lang.StringUtils;

/**
 *
 * Wraps an Axis {@link AxisEndpoint} and calculates the URL of the deployed endpoint from the display name, an
 * optional custom URL and optional version info. Only the URL(s) matching the user selected ports
 * (controlled by the "pg.http.ports" & "pg.https.ports" properties) are matched.
 */
public class PGAxisEndpoint extends AxisEndpoint {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGAxisEndpoint.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	protected static final WmJournalLogger logger = LOG_RES.logger();

	AxisEndpoint axisEndpoint;
	String customURL, displayName, versionInfo;

	/**
	 * The instance created during deployment, just stores the contents of the original Axis2 AxisEndpoint object and
	 * provides capability to return the custom endpoint URLs.
	 * 
	 * @param axisEndpoint
	 * @param customURL
	 * @param serviceName
	 */
	public PGAxisEndpoint(AxisEndpoint axisEndpoint, String customURL, String serviceName, String versionInfo) {
		// The wrapped endpoint is kept because properties and the service and configuration
		// lookups below go to it, not to this copy.
		this.axisEndpoint = axisEndpoint;
		this.customURL = customURL;
		this.displayName = serviceName;
		this.versionInfo = versionInfo;

		// Copies the wrapped endpoint's state so code reading this object through the AxisEndpoint
		// getters sees the same values.
		setName(axisEndpoint.getName());
		setBinding(axisEndpoint.getBinding());
		setEndpointURL(axisEndpoint.getEndpointURL());
		setAlias(axisEndpoint.getAlias());
		setTransportInDescription(AxisEndpointTransport.getTransportInDescription(axisEndpoint));
		setParent(axisEndpoint.getParent());
	}

	/**
	 * Stores the property on the wrapped endpoint.
	 */
	@Override
	public void setProperty(String key, Object obj) {
		axisEndpoint.setProperty(key, obj);
	}

	/**
	 * Reads the property from the wrapped endpoint.
	 */
	@Override
	public Object getProperty(String key) {
		return axisEndpoint.getProperty(key);
	}

	public String calculateEndpointURL(String hostIP) {
		return getMediatorManipulatedEndpoint(hostIP);
	}

	/**
	 * The method that modifies the default calculate endpoint behavior if the user desires to create custom url(s)
	 * 
	 * @param hostIP
	 * @return
	 */
	private String getMediatorManipulatedEndpoint(String hostIP) {
		// Without a transport or a service no URL can be built, so the given host is returned
		// unchanged, even when it is null.
		if (AxisEndpointTransport.getTransportInDescription(axisEndpoint) == null || axisEndpoint.getAxisService() == null) {
			return hostIP;
		}

		AxisService axisService = axisEndpoint.getAxisService();
		AxisConfiguration axisConfiguration = axisEndpoint.getAxisConfiguration();
		if (axisConfiguration == null) {
			return hostIP;
		}
		try {
			TransportInDescription in = axisConfiguration.getTransportIn(AxisEndpointTransport.getTransportInDescription(axisEndpoint));
			TransportListener listener = in.getReceiver();
			String ip;
			if (hostIP != null) {
				ip = hostIP;
			} else {
				ip = Utils.getIpAddress(axisConfiguration);
			}

			String endpoint = displayName;
			String endpointType = axisEndpoint.getBinding().getType();
			boolean containsNPEndpoint = axisService.getEndpoints().containsKey("nonUsedEndpoint");

			// Non-HTTP bindings get the endpoint name appended unless the service has a
			// "nonUsedEndpoint" entry. For example, "Svc" with endpoint "SOAP11Endpoint" becomes
			// "Svc.SOAP11Endpoint".
			if (!"http://www.w3.org/ns/wsdl/http".equals(endpointType) && !containsNPEndpoint) {
				endpoint = endpoint + "." + axisEndpoint.getName();
			}

			// The custom prefix goes on first and the version suffix second. With custom URL
			// "custom" and version "v1" the result is "custom/Svc.SOAP11Endpoint/v1".
			if (customURL != null) {
				endpoint = customURL + "/" + endpoint;
			}

			if (versionInfo != null) {
				endpoint = endpoint + "/" + versionInfo;
			}

			endpoint = VersioningUtils.removeLeadingSlash(endpoint);

			// Get port properties from PGPropertyPlaceholderConfigurer
			Properties props = PGPropertyPlaceholderConfigurer.getAllProperties();
			List<String> sortedPorts = new ArrayList<>();

			// If HTTPSTransport port.
			if (in.getReceiver().getClass().getName().equals("com.wm.app.b2b.server.wss.HTTPSTransportListener")) {
				getMediatorSelectedPorts(props, sortedPorts, "pg.https.ports");
			} else {
				// If HTTPTransport port.
				getMediatorSelectedPorts(props, sortedPorts, "pg.http.ports");
			}
			EndpointReference[] eprsForService = listener.getEPRsForService(endpoint, ip);

			// The list keeps the configured order and is not sorted, so only the first configured
			// port is tried.
			if (sortedPorts != null && sortedPorts.size() > 0) {
				String smallestPort = sortedPorts.get(0);
				if (StringUtils.isNotEmpty(smallestPort)) {
					for (EndpointReference endpointReference : eprsForService) {
						String addresss = endpointReference.getAddress();
						int ordinalIndexOf = StringUtils.ordinalIndexOf(addresss, "/", 3);
						int indexOf = addresss.lastIndexOf(":");
						String s = addresss.substring(indexOf + 1, ordinalIndexOf);
						// s is the port part between the last ':' and the third '/'
						if (s.equals(smallestPort)) {
							return addresss;
						}
					}
				}
			}

			// When no address matched the selected port, the first reference is used only if it
			// starts with the transport name, such as "http". Otherwise null is returned after
			// logging.
			if (eprsForService != null && eprsForService.length > 0) {
				String address = eprsForService[0].getAddress();
				if (address != null && address.startsWith(in.getName())) {
					return address;
				} else {
					// no active listener matches the selected custom port
					logger.error("0050.0688", new Object[] { displayName, in.getName() });
					return null;
				}
			} else {
				return hostIP;
			}

		} catch (SocketException e) {
			logger.error("0050.0212", new Object[] { displayName, e.getMessage() }, e);
		} catch (AxisFault e1) {
			logger.error("0050.0212", new Object[] { displayName, e1.getMessage() }, e1);
		}
		// Socket and Axis faults are logged, and the given host is returned instead.
		return hostIP;
	}

	/**
	 * Method to fetch mediator selected ports for the given port type property
	 * 
	 * @param props
	 * @param sortedPorts
	 * @param portType
	 */
	private void getMediatorSelectedPorts(Properties props, List<String> sortedPorts, String portType) {

		// An absent or non-String value leaves the list empty. Entries are split on commas without
		// trimming, so "5555, 5556" keeps the leading space.
		Object o = props.get(portType);

		if (o != null && o instanceof String) {
			String ports = (String) o;
			if (StringUtils.isNotEmpty(ports)) {
				String[] split = ports.split(",");
				for (String string : split) {
					sortedPorts.add(string);
				}
			}
		}
	}

}
