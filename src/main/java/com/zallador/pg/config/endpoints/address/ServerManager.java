package com.zallador.pg.config.endpoints.address;

import com.zallador.pg.response.EndpointResponse;

import java.util.Map;

import org.apache.axis2.transport.TransportSender;

/**
 * Contract for checking services and users and invoking target endpoints. Implementations are
 * registered in the application context under BEAN_NAME.
 */
public interface ServerManager {

	/**
	 * Key used to refer the bean in application context.
	 */
	public static final String BEAN_NAME = "serverManager";
	
	
	/**
	 * Method used to check if a given service exists in Servicebus or not. The
	 * servicename is given in the following format: DefaultWS:MyWSDL2Java In
	 * the above mentioned example, DefaultWS is the name of the soapfilter and
	 * MyWSDL2Java is the esb servicename
	 */
	boolean doesServiceExists(String servicename)
			throws Exception;

	boolean validateEsbServiceSpec(String serviceName,
			String specificationName);

	/**
	 * Method to check whether a particular user exists in ServerManager or not.
	 */
	boolean isValidUser(String username);

	/**
	 * The overloads differ in how the request is described: as HTTP method plus SOAP action or
	 * user agent, or as raw header bytes.
	 */
	Object invokeTargetEndpoint(BaseEndpoint destEPR, String httpMethod,
			String SOAPAction, String userAgent, byte[] httpContent,
			Map<String, String> propertiesMap);

	Object invokeTargetEndpoint(BaseEndpoint destEPR, byte[] httpContent,
			byte[] strHeaderElems, Map<String, String> propertiesMap);

	/**
	 * Variants returning EndpointResponse also take a session token, locale and resource bundle
	 * name. One variant also takes the client IP.
	 */
	EndpointResponse invokeEndpoint(BaseEndpoint destEPR, byte[] httpContent,
			byte[] strHeaderElems, Map<String, String> propertiesMap,
			String ssoToken, String locale, String i18NbundleFileName);

	EndpointResponse invokeEndpoint(BaseEndpoint destEPR, byte[] httpContent,
			String httpMethod, String soapAction,
			Map<String, String> propertiesMap, String ssoToken, String locale,
			String i18NbundleFileName);

	EndpointResponse invokeEndpoint(BaseEndpoint destEPR, byte[] httpContent,
			String httpMethod, String userAgentString,
			Map<String, String> propertiesMap, String ssoToken, String locale,
			String i18NbundleFileName,String clientIp);

	/**
	 * Synchronously invokes the target endpoint.
	 */
	Object invokeTargetEndpoint(BaseEndpoint destEPR, byte[] httpContent,
			byte[] strHeaderElems, Map<String, String> propertiesMap,
			String ssoToken, String locale, String i18NbundleFileName);

	/**
	 * This would get the current session user for invoking the service.
	 */
	String getCurrentInvokeStateUser();

	/**
	 * isSOAP selects which transport sender is returned.
	 */
	TransportSender getTransportSenderInstance(boolean isSOAP);

}
