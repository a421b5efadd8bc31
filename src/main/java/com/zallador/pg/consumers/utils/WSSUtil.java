package com.zallador.pg.consumers.utils;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.neethi.Policy;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.handler.WSHandlerResult;
import org.apache.ws.security.util.WSSecurityUtil;

/**
 * Utility class used for WS-Security processing 
 * Specially it's used for ClientCert based message validation (2-way SSL validation )
 *
 */
public class WSSUtil
{
	/**
	 * This method returns the incoming X509Certificate in the SOAP request.
	 * The SOAP request is depicted by the input MessageContext
	 * @param msgCtx the input Synapse MessageContext depicting the SOAP request.
	 * @return the X509Certificate which is contained inside the (WS-Security) SOAP Header.
	 * Returns null, if the WS-Security header does not exist in the SOAP request
	 */
	public static X509Certificate getRequestCert(final MessageContext msgCtx)
	{
		// Stays null when there are no receive results or no result carries a certificate, so
		// callers must handle a null return.
		X509Certificate cert = null; // return value

		// Precondition: msgCtx must be an Axis2MessageContext; any other MessageContext fails here
		// with ClassCastException.
		org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) msgCtx).getAxis2MessageContext();

		// process results of the WSS based request receive interceptor
		Collection wsResults = (Collection) axis2MC.getProperty("RECV_RESULTS");

		// Absent or empty results mean WS-Security processing produced nothing for this request,
		// so null is returned without iterating.
		if ((wsResults == null) || wsResults.isEmpty())
			return cert;

		Iterator iterator = wsResults.iterator();
		Object wsResultObj;
		WSHandlerResult wsResult;
		List<WSSecurityEngineResult> engineResults;
		WSSecurityEngineResult result;

		// outer loop to handle client cert in WS-Security SOAP Header
		while (iterator.hasNext())
		{
			wsResultObj = iterator.next();
			// Every element of the RECV_RESULTS collection must be a WSHandlerResult, or a
			// ClassCastException is raised.
			wsResult = (WSHandlerResult) wsResultObj;
			engineResults = wsResult.getResults();
			// Action code 4096 is tried first; the else branch, using action code 2, runs only
			// when no 4096 result exists in this handler result.
			result = WSSecurityUtil.fetchActionResult(engineResults, 4096);
			if (result != null)
			{
				X509Certificate certs[] = (X509Certificate[]) result.get(WSSecurityEngineResult.TAG_X509_CERTIFICATES);
				// Only the first certificate of the array is returned. An absent or empty array
				// moves on to the next handler result without trying action 2 for this one.
				if ((certs != null) && (certs.length > 0))
				{
					cert = certs[0];
					break;
				}// end if (certs != null)
			}// end if (result != null)
			else
			{
				// then check DS cert
				result = WSSecurityUtil.fetchActionResult(engineResults, 2);
				if (result != null)
				{
					// The loop stops on any action 2 result, even one with no certificate, so null
					// can be returned without looking at later handler results.
					cert = (X509Certificate) result.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
					break;
				}// end if (result != null)
			}
		}// end outer while loop

		return cert;
	}

	/**
	 * This method returns the incoming X509Certificate in the SOAP request.
	 * The SOAP request is depicted by the input MessageContext
	 * @param msgCtx the input Synapse MessageContext depicting the SOAP request.
	 * @param certType Axis2 WSS certificate type (SC and/or DS)
	 * @return the X509Certificate which is contained inside the (WS-Security) SOAP Header.
	 * Returns null, if the WS-Security header does not exist in the SOAP request
	 */
	public static X509Certificate getRequestCert(final MessageContext msgCtx, int certType)
	{
		X509Certificate cert = null; // return value

		org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) msgCtx).getAxis2MessageContext();

		// process results of the WSS based request receive interceptor
		Collection wsResults = (Collection) axis2MC.getProperty("RECV_RESULTS");

		if ((wsResults == null) || wsResults.isEmpty())
			return cert;

		Iterator iterator = wsResults.iterator();
		Object wsResultObj;
		WSHandlerResult wsResult;
		List<WSSecurityEngineResult> engineResults;
		WSSecurityEngineResult result;

		// outer loop to handle client cert in WS-Security SOAP Header
		while (iterator.hasNext())
		{
			wsResultObj = iterator.next();
			wsResult = (WSHandlerResult) wsResultObj;
			engineResults = wsResult.getResults();
			// certType goes straight to fetchActionResult as the action code. Unlike the
			// one-argument overload, only the single-certificate tag is read.
			result = WSSecurityUtil.fetchActionResult(engineResults, certType);
			if (result != null)
			{
				cert = (X509Certificate) result.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
				// A matching result without a certificate does not stop the search; later handler
				// results are still tried.
				if (cert != null)
				{
					break;
				}// end if (cert != null)
			}// end if (result != null)
		}// end outer while loop

		return cert;
	}

	/**
	 * Returns the actual WSS processed user (Principal) from the HTTP request
	 * @param msgCtx the Message context of the HTTP request
	 * @return The Principal that was used as WSS User while processing the WSS based input http request. 
	 *  Will return null if WSS request was not enabled for the input HTTP request  
	 */
	public static Principal getRequestWSSUser(final MessageContext msgCtx)
	{
		Principal userPrincipal = null;
		org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) msgCtx).getAxis2MessageContext();
		// process results of the WSS based request receive interceptor
		Collection wsResults = (Collection) axis2MC.getProperty("RECV_RESULTS");
		if ((wsResults == null) || wsResults.isEmpty())
			return userPrincipal;

		Iterator iterator = wsResults.iterator();
		Object wsResultObj;
		WSHandlerResult wsResult;
		List<WSSecurityEngineResult> engineResults;
		WSSecurityEngineResult result;

		while (iterator.hasNext())
		{
			wsResultObj = iterator.next();
			wsResult = (WSHandlerResult) wsResultObj;
			engineResults = wsResult.getResults();
			// Only action code 1 is consulted. The first matching result ends the search even if
			// its principal is null.
			result = WSSecurityUtil.fetchActionResult(engineResults, 1);
			if (result != null)
			{
				userPrincipal = (Principal) result.get(WSSecurityEngineResult.TAG_PRINCIPAL);
				break;
			}// end if (result != null)
		}

		return userPrincipal;
	}

	/**
	 * Returns the actual Kerberos user (Principal) from the HTTP request
	 * @param msgCtx the Message context of the HTTP request
	 * @return The Principal that was used as WSS User while processing the WSS based input http request. 
	 *  Will return null if WSS request was not enabled for the input HTTP request  
	 */
	public static Principal getRequestKerberosUser(final MessageContext msgCtx)
	{
		Principal userPrincipal = null;
		org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) msgCtx).getAxis2MessageContext();

		// process results of the WSS based request receive interceptor
		Collection wsResults = (Collection) axis2MC.getProperty("RECV_RESULTS");

		if ((wsResults == null) || wsResults.isEmpty())
			return userPrincipal;

		Iterator iterator = wsResults.iterator();
		Object wsResultObj;
		WSHandlerResult wsResult;
		List<WSSecurityEngineResult> engineResults;
	
		while (iterator.hasNext())
		{
			wsResultObj = iterator.next();
			wsResult = (WSHandlerResult) wsResultObj;
			engineResults = wsResult.getResults();
			// Every engine result is inspected whatever its action; any result carrying a
			// principal qualifies.
			for (WSSecurityEngineResult result : engineResults) {
				if (result != null) {
					userPrincipal = (Principal) result.get(WSSecurityEngineResult.TAG_PRINCIPAL);
					if(userPrincipal != null){
						// This break leaves the inner for loop; the check after it then ends
						// the while loop too.
						break;
					}
				}
			}
			if (userPrincipal != null) {
				break;
			}
		}

		return userPrincipal;
	}

	/**
	 * Returns <code>true</code>, if the two input X509 certificates contain the same serial
	 * number (serialNumberOffered by the CA) as well as issuer (CA). Returns <code>false</code>
	 * otherwise
	 * @param cert1
	 * @param cert2
	 * @return <code>true</code>, if the two input X509 certificates contain the same serial
	 * number (serialNumberOffered by the CA) as well as issuer (CA). Returns <code>false</code>
	 * otherwise
	 */
	public static boolean compareCerts(X509Certificate cert1, X509Certificate cert2)
	{
		boolean result = false;
		// Both certificates must be non-null, or a NullPointerException is raised.
		BigInteger cert1SN = cert1.getSerialNumber();
		BigInteger cert2SN = cert2.getSerialNumber();
		String cert1Issuer = cert1.getIssuerX500Principal().getName();
		String cert2Issuer = cert2.getIssuerX500Principal().getName();

		// Serial numbers are compared by numeric value, and issuers as RFC 2253 name strings from
		// getName. Subject names play no part.
		result = (cert1SN.compareTo(cert2SN) == 0) && cert1Issuer.equals(cert2Issuer);

		return result;
	}
	
	/**
	 * Removes the processed WS security header from the outgoing request, unless
	 * the outbound security policy is enabled.
	 * 
	 * @param synCtx the Message context of the outgoing request
	 */
	public static void removeWSSSecHeader (MessageContext synCtx) {
		org.apache.axis2.context.MessageContext axis2Ctx = ConsumerUtil.getAxis2Context(synCtx);
		removeWSSSecHeader(axis2Ctx);
	}
	
	/**
	 * Removes the processed WS security header from the outgoing request, unless
	 * the outbound security policy is enabled.
	 * 
	 * @param axis2Ctx the Axis2 Message context of the outgoing request
	 */
	public static void removeWSSSecHeader (org.apache.axis2.context.MessageContext axis2Ctx) {
		WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();
		SOAPEnvelope soapEnvelope = axis2Ctx.getEnvelope();
		Object isWssSecRemovedByOutboundPolicyProp = axis2Ctx.getProperty("isOutboundSecurityPolicyEnabled");
		boolean isWssSecRemovedByOutboundPolicy = false;
		if (isWssSecRemovedByOutboundPolicyProp != null) {
			// When set, the property must be a Boolean; when absent, the header may be removed.
			isWssSecRemovedByOutboundPolicy =  (Boolean) isWssSecRemovedByOutboundPolicyProp;
		}
		if (soapEnvelope != null) {
			SOAPHeader soapHeader = soapEnvelope.getHeader();
			if (soapHeader != null) {
				ArrayList list = soapHeader
						.getHeaderBlocksWithNSURI("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
				if (list != null && list.size() > 0) {
					for (Object o : list) {
						SOAPHeaderBlock secHeader = (SOAPHeaderBlock) o;

						// All four conditions must hold: local name Security, already processed,
						// rampart engaged, and the outbound policy flag unset or false. Otherwise
						// the header stays in place.
						if (secHeader.getLocalName().equals(
								"Security")
								&& secHeader.isProcessed()
								&& axis2Ctx.isEngaged("rampart")
								&& !isWssSecRemovedByOutboundPolicy) {
							logger.trace("0030.9999",
									"Removing processed security header with QName: "
											+ secHeader.getQName()
											+ " from outgoing soap request!");
							// Save the incoming header for future use by soap out flow handler
							axis2Ctx
									.setProperty(
											"incomingSoapHeader",
											axis2Ctx.getEnvelope().getHeader()
													.cloneOMElement());
							// The clone saved above is taken before this detach, so the stored
							// copy still contains the Security block.
							secHeader.detach(); // remove security header from
												// the outgoing
							// request
							OMElement wsaActionEl = soapHeader.getFirstChildWithName(new QName(
											"http://www.w3.org/2005/08/addressing",
											"Action")); // set the WSA action on
											      // soap ctx
							if (wsaActionEl != null) {
								axis2Ctx.setWSAAction(wsaActionEl.getText());
							}
							// Must run after the Action text has been copied to the context,
							// because this also detaches the Action header.
							removeAddressingHeadersifAny(soapHeader);
						}
					}
				} else {
					// Logged only when no block in the WS-Security namespace exists. Blocks that
					// are present but not removed log nothing.
					logger.trace("0030.9999",
							"No security headers found in incoming soap request");
				}
			}
		}
	}
	
	/**
	 * Detaches every header block in the WS-Addressing namespace; a null lookup result means there
	 * is nothing to remove.
	 */
	private static void removeAddressingHeadersifAny (SOAPHeader soapHeader) {
		ArrayList headerBlocks = soapHeader
				.getHeaderBlocksWithNSURI("http://www.w3.org/2005/08/addressing");

		if (headerBlocks != null) {
			for (Object headerBlock : headerBlocks) {
				SOAPHeaderBlock block = (SOAPHeaderBlock) headerBlock;
				block.detach();
			}
		}

	}
	
	/**
	 * Returns an empty string when serialization or indentation fails, including for a null
	 * policy. The failure is logged only at trace level, so callers cannot tell an error from an
	 * empty result.
	 */
	public static String getPolicyAsString (Policy policy) {
		WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();
		String retValue = "";
		try {
			StringWriter sw = new StringWriter();
			XMLOutputFactory xmlof = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = xmlof.createXMLStreamWriter(sw);
			policy.serialize(writer);
			// Flushing before the writer's content is read ensures all buffered output reaches the
			// StringWriter.
			writer.flush();
			writer.close();
			 retValue = indentPolicyXML(sw);
		} catch (Exception exception) {
			logger.trace("0030.9998", exception.getMessage());
		} 
		return retValue;
	}
	
	/**
	 * Re-parses the serialized policy and rewrites it indented by four spaces, with no XML
	 * declaration. The indent-amount key is an Apache Xalan output property, and other
	 * transformers may ignore it.
	 */
	protected static String indentPolicyXML(StringWriter sw) throws TransformerFactoryConfigurationError,
			TransformerConfigurationException, TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		StringWriter formattedStringWriter = new StringWriter();
		transformer.transform(new StreamSource(new StringReader(sw.toString())), new StreamResult(formattedStringWriter));
		String policyStr = formattedStringWriter.toString();
		return policyStr;
	}
	
	/**
	 * Returns nothing. It stores the delegation credential of the first engine result with action
	 * 4096 on msgCtx under KerberosDelegatedCredentials. RECV_RESULTS must be present and every
	 * engine result must carry TAG_ACTION, or a NullPointerException is raised.
	 */
	public static void getKerberosDelegatedCred (MessageContext msgCtx){
		org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) msgCtx)
				.getAxis2MessageContext();
		List<WSHandlerResult> handlerResults = (List<WSHandlerResult>) axis2MC
				.getProperty("RECV_RESULTS");
		List<WSSecurityEngineResult> wssResults = new ArrayList<WSSecurityEngineResult>();
		for (WSHandlerResult result : handlerResults) {
			List<WSSecurityEngineResult> wsSecEngineResults = result.getResults();
			wssResults.addAll(wsSecEngineResults);
		}
		Object delegationCredential = null;
		for (WSSecurityEngineResult wsSecEngineResult : wssResults) {
			Integer actInt = (Integer) wsSecEngineResult.get(WSSecurityEngineResult.TAG_ACTION);
			if (actInt.intValue() == 4096) {
				delegationCredential = wsSecEngineResult.get("delegation-credential");
				// Set only when a match is found; otherwise any existing property is left
				// unchanged. The stored value itself may be null.
				msgCtx.setProperty("KerberosDelegatedCredentials", delegationCredential);
				break;
			}
		}
	}
}
