// Stands in for the host server's com.wm.app.b2b.server.wss.JMSTransportListener: the server's JMS web service listener.
package com.wm.app.b2b.server.wss;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.transport.TransportListener;

/**
 * The Axis2 transport listener for web services over JMS. The stand-in receives no JMS messages; it gives the
 * services' JMS addresses.
 */
public class JMSTransportListener implements TransportListener {

	protected ConfigurationContext configurationContext;

	protected TransportInDescription transportIn;

	public void init(ConfigurationContext context, TransportInDescription transportIn) throws AxisFault {
		this.configurationContext = context;
		this.transportIn = transportIn;
	}

	public void start() throws AxisFault {
	}

	public void stop() throws AxisFault {
	}

	public EndpointReference getEPRForService(String serviceName, String ip) throws AxisFault {
		EndpointReference[] eprs = getEPRsForService(serviceName, ip);
		return eprs == null || eprs.length == 0 ? null : eprs[0];
	}

	/**
	 * Returns "jms:/" + the service name.
	 */
	public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault {
		return new EndpointReference[] { new EndpointReference("jms:/" + serviceName) };
	}

	/**
	 * Returns the service's JMS address through the named web service endpoint alias.
	 */
	public EndpointReference[] getEPRsBasedOnWsEndpoint(String serviceName, String endpointAlias) throws AxisFault {
		return new EndpointReference[] { new EndpointReference("jms:/" + serviceName + "?wsEndpoint="
				+ endpointAlias) };
	}

	public SessionContext getSessionContext(MessageContext context) {
		return null;
	}

	public void destroy() {
	}
}
