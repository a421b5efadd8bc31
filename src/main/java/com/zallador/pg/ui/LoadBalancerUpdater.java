/*
 * Applies load balancer URLs to the Axis2 HTTP and HTTPS inbound transports as their
 * redirectLocation parameter. init reads the two URL properties from the startup set. update does
 * the same with the Properties passed by an IPropertiesManagerWithMessages observable, such as the
 * values notified before a save. Both route through updateLBUrl, which normalises the URL and
 * reports Axis faults to the last observable seen.
 */
package com.zallador.pg.ui;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;

import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.axis2.AxisFault;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.commons.lang.StringUtils;

public class LoadBalancerUpdater implements Observer {

	public final static String LB_HTTP_URL_PROP = "pg.lb.http.url";
	public final static String LB_HTTPS_URL_PROP = "pg.lb.https.url";
	public final static String LB_PARAM = "redirectLocation";
	
	private final static String HTTP = "http";
	private final static String HTTPS = "https";
	
	/**
	 * update sets this and updateLBUrl reads it, so Axis faults reach the caller's message list.
	 * It is still null during init unless update ran first, so those faults are only logged.
	 */
	IPropertiesManagerWithMessages propMgr;

	PGLoggingResources res = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	
	/**
	 * Applies the LB Urls set in the properties file.
	 */
	public void init() {
		Properties props = PGPropertyPlaceholderConfigurer.getAllProperties();
		if (props != null) {
			String lbHttpVal = props.getProperty(LB_HTTP_URL_PROP);
			// A blank or missing value is skipped, which leaves the transport's current redirect
			// untouched.
			if (StringUtils.isNotEmpty(lbHttpVal)) {
				if (res.logger().isTraceEnabled()) {
					res.logger().trace("0050.0206", new Object[]{"http", lbHttpVal});
				}
				updateLBUrl(lbHttpVal, HTTP);
			}
			String lbHttpsVal = props.getProperty(LB_HTTPS_URL_PROP);
			if (StringUtils.isNotEmpty(lbHttpsVal)) {
				if (res.logger().isTraceEnabled()) {
					res.logger().trace("0050.0206", new Object[]{"https", lbHttpsVal});
				}
				updateLBUrl(lbHttpsVal, HTTPS);
			}
		}
	}
	
	private void shutdown() {
		propMgr = null;
	}
	
	public void update(Observable o, Object arg) {
		
		if (o!=null && (o instanceof IPropertiesManagerWithMessages)) {
			propMgr = (IPropertiesManagerWithMessages)o;
			if (arg!=null && (arg instanceof Properties)) {
				Properties properties = (Properties)arg;
				String lbHttpUrl = (String)properties.get(LB_HTTP_URL_PROP);
				String lbHttpsUrl = (String)properties.get(LB_HTTPS_URL_PROP);
				// An empty or absent URL is only logged at debug level; the existing redirect
				// parameter is not removed.
				if (StringUtils.isNotEmpty(lbHttpUrl)) {
					//set LB url
					updateLBUrl(lbHttpUrl, HTTP);
				} else {
					res.logger().debug("0050.0093");
				}
				
				if (StringUtils.isNotEmpty(lbHttpsUrl)) {
					//set LB url
					updateLBUrl(lbHttpsUrl, HTTPS);
				} else {
					res.logger().debug("0050.0094");
				}
				
			}
		}
	}
	
	/**
	 * Sets the LB url, without a trailing slash, as redirect location of the transport for the given protocol.
	 *
	 * @param lbUrl the load balancer url
	 * @param protocol the transport protocol
	 */
	protected void updateLBUrl (String lbUrl, String protocol) {
		PGConfiguration cfg = PolicyGateway.getPGConfiguration();
		AxisConfiguration axisCfg = cfg.getAxisConfiguration();
		// If there is no Axis configuration or no transport registered for the protocol, nothing
		// is applied and nothing is reported.
		if (axisCfg != null) {
			TransportInDescription trIn = axisCfg.getTransportIn(protocol);
			if (trIn != null) {
				try {
					lbUrl = lbUrl.trim();
					// Only one trailing separator is removed after trimming: " x/ " becomes "x",
					// while a value ending in "//" keeps one slash.
					if (lbUrl.endsWith("/") || lbUrl.endsWith("\\")) {
						int len = lbUrl.length();
						lbUrl = lbUrl.substring(0, len - 1);
					}
					trIn.addParameter(new Parameter(LB_PARAM, lbUrl));
				} catch (AxisFault axisFault) {
					String msg = axisFault.getLocalizedMessage();
					if (propMgr != null) {
						propMgr.addMessage(msg);
					}
					res.logger().error("0050.0083", msg);
				}
			}
		}
	}
}
