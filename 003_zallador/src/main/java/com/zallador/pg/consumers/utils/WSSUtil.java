package com.zallador.pg.consumers.utils;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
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
import org.apache.commons.lang.StringUtils;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.apache.ws.security.handler.WSHandlerResult;
import org.apache.ws.security.util.WSSecurityUtil;

/** 
 * The WSSUtil class helps the service configuration with WS-Security configuration 
 */
public final class WSSUtil {
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ILoggerProvider.LoggingFacility.ROUTING);
	private static final PGLogger logger = LOG_RES.logger();

	private WSSUtil() {
	}

	/**
	 * This method returns the first available certificate in the request
	 * for WS-Security enabled scenarios.
	 * 
	 * @param msgCtx the synapse message context
	 * @return an X509 Certificate if present in the request
	 */
	public static X509Certificate getRequestCert(MessageContext msgCtx) {
		X509Certificate cert = null;
		// The context must be an Axis2MessageContext, otherwise the cast throws.
		org.apache.axis2.context.MessageContext axis2MC =((Axis2MessageContext) msgCtx).getAxis2MessageContext();
		Collection wsResults = (Collection) axis2MC
				.getProperty(WSHandlerConstants.RECV_RESULTS);
		
		if (wsResults != null && !wsResults.isEmpty()) {
			Object wsResultObject;
			WSHandlerResult wsResult;
			for (Iterator itr = wsResults.iterator(); itr.hasNext();) {
				wsResultObject = itr.next();
				wsResult = (WSHandlerResult) wsResultObject;
				List<WSSecurityEngineResult> engineResults = wsResult.getResults();
				// Action 4096 is tried first and its certificate array is read. If such a result
				// exists but holds no certificates, the SIGN fallback is not tried for that
				// handler result and the search moves on.
				WSSecurityEngineResult result = WSSecurityUtil.fetchActionResult(engineResults, 4096);
				if(result != null){
					X509Certificate[] certs = (X509Certificate[]) result.get(WSSecurityEngineResult.TAG_X509_CERTIFICATES);
					if(certs != null && certs.length > 0){
						cert = certs[0];
						break;
					}
				}
				else
				{
					// A SIGN result ends the search even when it carries no certificate, so null
					// can still be returned here.
					result = WSSecurityUtil.fetchActionResult(engineResults, WSConstants.SIGN);
					if (result != null) {
						cert = (X509Certificate) result.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
						break;
					}
				}
			}
		}
		return cert;
	}
	
	/**
	 * This method returns the certificate in the request for the specified action,
	 * for WS-Security enabled scenarios.
	 * 
	 * @param msgCtx the synapse message context
	 * @param actionConst is the action constant defined in WSConstants
	 * @return an X509 Certificate if present in the request
	 */
	public static X509Certificate getRequestCert(MessageContext msgCtx,int actionConst) {
		X509Certificate cert = null;
		org.apache.axis2.context.MessageContext axis2MC =((Axis2MessageContext) msgCtx)
				.getAxis2MessageContext();
		Collection wsResults = (Collection) axis2MC
				.getProperty(WSHandlerConstants.RECV_RESULTS);
		
		if (wsResults != null && !wsResults.isEmpty()) {
			Object wsResultObject;
			WSHandlerResult wsResult;
			for (Iterator itr = wsResults.iterator(); itr.hasNext();) {
				wsResultObject = itr.next();
				wsResult = (WSHandlerResult) wsResultObject;
				List<WSSecurityEngineResult> engineResults = wsResult.getResults();
				WSSecurityEngineResult result = WSSecurityUtil.fetchActionResult(engineResults, actionConst);
				if(result != null){
					cert = (X509Certificate) result.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
					// Continues to later handler results when a matching action carries no
					// certificate.
					if(cert != null)
						break;
				}
			}
		}
		return cert;
	}
	
	/**
	 * This method returns the Username of the user from the WS-Security request
	 * 
	 * @param msgCtx the synapse MessageContext
	 * @return the username of the user from WS-Security request
	 */
	public static Principal getRequestWSSUser(MessageContext msgCtx) {
		Principal userPrincipal = null;
		org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) msgCtx)
				.getAxis2MessageContext();
		Collection wsResults = (Collection) axis2MC
				.getProperty(WSHandlerConstants.RECV_RESULTS);

		if (wsResults != null && !wsResults.isEmpty()) {
			Object wsResultObject;
			WSHandlerResult wsResult;
			for (Iterator itr = wsResults.iterator(); itr.hasNext();) {
				wsResultObject = itr.next();
				wsResult = (WSHandlerResult) wsResultObject;
					List<WSSecurityEngineResult> engineResults = wsResult.getResults();
					WSSecurityEngineResult result = WSSecurityUtil.fetchActionResult(
							engineResults, WSConstants.UT);
					// The first UsernameToken result ends the search, even if its principal is
					// null.
					if(result != null){
						userPrincipal = (Principal) result.get(WSSecurityEngineResult.TAG_PRINCIPAL);
						break;
					}

			}
		}
		return userPrincipal;
	}
	
	/**
	 * This method retrieves the userPrincipal from the service request if Kerberos authentication is used.
	 * @param msgCtx
	 * @return returns the userPrincipal
	 */
	public static Principal getRequestKerberosUser(MessageContext msgCtx) {
		Principal userPrincipal = null;
		org.apache.axis2.context.MessageContext axis2MC =((Axis2MessageContext) msgCtx).getAxis2MessageContext();
		Collection wsResults = (Collection) axis2MC
				.getProperty(WSHandlerConstants.RECV_RESULTS);
		
		if (wsResults != null && !wsResults.isEmpty()) {
			Object wsResultObject;
			WSHandlerResult wsResult;
			for (Iterator itr = wsResults.iterator(); itr.hasNext();) {
				wsResultObject = itr.next();
				wsResult = (WSHandlerResult) wsResultObject;
				List<WSSecurityEngineResult> engineResults = wsResult.getResults();
				
				// Any engine result that carries a principal is accepted, whatever its action. The
				// break leaves this inner loop; the check after it then ends the outer loop too.
				for (WSSecurityEngineResult result : engineResults)
				{
					if(result != null){
					Principal resultPrincipal = (Principal)result.get(WSSecurityEngineResult.TAG_PRINCIPAL);
						if(resultPrincipal != null){
							userPrincipal = resultPrincipal;
							break;
						}
					}
				}
				if (userPrincipal != null) {
					break;
				}
			}
		}
		return userPrincipal;
	}
	
	/**
	 * This method compares the certificates based on Issuer name and serial number.
	 * 
	 * @param cert1
	 * @param cert2
	 * @return true if both certificates are same
	 */
	public static boolean compareCerts(X509Certificate cert1,X509Certificate cert2){
		boolean certsMatch = false;
		BigInteger cert1SN = cert1.getSerialNumber();
		BigInteger cert2SN = cert2.getSerialNumber();
		String cert1Issuer = cert1.getIssuerX500Principal().getName();
		String cert2Issuer = cert2.getIssuerX500Principal().getName();
		
		// Serial numbers are compared by value. Issuer names must match exactly as getName()
		// renders them. A null certificate throws.
		if((cert1SN.compareTo(cert2SN) == 0) && cert1Issuer.equals(cert2Issuer)){
			certsMatch = true;
		}
		return certsMatch;
	}
	
	/**
	* Removes wssec header if present. This removes only Security header.
	* Outbound Policy might have header elements like timestamp, usernametoken etc.
	* Those shall remain here, so that the outbound flow removes only the processed wssec header.
	* @param synCtx SynapseContext
	*/
	public static void removeWSSSecHeader(MessageContext synCtx) {
		org.apache.axis2.context.MessageContext axis2Ctx = MessageContextUtils.getAxis2Context(synCtx);
		removeWSSSecHeader(axis2Ctx);
	}
	
	/**
	 * The incoming soap header must be removed and passed to outflow in order to send 
	 * soap fault in ws-security enabled scenarios
	 * @param axis2Ctx
	 */
	public static void removeWSSSecHeader(org.apache.axis2.context.MessageContext axis2Ctx) {
		// Separate logger so these traces go to payload processing rather than routing.
		PGLogger logger = new PGLoggingResources(ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING).logger();
		SOAPEnvelope soapEnvelope = axis2Ctx.getEnvelope();
		boolean isWssSecRemovedByOutboundPolicy = false;

		if (soapEnvelope != null) {
			SOAPHeader soapHeader = soapEnvelope.getHeader();
			if (soapHeader != null) {
				ArrayList list = soapHeader
						.getHeaderBlocksWithNSURI("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
				// Runs once for each processed Security block found.
				if (!CollectionUtils.isEmpty(list)) {
					for (Object headerObject : list) {
						SOAPHeaderBlock secHeader = (SOAPHeaderBlock) headerObject;
						// Only a Security block that was already processed while Rampart is
						// engaged is removed. Other WS-Security headers, such as a timestamp or
						// username token from an outbound policy, stay.
						if ("Security".equals(secHeader.getLocalName())
								&& secHeader.isProcessed() && axis2Ctx.isEngaged("rampart") && !isWssSecRemovedByOutboundPolicy) {
							logger.trace("0030.9999", "Removing processed security header with QName: "
									+ (secHeader).getQName()
									+ " from outgoing soap request!");
							// Cloned before the detach, so the stored header still holds the
							// Security block for a later fault response. With several processed
							// Security blocks, each pass overwrites this property.
							axis2Ctx.setProperty("incomingSoapHeader", axis2Ctx.getEnvelope().getHeader().cloneOMElement());
							secHeader.detach();
							// Read the addressing Action before the addressing headers are
							// detached below, so the context keeps the action once those headers
							// are gone.
							OMElement wsaActionEl = soapHeader.getFirstChildWithName(new QName("http://www.w3.org/2005/08/addressing", "Action"));
							if (wsaActionEl != null) 
								axis2Ctx.setWSAAction(wsaActionEl.getText());
							removeAddressingHeadersifAny(soapHeader);
						}
					}
				} else {
					logger.trace("0030.9999", "No security headers found in incoming soap request");
				}

			}
		}
	}
	
	private static void removeAddressingHeadersifAny(SOAPHeader soapHeader) {
		ArrayList headerBlocks = soapHeader
				.getHeaderBlocksWithNSURI("http://www.w3.org/2005/08/addressing");
		if (headerBlocks != null) {
			for (Object headerBlock : headerBlocks) {
				((SOAPHeaderBlock) headerBlock).detach();
			}
		}
	}
	
	/**
	 * This method returns the policy as an indented XML string
	 * 
	 * @param policy :: Policy
	 * @return String
	 */
	public static String getPolicyAsString(Policy policy) {
		String retValue = "";
		// A null policy and any serialization or formatting failure both give an empty string;
		// failures are logged only at trace level.
		if (policy == null) return "";
		try {
			StringWriter sw = new StringWriter();
			XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = xmlOutputFactory.createXMLStreamWriter(sw);
			// The policy is written out first and parsed again below, because the stream writer
			// does not indent.
			policy.serialize(writer);
			writer.flush();
			writer.close();

			retValue = indentPolicyXML(sw);
		} catch (Exception exception) {
			logger.trace("0030.9998", exception.getMessage());
		}
		return retValue;
	}
	
	public static String indentPolicyXML(StringWriter sw) throws TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		// The output has no XML declaration, so it can be embedded in other text.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Namespaced key, so a transformer that does not know it can ignore it instead of
		// rejecting it.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		StringWriter formattedStringWriter = new StringWriter();
		transformer.transform(new StreamSource(new StringReader(sw.toString())), new StreamResult(formattedStringWriter));
		return formattedStringWriter.toString();
	}
	
	public static void updateEncryptionUser(MessageContext synCtx) {
		org.apache.axis2.context.MessageContext axis2MC =((Axis2MessageContext) synCtx).getAxis2MessageContext();
		Policy effPolicy = axis2MC.getEffectivePolicy();
		if(effPolicy!= null){
			Iterator<List<Assertion>> iter = effPolicy.getAlternatives();
		
			while(iter.hasNext()){
				List<Assertion> assertions = iter.next();
				for(Assertion assertion : assertions){
					if (assertion instanceof RampartConfig) {
						RampartConfig rc = ((RampartConfig)assertion);
						// A RampartConfig with neither encryption nor signature crypto config is
						// left untouched. Only the first RampartConfig of each alternative is
						// visited, but every alternative is processed.
						if((rc.getEncrCryptoConfig() ==  null) && (rc.getSigCryptoConfig() == null)){
							break;
						}
						rc.setEncryptionUser(getEncryptionUser(synCtx));
						break;
					}
				}
			}			
		}
	}
	
	public static String getEncryptionUser(MessageContext synCtx) {
		// Returns an empty string when no source below yields a user.
		String encryptionUser = "";
		X509Certificate cert;
		//First Preference - Use the incoming token certificate
		cert=getRequestCert(synCtx, WSConstants.SIGN);
		if(cert != null){
			// Tells WSS4J to encrypt the response with the certificate that signed the request.
			encryptionUser =  WSHandlerConstants.USE_REQ_SIG_CERT;
			return encryptionUser;
		}
		//Second Preference - Using applied authentication scheme username if present. In Gateway this will be present in is.currentUser
		encryptionUser = getJAASUser(synCtx);
		if(StringUtils.isNotEmpty(encryptionUser)){
			return encryptionUser;
		}
		//Third Preference - Using UsernameToken if present
		encryptionUser = getWSSUsername(synCtx);
		if(StringUtils.isNotEmpty(encryptionUser)){
			return encryptionUser;
		}
		//Fourth Preference - Using Username in the HTTP TransportHeaders, if present
		encryptionUser = getHTTPUsername(synCtx);
		if(StringUtils.isNotEmpty(encryptionUser)){
			return encryptionUser;
		}
		//Last Preference - resort to the app name if the request is not from the default application.
		Application app =  (Application) MessageContextUtils.getProperty(synCtx, "gateway.identifiedApplication");
		// The default application is never used as the encryption user.
		if ( null!=app && StringUtils.isNotEmpty(app.getName()) && !app.getName().equals("sys:defaultApplication")){
			encryptionUser = app.getName();
		}
		
		return encryptionUser;
	}
	
	
	
	public static String getJAASUser(MessageContext synCtx) {
		// Stays empty when there is no Axis2 context.
		String jaasUser = ""; //is.currentUser as application if present, if not get from subject
		String user;
		org.apache.axis2.context.MessageContext ctx = MessageContextUtils.getAxis2Context(synCtx);
		
		if (ctx != null) {
			user = (String) synCtx.getProperty("is.currentUser");
			// "default", in any case, counts as no user, so the JAAS subject is consulted instead.
			if (StringUtils.isNotEmpty(user) && !"default".equalsIgnoreCase(user)) {
				jaasUser = user;
			} else {
				Subject subject = (Subject) ctx.getProperty("sin.jaas.msg.subject");
				if (subject != null) {
					Set<Principal> principals = subject.getPrincipals();
					if(!CollectionUtils.isEmpty(principals)){
						Iterator<Principal> iter = principals.iterator();
						// Only the first principal the set's iterator returns is used.
						jaasUser = iter.next().getName();
					}

				}
			}
		}
		
		return jaasUser;
	}
	
	public static String getWSSUsername(MessageContext synCtx) {
		// A user already stored on the context takes priority over the UsernameToken principal.
		// The result can be null when neither is present.
		String wssUser = (String) synCtx.getProperty("pg.service.wss.user");
		if(StringUtils.isEmpty(wssUser)){
			Principal p = getRequestWSSUser(synCtx);
			if(p != null){
				wssUser = p.getName();
			}
		}
		return wssUser;
	}
	public static String getHTTPUsername(MessageContext synCtx) {
		// A stored HTTP user takes priority over the Authorization header. The result can be null
		// when neither is present.
		String httpUser =  (String) synCtx.getProperty("pg.service.http.user");
		if(StringUtils.isEmpty(httpUser)){
			String sAuth = HttpUtils.getAuthorizationHeader(synCtx);
			if (StringUtils.isNotEmpty(sAuth)) {
				httpUser = HttpUtils.getUser(sAuth);
			}
		}
		return httpUser;
	}

}
