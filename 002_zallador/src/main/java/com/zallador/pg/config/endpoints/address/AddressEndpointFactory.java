/*
 * Builds gateway endpoints from Synapse endpoint XML that has an address child element. canHandle
 * accepts such elements. createEndpoint then creates a DelegatorEndpoint and fills it from the
 * address element: a Synapse EndpointDefinition, the transport taken from the URI scheme, the
 * address split into literal and "${...}" alias segments, the HTTP method, connect and read
 * timeouts, SSL settings and the security-header flag. createAliasValueMap and parseAlias write
 * each segment into the endpoint as they parse it, so segments reach the endpoint's alias map in
 * address order.
 */
package com.zallador.pg.config.endpoints.address;

import com.google.common.base.Strings;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.endpoints.DelegatorEndpoint;
import com.zallador.pg.config.endpoints.IEndpointFactory;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.config.xml.endpoints.DefaultEndpointFactory;
import org.apache.synapse.config.xml.endpoints.DefinitionFactory;
import org.apache.synapse.config.xml.endpoints.EndpointDefinitionFactory;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.endpoints.EndpointDefinition;

public class AddressEndpointFactory extends DefaultEndpointFactory implements IEndpointFactory {

    /**
     * Resolved once, when the class loads; the localized message codes used below are looked up
     * through these resources.
     */
    static final ILoggingResources LOG_RES = ConfigProvider
    		.getInstance()
    		.getLoggingProvider()
    		.getLoggingResources(ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
    
	private static ILogger logger = LOG_RES.logger();
	
	/**
	 * The element names are in the Synapse namespace and the attribute names are in no namespace,
	 * so XML must match both exactly.
	 */
	public static final QName Q_EL_ADDR = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "address");
	public static final QName Q_ATTR_NAME = new QName("name");
	public static final QName Q_ATTR_HTTP_METHOD = new QName("method");
	public static final QName Q_ATTR_PASS_SECURITY_HEADERS = new QName("passSecurityHeaders");
	
	public static final QName Q_EL_CONNECT_TO = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "connect-timeout");
	public static final QName Q_EL_TIMEOUT = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "timeout");
	public static final QName Q_EL_DURATION = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "duration");
	public static final QName Q_EL_SUSPEND_DURATION = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "suspendDurationOnFailure");


	/**
	 * Returns true only for a non-null element with a direct address child. Null elements and
	 * other endpoint kinds return false, so PGEndpointFactory tries its next factory or falls back
	 * to the plain Synapse factory.
	 */
	@Override
	public boolean canHandle(OMElement elem) {
		boolean b = elem != null && (elem.getFirstChildWithName(Q_EL_ADDR) != null);
		return b;
	}

	
	/**
	 * props is not read. An endpoint is always returned; when there is no address child it carries
	 * only the optional name.
	 */
	@Override
	public Endpoint createEndpoint(OMElement epConfig, boolean isAnonymous, Properties props) {
		DelegatorEndpoint addressEndpoint = new DelegatorEndpoint();

		OMAttribute name = epConfig.getAttribute(Q_ATTR_NAME);
		if (name != null) {
			addressEndpoint.setName(name.getAttributeValue());
		}

		OMElement addressElement = epConfig.getFirstChildWithName(Q_EL_ADDR);

		if (addressElement != null) {

			EndpointDefinition definition = createEndpointDefinition(addressElement);
			addressEndpoint.setDefinition(definition);
			String definitionAddress = definition.getAddress();
			if(definitionAddress.indexOf("://") != -1) {
				String protocol = definitionAddress.substring(0,definitionAddress.indexOf("://") );
				addressEndpoint.setTransport(protocol);
			}
			
			// An unterminated "${" in the address throws BadRequestException here, which ends the
			// build before the method, timeouts or SSL settings are read.
			createAliasValueMap(definitionAddress, addressEndpoint);	
			
			//get method
            String method = addressElement.getAttributeValue(Q_ATTR_HTTP_METHOD);
            // The value is trimmed and upper-cased, so " get " becomes "GET". A missing or empty
            // attribute leaves httpMethod null.
            if (method != null && !method.isEmpty()) {
            	method = method.trim().toUpperCase();
                // A name that MethodType lacks, such as "PURGE", logs a warning and falls back to
                // CUSTOM.
                MethodType httpMethod = MethodType.CUSTOM;
            
                // if not supported type to MethodType, then use the MethodType.CUSTOM
                try {
                    httpMethod = MethodType.valueOf(method);
                } catch (IllegalArgumentException e) {
                    logger.warn("0002.0019", new Object[]{method});
                }
                addressEndpoint.setHttpMethod(httpMethod);
            }
            
            //get Send Timeout
            OMElement elConnTo = addressElement.getFirstChildWithName(Q_EL_CONNECT_TO);
            // A missing connect-timeout element, or a duration of zero or less, gives 0 and keeps
            // the default from HttpTimeouts.
            int connectTimeoutDuration = extractDuration(elConnTo);
            if  (connectTimeoutDuration > 0) {
            	addressEndpoint.setConnectTimeoutDuration(connectTimeoutDuration);
            }
                         
            //get Receive Timeout
            OMElement elTimeout = addressElement.getFirstChildWithName(Q_EL_TIMEOUT);
            // This reads the timeout element for the endpoint's read timeout, independently of the
            // timeout that the Synapse definition itself scales.
            int timeoutDuration = extractDuration(elTimeout);
            if  (timeoutDuration > 0) {
            	addressEndpoint.setReadTimeoutDuration(timeoutDuration);
            }
            
            //get ssl-config
            OMElement elSslCfg      = addressElement.getFirstChildWithName(SSLConfigFactory.Q_EL_SSL_CONFIG);
            
            // parse returns null when there is no ssl-config child. It throws when only one of
            // keyStoreAlias and keyAlias is given.
            SSLConfig sslCfg  = (new SSLConfigFactory()).parse(elSslCfg);
            
            // The config is kept when both key aliases are present or when a truststore alias is
            // set. For example, an ssl-config holding only trustStoreAlias "ts1" is still
            // attached.
            if ( (sslCfg != null  ) && !( (sslCfg.isEmpty()) && (Strings.isNullOrEmpty(sslCfg.getTruststoreAlias()) )))   {
            	addressEndpoint.setSslConfig(sslCfg);
            }

            //get passSecurityHeaders
            String passSecurityHeaders = addressElement.getAttributeValue(Q_ATTR_PASS_SECURITY_HEADERS);
            // Boolean.parseBoolean gives true only for "true" in any case, so any other present
            // value sets false; an absent attribute leaves the default false.
            if(passSecurityHeaders != null) {
            	addressEndpoint.setPassSecurityHeaders(Boolean.parseBoolean(passSecurityHeaders));
            }
            
		}
		return addressEndpoint;
	}
	
    /**
     * Extracts 'duration' from the given parent element content
     */
    private int extractDuration(OMElement parentElement) {
    	// Reads the duration child of the given element: timeout holding duration " 30 " yields
    	// 30. A missing parent or child yields 0. Non-numeric text is passed to handleException
    	// from the Synapse factory base with a localized message.
    	if(parentElement != null) {
            OMElement elDuration = parentElement.getFirstChildWithName(Q_EL_DURATION);
            if (elDuration != null) {
                String val = elDuration.getText();
                try {
                    long duration = Long.parseLong(val.trim());
                    logger.debugString(() -> "Parsed duration: "+duration);
                    return (int)duration;
                } catch (NumberFormatException e) {
                	String msg = LOG_RES.getLocalizedMessage("0002.0020", new Object[] {val});
                	handleException(msg, e);
                }
            }
    	}
    	
    	return 0;
    }


    public void createAliasValueMap(String address, BaseEndpoint addressEndpoint) {

        char[] charArray = address.toCharArray();
        int startIndex = address.indexOf("${");
        if (startIndex == -1) {
        	addressEndpoint.addToAliasValueList(address, address);
        	return;
        } else {
        	// The literal prefix is stored first; startIndex keeps the same value, since the
        	// prefix length equals the index of "${".
        	if(startIndex != 0) {
        		String firstEntry = address.substring(0, startIndex);
            	addressEndpoint.addToAliasValueList(firstEntry, firstEntry);
            	startIndex = firstEntry.length();
        	}
        	
        }
        // Collects literal characters between aliases. It is flushed before each alias and once
        // after the loop.
        String notAnAlias = "";

        while (startIndex < address.length()) {
            // A "$" that is not followed by "{", including one at the very end, is kept as literal
            // text.
            if (charArray[startIndex] == '$' && (startIndex + 1 < address.length()) && (charArray[startIndex + 1] == '{')) {
                if (!notAnAlias.isEmpty()) {
                    addressEndpoint.addToAliasValueList(notAnAlias, notAnAlias);
                    notAnAlias = "";
                }
	            // Continues just past the closing "}" returned by parseAlias.
	            startIndex = parseAlias(address, startIndex, addressEndpoint);
            } else {
            	// since it is not a variable just append it to the notAnAlias string
                notAnAlias += charArray[startIndex];
            	startIndex++;
            }
        }
        if (!notAnAlias.isEmpty()) {
            addressEndpoint.addToAliasValueList(notAnAlias, notAnAlias);
        }
    }


	/**
	 * Takes the text from "${" up to the first following "}", so "${host}/x" yields "${host}". Any
	 * alias not starting "${sys:" switches on variable resolution for the whole endpoint. A
	 * "${sys:...}" alias is stored but left for getEndpoint to append verbatim.
	 */
	private int parseAlias(String address, int startIndex, BaseEndpoint addressEndpoint) {
		// parse alias
        int indexOf = address.indexOf('}', startIndex);
        if (indexOf == -1) {
            // this is an error, alias contains starting ${ but not ending }
        	String msg = LOG_RES.getLocalizedMessage("0002.0128");
        	logger.errorString(() -> msg);
        	throw new BadRequestException(msg);
        } else {
            String entireString = address.substring(startIndex, indexOf + 1);
            if (entireString.startsWith("${") && !entireString.startsWith("${sys:")) {
            	addressEndpoint.setResolveVariables(true);
            }
            addressEndpoint.addToAliasValueList(entireString, entireString);
            startIndex = indexOf + 1;
        }
		return startIndex;
	}

	
    /**
     * Uses the definition factory configured on the Synapse base class, or a default
     * EndpointDefinitionFactory when there is none. The trimmed uri attribute then overrides the
     * parsed address.
     */
    public EndpointDefinition createEndpointDefinition(OMElement elem) {

        OMAttribute address = elem.getAttribute(new QName("uri"));

        EndpointDefinition endpointDefinition;

        DefinitionFactory fac = getEndpointDefinitionFactory();
        if (fac == null) {
            fac = new EndpointDefinitionFactory();
            endpointDefinition = fac.createDefinition(elem);
        } else {
            endpointDefinition = fac.createDefinition(elem);
        }

        if (address != null) {
            endpointDefinition.setAddress(address.getAttributeValue().trim());
        }

        // A positive definition timeout is scaled by 1000, so 30 becomes 30000. Zero or negative
        // values stay as they are.
        long origVal = endpointDefinition.getTimeoutDuration();
        if (origVal > 0) {
            endpointDefinition.setTimeoutDuration(origVal * 1000);
        }

        // Lets the Synapse base class add its address-specific settings from the same element.
        extractSpecificEndpointProperties(endpointDefinition, elem);
        return endpointDefinition;
    }

}
