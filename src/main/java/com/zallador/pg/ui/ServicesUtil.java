/*
 * Turns service objects into strings for the UI: VSD and WSDL XML, operation names, and a WSDL URL
 * built from the current HTTP request. PGService instances are read through their Axis2
 * AxisService and OM elements. Other services fall back to the generic VSD element or to empty
 * results. Serialization errors are logged and yield an empty string instead of an exception.
 */
package com.zallador.pg.ui;

import com.zallador.pg.config.PGService;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.PGRestService;
import com.zallador.pg.service.Service;
import com.zallador.pg.util.IFilter2;
import com.zallador.pg.util.XMLUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.net.HttpHeader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.axis2.description.AxisBinding;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * utility for processing services data
 */
public class ServicesUtil {

	static PGLoggingResources LOG_RES = new PGLoggingResources(ServicesRetriever.class, PGLoggingResources.LoggingFacility.CORE);
	static WmJournalLogger logger = LOG_RES.logger();

	/**
	 * Prefers the request's Host header, which already carries host and port. Without that header
	 * it joins local host and port with a colon, e.g. localhost:5555. It returns null only when
	 * state is null.
	 */
	private static String getHostPortFromHeader(HTTPState state) {
		String hostName = null;
		if (state != null) {
			HttpHeader hdr = state.getReqHdr();
			if (hdr != null)
				hostName = hdr.getFieldValue("Host");
			if (hostName == null)
				hostName = state.getLocalHost() + ":" + state.getPort();
		}
		logger.debug("0010.0196", hostName);
		return hostName;
	}

	/**
	 * @param axisSvc
	 * @return URL of the service's WSDL for SOAP virtual services, otherwise
	 *         null
	 */
	public static String getServiceWsdlUrl(AxisService axisSvc) {
		String wsdlUrl = null;
		if (isSoapVirtualService(axisSvc)) {
			// The cast assumes the current invocation came in over HTTP, because the protocol info
			// must be an HTTPState.
			HTTPState httpState = (HTTPState) InvokeState.getCurrentState().getProtocolInfoIf();
			StringBuilder url = new StringBuilder();
			String protocol = httpState.isSSL() ? "https" : "http";
			url.append(protocol).append("://");
			url.append(getHostPortFromHeader(httpState));
			url.append("/ws/");

			String invokeURL = (String) axisSvc.getParameterValue("pg.vs.url");
			if (invokeURL != null) {
				url.append(invokeURL).append("/");
			}

			String displayName = (String) axisSvc.getParameterValue("pg.vs.displayName");
			url.append(displayName).append("/");

			String displayVersion = (String) axisSvc.getParameterValue("pg.vs.displayVersion");
			if (displayVersion != null) {
				url.append(displayVersion);
			}
			wsdlUrl = url.toString();
		}
		return wsdlUrl;
	}

	/**
	 * @param svc
	 * @return XML representation of service's VSD
	 */
	public static String getVSD(Service svc) {
		// Only PGService VSDs go through masking; other services return their VSD element's
		// toString unchanged.
		return svc instanceof PGService ? getVSD((PGService) svc) : svc.getVSDElement().toString();
	}

	private static String getVSD(PGService svc) {
		String vsdXml = "";
		OMElement vsdEl = svc.getVSDElement();

		try {
			// Three XPath queries in the rampart policy namespace select the keystore password
			// property, the truststore password property and the Kerberos principal password.
			AXIOMXPath xpath = new AXIOMXPath("//ramp:property[@name='org.apache.ws.security.crypto.merlin.keystore.password']");
			xpath.addNamespace("ramp", "http://ws.apache.org/rampart/policy");
			
			AXIOMXPath tsPath = new AXIOMXPath("//ramp:property[@name='org.apache.ws.security.crypto.merlin.truststore.password']");
			tsPath.addNamespace("ramp", "http://ws.apache.org/rampart/policy");
			
			AXIOMXPath kerberosPrincipalPasswordPath = new AXIOMXPath("//ramp:principalPassword");
			kerberosPrincipalPasswordPath.addNamespace("ramp", "http://ws.apache.org/rampart/policy");

			// Each pass filters the output of the previous one, so the three maskings add up.
			// Every matched text is replaced by eight asterisks, whatever its length.
			OMElement maskedVsdEl = XMLUtils.filterStrings(vsdEl, xpath, new IFilter2() {
				public String doFilter(String txtToFilter) {
					return "********";
				}
			});
			
			OMElement maskedWithTS = XMLUtils.filterStrings(maskedVsdEl, tsPath, new IFilter2() {
				public String doFilter(String txtToFilter) {
					return "********";
				}
			});
			
			OMElement maskedWithKeberosPassword = XMLUtils.filterStrings(maskedWithTS, kerberosPrincipalPasswordPath, new IFilter2() {
				public String doFilter(String txtToFilter) {
					return "********";
				}
			});
			// The masked element is serialized to bytes and decoded as UTF-8. On any exception the
			// service name with version is logged, and the empty string set at the start is
			// returned.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			maskedWithKeberosPassword.serialize(baos);
			vsdXml = baos.toString(StandardCharsets.UTF_8.name());
		} catch (Exception e) {
			logger.error("0010.0173", new Object[] { VersioningUtils.getServiceNameWithVersion(svc.getAxisService()), e.getMessage() },
					e);
		}

		return vsdXml;
	}

	/**
	 * @param xml
	 * @return the given text with XML special characters escaped
	 */
	public static String entitify(String xml) {
		return StringEscapeUtils.escapeXml(xml);
	}

	/**
	 * @param svc
	 * @return String representation of services WSDL (might be an empty string
	 *         in case of an error)
	 */
	public static String getWSDL(Service svc) {
		// Non-PG services have no WSDL here and get an empty string, which
		// ServicesRetriever.getWSDL passes on without escaping.
		return svc instanceof PGService ? getWSDL((PGService) svc) : "";
	}

	private static String getWSDL(PGService svc) {
		String wsdl = "";
		OMElement wsdlEl = svc.getWSDL();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			wsdlEl.serialize(baos);
			// Decoded as UTF-8 to match the encoding used by the serializer; on error the empty string is kept.
			wsdl = new String(baos.toByteArray(), StandardCharsets.UTF_8);
		} catch (XMLStreamException e) {
			String serviceNameWithVersion = VersioningUtils.getServiceNameWithVersion(svc);
			logger.error("0010.0173", new Object[] { serviceNameWithVersion, e.getMessage() }, e);
		}
		return wsdl;
	}

	/**
	 * @param svc
	 * @return service's operations
	 */
	public static String[] getOperations(Service svc) {
		// A service that is both a PGService and a PGRestService ends up with the REST operation
		// list, because that check runs second. Any other type yields an empty array.
		String[] ops  = new String[0];
		if (svc instanceof PGService) {
			ops = getOperations((PGService) svc);
		}
		if(svc instanceof PGRestService) {
			ops = ((PGRestService) svc).getOperations().toArray(new String[0]);
		}
		return ops;
	}

	private static String[] getOperations(PGService pgService) {
		AxisService axisSvc = pgService.getAxisService();
		if (axisSvc != null) {
			// Collects the local part of each operation's QName, e.g. an operation named
			// {urn:x}getQuote contributes getQuote.
			Iterator opIt = axisSvc.getOperations();
			List<String> opsList = new ArrayList<>();
			while (opIt.hasNext()) {
				AxisOperation operation = (AxisOperation) opIt.next();
				opsList.add(operation.getName().getLocalPart());
			}
			return opsList.toArray(new String[opsList.size()]);
		}
		// A PGService without an AxisService simply has no operations.
		return new String[0];
	}

	private static boolean isSoapVirtualService(AxisService axisSvc) {
		boolean isSoapVS = false;
		// Only the endpoint named as the service's own endpoint is inspected. A missing endpoint
		// or binding leaves the result false.
		AxisEndpoint axisEndpoint = axisSvc.getEndpoint(axisSvc.getEndpointName());
		if (axisEndpoint != null) {
			AxisBinding binding = axisEndpoint.getBinding();
			if (binding != null) {
				String type = binding.getType();
				// binding types of SOAP over HTTP endpoints
				if (type.equals("http://schemas.xmlsoap.org/soap/http")
						|| type.equals("http://www.w3.org/2003/05/http")) {
					isSoapVS = true;
				}
			}
		}
		return isSoapVS;
	}
}
