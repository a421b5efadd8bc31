/*
 * Pushes a new value for one endpoint alias into the outgoing endpoints of the given services. It
 * can also apply connection, SSL, SOAP and security-header settings taken from an EndpointAlias.
 * For each service it takes the first send mediator found directly in the target in-line
 * in-sequence. A plain BaseEndpoint is updated itself, while a load-balance endpoint has each of
 * its children updated. name, value, the change flag and properties are shared state read by both
 * replace steps, so they must be set before update runs.
 */
package com.zallador.pg.update.endpoints;

import com.zallador.pg.aliases.EndpointAlias;
import com.zallador.pg.config.DefaultService;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.zallador.pg.config.endpoints.loadbalance.PGLoadBalanceEndpoint;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.update.IUpdater;

import java.util.Iterator;
import java.util.List;

import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.mediators.base.SequenceMediator;
import org.apache.synapse.mediators.builtin.SendMediator;

public class RoutingEndpointPropertiesUpdater implements IUpdater
{
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			RoutingEndpointPropertiesUpdater.class, PGLoggingResources.LoggingFacility.CORE);
	/**
	 * These three constants are the only recognised values of the alias settings, and each is
	 * compared ignoring case.
	 */
	public static final String PASS_SECURITY_HEADER = "Pass all security headers";
	public static final String SWA = "SWA";
	public static final String MTOM = "MTOM";

	/**
	 * Alias name without the "${}" wrapper; replaceEndPoint adds the wrapper when it looks the
	 * alias up.
	 */
	public String			name;
	/**
	 * Value written for that alias; it is also logged at debug level for each endpoint being
	 * updated.
	 */
	public String			value;
	/**
	 * When false, only the alias value is replaced and properties is ignored.
	 */
	private boolean shldChangeEndpointProperties;
	private EndpointAlias properties;

	@Override
	public void update(List<DefaultService> serviceObjects)
	{
		Iterator<DefaultService> iterator = serviceObjects.iterator();
		while (iterator.hasNext())
		{
			DefaultService current = iterator.next();

			SequenceMediator targetInLineInSequence = current.getTargetInLineInSequence();

			SendMediator sendMediator = MediatorsUtil.getSendMediator(targetInLineInSequence);

			if (sendMediator != null)
			{
				Endpoint endpoint = sendMediator.getEndpoint();
				if (endpoint instanceof BaseEndpoint)
				{
					LOG_RES.logger().debug("0010.0791", new Object[] { value });

					BaseEndpoint baseEndpoint = (BaseEndpoint) sendMediator.getEndpoint();

					replaceEndPoint(baseEndpoint);
					// Property changes run after the address update, and only when the flag is
					// set.
					if (shldChangeEndpointProperties)
						replaceEPProps(baseEndpoint);

				}
				else if (endpoint instanceof PGLoadBalanceEndpoint)
				{
					LOG_RES.logger().debug("0010.0792", new Object[] { value });

					PGLoadBalanceEndpoint lbEp = (PGLoadBalanceEndpoint) endpoint;
					List<Endpoint> children = lbEp.getChildren();

					for (Endpoint pgEP : children)
					{
						// Every load-balance child is expected to be a BaseEndpoint; any other
						// child type makes this cast throw.
						BaseEndpoint childEP = (BaseEndpoint) pgEP;
						replaceEndPoint(childEP);
						if (shldChangeEndpointProperties)
							replaceEPProps(childEP);
					}
				}

			}
		}

	}

	/**
	 * Only endpoints whose alias map already holds the "${name}" key are changed. For example,
	 * name "host" looks up "${host}", so endpoints that do not use that alias keep their address.
	 */
	protected void replaceEndPoint(BaseEndpoint addressEp)
	{
		String aliasTemplate = "${" + name + "}";

		if (addressEp.getAliasValuesMap().containsKey(aliasTemplate))
		{
			addressEp.addToAliasValueList(aliasTemplate, value);

			LOG_RES.logger().trace("0010.0789", new Object[] { addressEp.getEndpoint() });

			// The endpoint's address is read again after the new value is added, so the definition
			// takes the address built with that value.
			addressEp.getDefinition().setAddress(addressEp.getEndpoint());
		}
	}

	/**
	 * Does nothing when properties is null, even if the change flag is set. Each setting is
	 * applied only when it is non-null, so absent settings leave the endpoint's current values in
	 * place.
	 */
	protected void replaceEPProps(BaseEndpoint addressEp) {

		if (properties != null) {
			LOG_RES.logger().debug("0010.0790", new Object[] { addressEp.getName() });

			Integer connectionTimeout = properties.getConnectionTimeout();
			if (connectionTimeout != null) {

				LOG_RES.logger().trace("0010.0795", new Object[] { "Connection timeout", connectionTimeout });

				// Configured values are multiplied by 1000, so 30 becomes 30000; the read timeout
				// below is scaled the same way.
				addressEp.setConnectTimeoutDuration(connectionTimeout * 1000);
			}

			Integer readTimeout = properties.getReadTimeout();

			if (readTimeout != null) {
				LOG_RES.logger().trace("0010.0795", new Object[] { "Read timeout", readTimeout });
				addressEp.getDefinition().setTimeoutDuration(readTimeout * 1000);
			}

			String keyAlias = properties.getKeyAlias();
			String keystoreAlias = properties.getKeystoreAlias();

			// Either alias alone is enough, and the missing one is passed to SSLConfig as null.
			if (keyAlias != null || keystoreAlias != null) {

				LOG_RES.logger().trace("0010.0795", new Object[] { "Keystore alias", keystoreAlias });
				LOG_RES.logger().trace("0010.0795", new Object[] { "Keyalias", keyAlias });
				SSLConfig sslConfig = new SSLConfig(keystoreAlias, keyAlias);

				addressEp.setSslConfig(sslConfig);
			}

			String soapOptimzation = properties.getSoapOptimzation();

			if (soapOptimzation != null) {
				// SWA is checked first, so a value enables at most one of the two. Unrecognised
				// values change nothing, and neither flag is ever set back to false here.
				if (SWA.equalsIgnoreCase(soapOptimzation))

				{
					addressEp.getDefinition().setUseSwa(true);
				} else if (MTOM.equalsIgnoreCase(soapOptimzation)) {
					addressEp.getDefinition().setUseMTOM(true);
				}
			}
			String wssHeaders = properties.getWssHeaders();

			if (wssHeaders != null) {
				// Any other text leaves pass-through as it was; nothing here switches it off.
				if (PASS_SECURITY_HEADER.equalsIgnoreCase(wssHeaders)) {
					addressEp.setPassSecurityHeaders(true);
				}
			}

		} // if props != null

	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String valueToChange)
	{
		this.value = valueToChange;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String valueToBeChanged)
	{
		this.name = valueToBeChanged;
	}

	public void setShldChangeEndpointProperties(boolean shldChangeEndpointProperties) {
		this.shldChangeEndpointProperties = shldChangeEndpointProperties;
	}

	public boolean isShldChangeEndpointProperties() {
		return shldChangeEndpointProperties;
	}

	public void setProperties(EndpointAlias properties) {
		this.properties = properties;
	}

	public EndpointAlias getProperties() {
		return properties;
	}

}
