package com.zallador.pg.config.endpoints.address;

import com.zallador.pg.config.endpoints.HttpMethod;
import com.zallador.pg.config.endpoints.IEndpointFactory;
import com.zallador.pg.config.endpoints.RoutingEPConfiguration;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.PGODataServiceFactory;
import com.zallador.pg.service.rest.PGRestServiceFactory;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.config.xml.endpoints.DefaultEndpointFactory;
import org.apache.synapse.config.xml.endpoints.DefinitionFactory;
import org.apache.synapse.config.xml.endpoints.EndpointDefinitionFactory;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.endpoints.EndpointDefinition;

/**
 * @see AddressEndpoint
 * 
 *      <pre>
 *      &lt;address uri="http://xyz" [format="pox|get|soap11|soap12"] [optimize="mtom|swa"] [encoding="string"]/&gt;
 *      </pre>
 */
public class AddressEndpointFactory extends DefaultEndpointFactory implements IEndpointFactory {

	/**
	 * Shared by this class and its logger, so the message keys used below resolve against the CORE
	 * facility.
	 */
	final static PGLoggingResources LOG_RES = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE);

	private static WmJournalLogger logger = LOG_RES.logger();

	public final static QName Q_EL_ADDR = new QName("http://ws.apache.org/ns/synapse", "address");

	// ================attributes=========================================
	private final static QName Q_ATTR_NAME = new QName("name");
	private final static QName Q_ATTR_HTTP_METHOD = new QName("method");
	private final static QName Q_ATTR_PASS_SECURITY_HEADERS = new QName("passSecurityHeaders");
	public final static QName Q_EL_CONNECT_TO = new QName("http://ws.apache.org/ns/synapse", "connect-timeout");
	public final static QName Q_EL_DURATION = new QName("http://ws.apache.org/ns/synapse", "duration");

	/**
	 * Matches when the address element is a child of the given element, not the element itself;
	 * null input gives false.
	 */
	@Override
	public boolean canHandle(OMElement elem) {
		return elem != null && elem.getFirstChildWithName(Q_EL_ADDR) != null;
	}

	/**
	 * Endpoints for REST or OData bindings come from the configured bean and all others are a new
	 * PGAddressEndpoint. The cast requires that bean to be a BaseEndpoint.
	 */
	@Override
	public Endpoint createEndpoint(OMElement epConfig, boolean isAnonymous, Properties props) {
		BaseEndpoint addressEndpoint;
		// check to see if this is a wsdl whose binding has been created as rest or OData service
		// if so create an appropriate endpoint factory for it.

		boolean isOdataService = PGODataServiceFactory.isODataService(epConfig);

		boolean isRestService = PGRestServiceFactory.isRestService(epConfig);

		if (isOdataService || isRestService) {
			addressEndpoint = (BaseEndpoint) ConfigUtil.getInstance().getBean("pgAxisFreeAddressEndpointFactoryBean");
		} else {
			addressEndpoint = new PGAddressEndpoint();
		}

		OMAttribute name = epConfig.getAttribute(Q_ATTR_NAME);
		if (name != null) {
			addressEndpoint.setName(name.getAttributeValue());
		}

		// Without an address child the endpoint is returned with only its name set.
		OMElement addressElement = epConfig.getFirstChildWithName(Q_EL_ADDR);
		if (addressElement != null) {
			EndpointDefinition definition = createEndpointDefinition(addressElement);
			addressEndpoint.setDefinition(definition);
			// create the endpoint alias list based on the address
			createAliasValueMap(definition.getAddress(), addressEndpoint);

			// With no method attribute, httpMethod stays null and the method already on the
			// message is left alone when sending.
			String method = addressElement.getAttributeValue(Q_ATTR_HTTP_METHOD);
			if (StringUtils.isNotEmpty(method)) {
				// normalize the string format
				method = method.trim().toUpperCase();
				HttpMethod httpMethod = HttpMethod.POST;
				try {
					httpMethod = HttpMethod.valueOf(method);
				} catch (IllegalArgumentException e) {
					// tough luck .. fallback to POST. Log a WARN about it.
					logger.warn("0010.0207", method);
				}
				addressEndpoint.setHttpMethod(httpMethod);
			}

			OMElement elConnTo = addressElement.getFirstChildWithName(Q_EL_CONNECT_TO);
			if (elConnTo != null) {
				OMElement elDuration = elConnTo.getFirstChildWithName(Q_EL_DURATION);

				if (elDuration != null) {
					String val = elDuration.getText();
					try {
						// Seconds in the configuration become milliseconds on the endpoint, so 5
						// becomes 5000.
						long duration = Long.parseLong(val.trim());
						// duration specified in "seconds". Internally we store in millis
						addressEndpoint.setConnectTimeoutDuration(duration * 1000);
						logger.debug("0010.0213", duration);
					} catch (NumberFormatException e) {
						LocalizedMessage msg = LOG_RES.newMessage("0010.0212", new Object[] { val });
						handleException(msg.getMessage(), e);
					}
				} else {

					// A connect-timeout element with no duration child falls back to the routing
					// configuration value, which is also read as seconds.
					String connectiontimeout = RoutingEPConfiguration.get_instance().getConnectionTimeOut();
					if (connectiontimeout != null) {
						long connectiontimeoutLong = Long.parseLong(connectiontimeout);
						addressEndpoint.setConnectTimeoutDuration(connectiontimeoutLong * 1000);
					}
					logger.debug("0010.0213", connectiontimeout);
				}
			}

			// SSL config processing
			OMElement elSslCfg = addressElement.getFirstChildWithName(SSLConfigFactory.Q_EL_SSL_CONFIG);
			// parse returns null when there is no ssl-config child, so the endpoint keeps its
			// current SSL setting.
			SSLConfig sslCfg = new SSLConfigFactory().parse(elSslCfg);
			if (sslCfg != null) {
				addressEndpoint.setSslConfig(sslCfg);
			}

			String passSecurityHeaders = addressElement.getAttributeValue(Q_ATTR_PASS_SECURITY_HEADERS);
			if (passSecurityHeaders != null) {
				// Only "true", in any case, enables passing; any other value disables it. An
				// absent attribute keeps the default of false.
				addressEndpoint.setPassSecurityHeaders(Boolean.parseBoolean(passSecurityHeaders));
			}
		}
		return addressEndpoint;
	}

	/*
	 * Parse the contents of an address and create a valued map for lookup at runtime
	 */
	private void createAliasValueMap(String address, BaseEndpoint addressEndpoint) {
		char[] charArray = address.toCharArray();
		int startIndex = address.indexOf("$");
		if (startIndex == -1) {// simple case-no alias present
			addressEndpoint.addToAliasValueList(address, address);
			return;
		}
		// aliases present
		if (startIndex != 0) {// make sure its copied into the list
			String firstEntry = address.substring(0, startIndex);
			addressEndpoint.addToAliasValueList(firstEntry, firstEntry);
			startIndex = firstEntry.length();
		}
		String notAnAlias = "";
		while (startIndex < address.length()) {
			if (charArray[startIndex] == '$') {
				if (!notAnAlias.isEmpty()) {
					// so we have to preserve the local..
					String newString = new String(notAnAlias);
					addressEndpoint.addToAliasValueList(newString, newString);
					notAnAlias = "";
				}
				startIndex = parseAlias(address, startIndex, addressEndpoint);
			} else {
				notAnAlias = notAnAlias + charArray[startIndex];
				startIndex++;
			}
		}
		if (!notAnAlias.isEmpty()) {
			// so we have to preserve the local..
			String newString = new String(notAnAlias);
			addressEndpoint.addToAliasValueList(newString, newString);
		}
	}

	/*
	 * Parse the substring passed in as the alias and copy it into the list
	 */
	private int parseAlias(String address, int startIndex, BaseEndpoint addressEndpoint) {
		int indexOf = address.indexOf("}", startIndex);
		if (indexOf == -1) {
			indexOf = address.length() - 1;
		}
		String entireString = address.substring(startIndex, indexOf + 1);
		addressEndpoint.addToAliasValueList(entireString, entireString);
		return indexOf + 1;
	}

	/***************************************************************************
	 * Returns an endpoint definition object with the properties set to the definition object by parsing the
	 * OMElement
	 * 
	 * @param elem
	 *            , OMElement taken from the xml definition
	 * @return EndpointDefinition with attributes set
	 */
	public EndpointDefinition createEndpointDefinition(OMElement elem) {
		OMAttribute address = elem.getAttribute(new QName("uri"));

		DefinitionFactory fac = getEndpointDefinitionFactory();
		EndpointDefinition endpointDefinition;
		if (fac == null) {
			// For now we will make use of the default definition factory if one has not been set
			fac = new EndpointDefinitionFactory();
			endpointDefinition = fac.createDefinition(elem);
		} else {
			endpointDefinition = fac.createDefinition(elem);
		}

		if (address != null) {
			endpointDefinition.setAddress(address.getAttributeValue().trim());
		}
		// Only positive values are scaled from seconds to milliseconds, so 20 becomes 20000. Zero
		// or negative values are kept unchanged.
		long origVal = endpointDefinition.getTimeoutDuration();
		if (origVal > 0) {
			// the duration is specified in seconds, so convert it to millis
			endpointDefinition.setTimeoutDuration(origVal * 1000);
		}
		// Runs after the timeout conversion, so that step does not scale anything set here a
		// second time.
		extractSpecificEndpointProperties(endpointDefinition, elem);
		return endpointDefinition;
	}
}
