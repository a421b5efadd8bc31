package com.zallador.pg.integration.deployment.aliases;

import com.zallador.pg.aliases.AliasTypes;
import com.zallador.pg.aliases.securealias.AuthenticationTypes;
import com.zallador.pg.config.InvokeESBHandler;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.integration.deployment.DeploymentPayload;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveResponse;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateResponse;
import com.zallador.pg.integration.deployment.model.aliases.ESBServiceAliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.EndpointAliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.SecureAliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.SimpleAliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.XSLTAliasUpdateRequest;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;

/**
 * This class is used to convert The Pipeline document of Aliases to Bean objects and vice-versa
 */
public class AliasesPayLoadConvertor
{
	/** Access to the logger */
    final static PGLoggingResources LOG_RES = new PGLoggingResources (AliasesPayLoadConvertor.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
    
    /** The common namespace prefix for a MED document */
    protected static final String KEY_PREFIX = "med:"; 
    
    /** Top Level key in input of Service */
    protected static final String ALIASES_UPDATE_KEY = KEY_PREFIX + "aliases";
    
    /** Aliases Details Key array */
    protected static final String ALIASES_DETAILS_KEY = KEY_PREFIX + "aliasDetails";
    
    /** Alias Name Key */
    protected static final String ALIASES_NAME_KEY = KEY_PREFIX + "name";
    
    /** Alias key */
    protected static final String ALIASES_KEY_KEY = KEY_PREFIX + "key";
    
    /** Alias Description Key */
    protected static final String ALIASES_DESC_KEY = KEY_PREFIX + "description";
    
    /** Alias Type key */
    protected static final String ALIASES_TYPE_KEY = KEY_PREFIX + "type";
    
    /** Alias Remove Details Key array */
    protected static final String ALIASES_REMOVE_DETAILS_KEY = KEY_PREFIX + "aliasRemove";
    
    /** Simple Alias Type key */
    protected static final String SIMPLE_ALIASES_TYPE_KEY = KEY_PREFIX + "alias";
    
    /** Simple Alias Value key */
    protected static final String SIMPLE_ALIASES_VALUE_KEY = KEY_PREFIX + "value";
    
    /** Endpoint Alias Alias Type key */
    protected static final String ENDPOINT_ALIASES_TYPE_KEY = KEY_PREFIX + "endpoint-alias";
    
    /** Endpoint Alias Endpoint Key */
    protected static final String ENDPOINT_ALIASES_EP_KEY = KEY_PREFIX + "endpoint";
    
    /** Endpoint Alias Connection timeout Key */
    protected static final String ENDPOINT_ALIASES_CONN_TIMEOUT_KEY = KEY_PREFIX + "connection-timeout";
    
    /** Endpoint Alias Read timeout Key */
    protected static final String ENDPOINT_ALIASES_READ_TIMEOUT_KEY = KEY_PREFIX + "read-timeout";
    
    /** Endpoint Alias key Alias Key */
    protected static final String ENDPOINT_ALIASES_KEYALIAS_KEY = KEY_PREFIX + "keyalias";
    
    /** Endpoint Alias Keystore Alias Key */
    protected static final String ENDPOINT_ALIASES_KEYSTORE_ALIAS_KEY = KEY_PREFIX + "keystore-alias";
    
    /** Enpoint Alias WSS Headers Key */
    protected static final String ENDPOINT_ALIASES_WSS_HDRS_KEY = KEY_PREFIX + "pass-wss-headers";
    
    /** Enpoint Alias Soap Optimization Key */
    protected static final String ENDPOINT_ALIASES_SOAP_OPTMIZATION_KEY = KEY_PREFIX + "soap-optimization";
    
    /** Secure Alias Alias Type key */
    protected static final String SECURE_ALIASES_TYPE_KEY = KEY_PREFIX + "secure-alias";
    
    /** Secure Type key */
    protected static final String SECURE_ALIASES_AUTHENTICATION_TYPE_KEY = KEY_PREFIX + "authentication-type";
    
    /** Secure String key */
    protected static final String SECURE_ALIASES_SECURE_STRING = KEY_PREFIX + "secure-string";
    
    /** Secure user name Key */
    protected static final String SECURE_ALIASES_USERNAME = KEY_PREFIX + "username";
    
    /** Secure domain Key */
    protected static final String SECURE_ALIASES_DOMAIN = KEY_PREFIX + "domain";
    
    /** Secure client Principal Key  */
    protected static final String SECURE_ALIASES_CLIENT_PRINCIPAL = KEY_PREFIX + "client-principal";
    
    /** Secure Service Principal Key  */
    protected static final String SECURE_ALIASES_SERVICE_PRINCIPAL = KEY_PREFIX + "service-principal";
    
    /** Secure Service Principal name form Key  */
    protected static final String SECURE_ALIASES_SERVICE_PRINCIPAL_NAME_FORM = KEY_PREFIX + "service-principal-name-form";
    
    /** ESB Alias Alias Type key */
    protected static final String ESB_ALIASES_TYPE_KEY = KEY_PREFIX + "esb-alias";
    
    /** ESB Service Name key */
    protected static final String ESB_ALIASES_SERVICE_NAME_KEY = KEY_PREFIX + "service-name";
    
    /** XSLT Alias Alias Type key */
    protected static final String XSLT_ALIASES_TYPE_KEY = KEY_PREFIX + "xslt-alias";
    
    /** XSLT content Key */
    protected static final String XSLT_ALIASES_XSL_KEY = KEY_PREFIX + "xslt-content";
    
    /** The output key for responses on publishing */
    protected static final String ALIAS_RESP_OUT_KEY = KEY_PREFIX + "aliasResponses";
    
    /** The output key for each individual response */
    protected static final String ONE_ALIAS_RESP_KEY = KEY_PREFIX + "returnInfo";
    
    /** The alias response key */
    protected static final String ALIAS_RESP_KEY_KEY = KEY_PREFIX + "key";
    
    /** The output key for the status code of the deployment operation */
    protected static final String STATUS_CODE_KEY = DeploymentPayload.STATUS_CODE_KEY;
    
    /** The output key for the status message of the deployment operation */
    protected static final String STATUS_MSG_KEY = DeploymentPayload.STATUS_MSG_KEY;
    
    /**
     * Convert the content of the given IDataCursor to the provided collection of {@link AliasUpdateRequest} instances.
     * If the cursor does not contain a {@link #ALIASES_UPDATE_KEY} document, nothing is added.
     * @param inCursor the cursor to convert
     * @param inTarget the target collection
     * @throws IllegalArgumentException if an alias detail has an unknown alias type
     * @throws DeploymentException if an ESB service alias is invalid
     */
    public static void iDataToUpdateRequests(IDataCursor inCursor, Collection<AliasUpdateRequest> inTarget) throws IllegalArgumentException, DatatypeConfigurationException, DeploymentException
    {
    	IData aliasesData = IDataUtil.getIData (inCursor, ALIASES_UPDATE_KEY);
    	
    	// A pipeline without the aliases document is valid input and yields no requests. It is
    	// only logged at debug level.
    	if (aliasesData == null)
    	{
    		LOG_RES.logger().debug("0050.0630");
    	}
    	else
    	{
    		IDataCursor appsCsr = aliasesData.getCursor();
    		try
    		{
    			// A missing aliasDetails array adds nothing to the target.
    			IData[] allDetails = IDataUtil.getIDataArray(appsCsr, ALIASES_DETAILS_KEY);
    			if (allDetails != null)
    			{
    				extractUpdateDetails (allDetails, inTarget);
    			}
    		}
    		finally
    		{
    			// The cursor is destroyed in finally so it is released even when conversion of a
    			// detail throws.
    			if (appsCsr != null)
    			{
    				appsCsr.destroy();
    			}
    		}
    	}
    }
    
    /**
     * Extract a number of details from one details document
     * @param inArray the IData[] containing all required data
     * @param inTarget the target collection where to add the extracted details
     */
    private static void extractUpdateDetails (IData[] inArray, Collection<AliasUpdateRequest> inTarget) throws IllegalArgumentException, DatatypeConfigurationException, DeploymentException
    {
    	// The count is taken before adding because the target may already hold requests. For
    	// example, with 2 present and 3 details it logs 2 and 5.
    	int startingRequestCount = inTarget.size ();
    	
    	for (IData nextData : inArray)
    	{
    		// Each detail is converted and added in array order. If one throws, the earlier ones
    		// remain in inTarget and the later ones are never read.
    		AliasUpdateRequest updateRequest = extractUpdateDetails (nextData);
    		inTarget.add (updateRequest);
    	}
    	
    	// The check keeps the parameter array from being built when trace logging is off.
    	if (LOG_RES.logger().isTraceEnabled ())
    	{
    		int endingRequestCount = inTarget.size();
    		Object[] params = new Object[] {"update", startingRequestCount, endingRequestCount};
    		LOG_RES.logger ().trace ("0050.0631", params);
    	}
    }
    
    /**
     * Extract a number of alias details IData object into AliasUpdateRequest.
     * @param inData the Alias details IData object to process
     * @return all the collected deployed artifacts information in one bean
     */
    private static AliasUpdateRequest extractUpdateDetails(IData inData) throws IllegalArgumentException, DatatypeConfigurationException, DeploymentException
    {
        AliasUpdateRequest returnRequest = null;
        // The detail's own cursor is released in finally whether or not request creation succeeds.
        IDataCursor csr = inData.getCursor();
        try
        {
        	// The type selects which nested document is read. Only the matching one is used and
        	// any others in the same detail are ignored.
        	String type = IDataUtil.getString(csr, ALIASES_TYPE_KEY);
        	returnRequest = createUpdateRequestForTypes(type, csr);
        }
        finally
        {
            // Destroying this cursor does not affect the returned request, which already holds
            // plain values.
            csr.destroy();
        }
        return returnRequest;
    }
    
    /**
     * Create the Alias Update Request on the basis of Alias Type
     * @param type the Alias Type
     * @param csr the Application IData cursor 
     * @return the created  bean object 
     * @throws DeploymentException if an ESB service alias is invalid
     */
    private static AliasUpdateRequest createUpdateRequestForTypes(String type, IDataCursor csr) throws DeploymentException
    {
    	AliasTypes myReqalias = getAsAliasTypes(type);
		// An unknown or absent type name stops the whole batch. Requests already added by the
		// calling loop stay in the target collection.
		if (myReqalias == null)
		{
			LOG_RES.logger().error ("0050.0632", new Object[] {type});
			LocalizedMessage msg = LOG_RES.newMessage ("0050.0632", new Object[] {type});
			throw new IllegalArgumentException (msg.getMessage ());
		}
		AliasUpdateRequest aliasUpdRequest = null;
		// This switch has no default branch. An enum constant not listed here leaves the result
		// null, and that null is what the caller adds to the target.
		switch (myReqalias)
		{
			case SIMPLE_ALIAS:
				aliasUpdRequest = createBeanForSimpleAlias(csr);
				break;
			case ENDPOINT_ALIAS:
				aliasUpdRequest = createEndpointAliasBean(csr);
				break;
			case SECURE_ALIAS:
				aliasUpdRequest = createSecureAliasBean(csr);
				break;
			case ESBSERVICE_ALIAS:
				aliasUpdRequest = createBeanForESBAlias(csr);
				break;
			case XSLT_ALIAS:
				aliasUpdRequest = createBeanForXSLTAlias(csr);
				break;
		}
		return aliasUpdRequest;
    }
    
    /**
     * Get the alias type name as an enum constant of alias type
     * @param type the alias type name
     * @return the matching alias type, or null if none matches
     */
    private static AliasTypes getAsAliasTypes(String type)
    {
    	AliasTypes myReqalias = null;
		// The first constant whose equalsName accepts the text wins. If none matches, the method
		// returns null instead of throwing.
		for (AliasTypes al : AliasTypes.values ())
		{
			if (al.equalsName (type))
			{
				myReqalias = al;
				break;
			}
		}
		return myReqalias;
    }
    
    /**
     * Create the Simple Alias Update Request 
     * @param csr the Application IData cursor 
     * @return the filled in bean object 
     */
    private static AliasUpdateRequest createBeanForSimpleAlias(IDataCursor csr)
    {
    	SimpleAliasUpdateRequest simpleAliasUpdateRequest = new SimpleAliasUpdateRequest();
    	setGeneralData(simpleAliasUpdateRequest, csr);
    	// Without a nested alias document, the request carries only name, key and description, and
    	// no alias type is set here.
    	IData dataForAlias =  IDataUtil.getIData(csr, SIMPLE_ALIASES_TYPE_KEY);
	    if (dataForAlias != null)
	    {
		    IDataCursor appsCsr = dataForAlias.getCursor ();
		    // get the simple alias details
		    simpleAliasUpdateRequest.setValue(IDataUtil.getString(appsCsr, SIMPLE_ALIASES_VALUE_KEY));
		    simpleAliasUpdateRequest.setAliasTypes (AliasTypes.SIMPLE_ALIAS);
		    appsCsr.destroy ();
	    }
	    return simpleAliasUpdateRequest;
    }
    
    /**
     * Create the Endpoint Alias Update Request 
     * @param csr the Application IData cursor 
     * @return the filled in update request bean object 
     */
    private static AliasUpdateRequest createEndpointAliasBean(IDataCursor csr)
    {
    	EndpointAliasUpdateRequest epAliasUpdateRequest = new EndpointAliasUpdateRequest();
    	setGeneralData(epAliasUpdateRequest, csr);
    	// Without an endpoint-alias document, none of the endpoint fields, including the timeout
    	// defaults, are set.
    	IData dataForAlias =  IDataUtil.getIData(csr, ENDPOINT_ALIASES_TYPE_KEY);
	    if (dataForAlias != null)
	    {
		    IDataCursor appsCsr = dataForAlias.getCursor ();
		    // get the endpoint details
		    epAliasUpdateRequest.setAliasTypes (AliasTypes.ENDPOINT_ALIAS);
		    
		    epAliasUpdateRequest.setEndpointValue(IDataUtil.getString(appsCsr, ENDPOINT_ALIASES_EP_KEY));
		    // Both timeouts default to 30 when their keys are absent from the endpoint-alias
		    // document.
		    epAliasUpdateRequest.setConnectionTimeout(IDataUtil.getInt (appsCsr, ENDPOINT_ALIASES_CONN_TIMEOUT_KEY, 30));
		    epAliasUpdateRequest.setReadTimeout(IDataUtil.getInt (appsCsr, ENDPOINT_ALIASES_READ_TIMEOUT_KEY, 30));
		    epAliasUpdateRequest.setKeyAlias(IDataUtil.getString(appsCsr, ENDPOINT_ALIASES_KEYALIAS_KEY));
		    epAliasUpdateRequest.setKeystoreAlias(IDataUtil.getString(appsCsr, ENDPOINT_ALIASES_KEYSTORE_ALIAS_KEY));
		    epAliasUpdateRequest.setSoapOptimzation(IDataUtil.getString(appsCsr, ENDPOINT_ALIASES_SOAP_OPTMIZATION_KEY));
		    epAliasUpdateRequest.setWssHeaders(IDataUtil.getString(appsCsr, ENDPOINT_ALIASES_WSS_HDRS_KEY));
		    appsCsr.destroy ();
	    }
	    return epAliasUpdateRequest;
    }
    
    /**
     * Create the Secure Alias Update Request 
     * @param csr the Application IData cursor 
     * @return the filled in update request bean object 
     */
    private static AliasUpdateRequest createSecureAliasBean(IDataCursor csr)
    {
    	SecureAliasUpdateRequest secureAliasUpdateRequest = new SecureAliasUpdateRequest();
    	setGeneralData(secureAliasUpdateRequest, csr);
    	// Without a secure-alias document, no authentication type is required or checked.
    	IData dataForAlias =  IDataUtil.getIData(csr, SECURE_ALIASES_TYPE_KEY);
	    if (dataForAlias != null)
	    {
		    IDataCursor appsCsr = dataForAlias.getCursor ();
		    try
		    {
		    // get the secure details
		    secureAliasUpdateRequest.setAliasTypes (AliasTypes.SECURE_ALIAS);
		    
		    String authType =  IDataUtil.getString(appsCsr, SECURE_ALIASES_AUTHENTICATION_TYPE_KEY );
		    AuthenticationTypes type = null;
		    
		    // This is mandatory Property so if it is null it should throw an exception
		    if (authType == null)
		    {
		    	LOG_RES.logger().error ("0050.0669");
		    	LocalizedMessage msg = LOG_RES.newMessage ("0050.0669");
				throw new IllegalArgumentException (msg.getMessage ());
		    }
		    
		    // The type is converted before the secure string is read, so an input that fails here
		    // leaves the secure string unread.
		    type = AuthenticationTypes.fromValue(authType); 
		    secureAliasUpdateRequest.setType(type);
		    
		    String secureString = IDataUtil.getString(appsCsr, SECURE_ALIASES_SECURE_STRING );
		    secureAliasUpdateRequest.setSecureString(secureString);
		    
		    // Only the secure string is common to all authentication types. OAUTH2 reads nothing
		    // more, Kerberos outbound reads the three principal fields but no username or domain,
		    // and every other type reads username and domain only.
		    switch(type)
		    {
		    case OAUTH2_AUTH:
		    	break;
		    	
		    case KERBEROS_OUTBOUND_AUTH:
		    	//Kerberos Outbound Authentication Type
			    secureAliasUpdateRequest.setClientPrincipal(IDataUtil.getString(appsCsr, SECURE_ALIASES_CLIENT_PRINCIPAL));
			    secureAliasUpdateRequest.setServicePrincipal(IDataUtil.getString(appsCsr, SECURE_ALIASES_SERVICE_PRINCIPAL));
			    secureAliasUpdateRequest.setServicePrincipalNameForm(IDataUtil.getString(appsCsr, SECURE_ALIASES_SERVICE_PRINCIPAL_NAME_FORM));
		    	break;
		    default:
			    // get the username and domain
		        secureAliasUpdateRequest.setUsername(IDataUtil.getString(appsCsr, SECURE_ALIASES_USERNAME));
			    secureAliasUpdateRequest.setDomain(IDataUtil.getString(appsCsr, SECURE_ALIASES_DOMAIN));
		    }
		    }
		    finally
		    {
		    	appsCsr.destroy ();
		    }
	    }
	    return secureAliasUpdateRequest;
    }
    
    /**
     * Create the ESB Service Alias Update Request
     * @param csr the Application IData cursor 
     * @return the filled in update request bean object 
     * @throws DeploymentException if the service name is missing, cannot be checked or does not exist
     */
    private static AliasUpdateRequest createBeanForESBAlias(IDataCursor csr) throws DeploymentException
    {
    	ESBServiceAliasUpdateRequest updateRequest = new ESBServiceAliasUpdateRequest();
    	// The general data must be read before validation because the error for a missing service
    	// reports the alias name taken from this step.
    	setGeneralData(updateRequest, csr);
    	// Without an esb-alias document, the service existence check is skipped entirely.
    	IData dataForAlias =  IDataUtil.getIData(csr, ESB_ALIASES_TYPE_KEY);
	    if (dataForAlias != null)
	    {
		    IDataCursor appsCsr = dataForAlias.getCursor ();
		    try
		    {
		    // get the service Name
		    
		    String serviceName = IDataUtil.getString(appsCsr, ESB_ALIASES_SERVICE_NAME_KEY);
		    
		    // Check if service Name is null or empty; if yes; throw an exception 
		    if (CollectionUtils.eitherNullOrEmpty(serviceName))
		    {
				Object[] params = new Object[] {"serviceName"};
				LOG_RES.logger().error("0030.0398", params);
				throw new DeploymentException(AliasesPayLoadConvertor.class, "0030.0398", params);
			}
		    
		    boolean isServiceExist = false;
		    try
		    {
		    	// Any exception from the lookup is wrapped in a DeploymentException that keeps the
		    	// original as its cause. A false result instead falls through to the not-found
		    	// error below.
		    	isServiceExist = InvokeESBHandler.isESBServiceExist(serviceName, null);
		    }
		    catch (Exception e)
			{
		    	Object[] params = new Object[] {serviceName, e.getMessage()};
				LOG_RES.logger().error("0030.0421", params);
				throw new DeploymentException (AliasesPayLoadConvertor.class, e, "0030.0421", params);	
			}
		    
		    if (isServiceExist == false )
		    {
		    	Object[] params = new Object[]
		    			{updateRequest.getName(), serviceName};
				LOG_RES.logger().error("0030.0420", params);
				throw new DeploymentException(AliasesPayLoadConvertor.class, "0030.0420", params);
		    }
		    
		    // The service name and alias type are set only after both checks pass, so a request
		    // that fails validation is never returned.
		    updateRequest.setServiceName(serviceName);
		    updateRequest.setAliasTypes (AliasTypes.ESBSERVICE_ALIAS);
		    }
		    finally
		    {
		    	appsCsr.destroy ();
		    }
	    }
	    return updateRequest;
    }
    
    /**
     * Create the XSLT Service Alias Update Request
     * @param csr the Application IData cursor 
     * @return the filled in update request bean object 
     */
    private static AliasUpdateRequest createBeanForXSLTAlias(IDataCursor csr)
    {
    	XSLTAliasUpdateRequest updateRequest = new XSLTAliasUpdateRequest();
    	setGeneralData(updateRequest, csr);
    	// Without an xslt-alias document, the request has no XSLT content and no alias type set
    	// here.
    	IData dataForAlias =  IDataUtil.getIData(csr, XSLT_ALIASES_TYPE_KEY);
	    if (dataForAlias != null)
	    {
		    IDataCursor appsCsr = dataForAlias.getCursor ();
		    // get the XSLT content
		    updateRequest.setXSLTContent (IDataUtil.getString(appsCsr, XSLT_ALIASES_XSL_KEY));
		    updateRequest.setAliasTypes (AliasTypes.XSLT_ALIAS);
		    appsCsr.destroy ();
	    }
	    return updateRequest;
    }
    
    /**
     * Sets the general Data for the Alias Update Request
     * @param request the alias update request
     * @param csr The IDataCursor
     */
    private static void setGeneralData(AliasUpdateRequest request, IDataCursor csr)
    {
    	// Name, key and description are read from the outer detail document, not from the
    	// type-specific nested one.
    	request.setName (IDataUtil.getString (csr, ALIASES_NAME_KEY));
    	request.setKey(IDataUtil.getString(csr, ALIASES_KEY_KEY));
        request.setDescription (IDataUtil.getString (csr, ALIASES_DESC_KEY));
    }
    
    /**
     * Convert the provided responses to the provided IDataCursor
     * @param inUpdateResponses the responses to convert
     * @param inCursor the cursor to insert all the data to
     */
    public static void responsesToIData(Collection<AliasUpdateResponse> inUpdateResponses, IDataCursor inCursor)
    {
    	// A HashSet makes no ordering promise, so the returned returnInfo array need not follow
    	// the order of the responses passed in.
    	Collection<IData> responseDatas = new HashSet<IData> ();
    	convertUpdateResponses (inUpdateResponses, responseDatas);
    	IData respData = combineResponseData (responseDatas);
    	
    	// The combined document is inserted at the cursor's current position in the caller's
    	// pipeline.
    	inCursor.insertAfter (ALIAS_RESP_OUT_KEY,  respData);
    }
    
    /**
     * Convert the content of the given IDataCursor to the provided collection of {@link AliasRemoveRequest} instances.
     * If the cursor does not contain a {@link #ALIASES_UPDATE_KEY} document, nothing is added.
     * @param inCursor the cursor to convert
     * @param aliasRemoveRequest the target collection
     * @throws IllegalArgumentException if an alias to remove has an unknown alias type
     */
    public static void iDataToRemoveRequests(IDataCursor inCursor, List<AliasRemoveRequest> aliasRemoveRequest)
    {
    	// Removals are read from the same top-level aliases document as updates, but from the
    	// aliasRemove array instead of aliasDetails.
    	IData aliasesData = IDataUtil.getIData (inCursor, ALIASES_UPDATE_KEY);
    	
    	if (aliasesData == null)
    	{
    		LOG_RES.logger().debug("0050.0635");
    	}
    	else
    	{
    		IDataCursor appsCsr = aliasesData.getCursor();
    		try
    		{
    			// A missing aliasRemove array adds nothing and is not an error.
    			IData[] allDetails = IDataUtil.getIDataArray(appsCsr, ALIASES_REMOVE_DETAILS_KEY);
    			if (allDetails != null)
    			{
    				extractRemoveDetails (allDetails, aliasRemoveRequest);
    			}
    		}
    		finally
    		{
    			if (appsCsr != null)
    			{
    				appsCsr.destroy();
    			}
    		}
    	}
    }
    
    /**
     * Convert the provided responses to the provided IDataCursor
     * @param inRemoveResponses the responses to convert
     * @param inCursor the cursor to insert all the data to
     */
    public static void removeResponsesToIData(Collection<AliasRemoveResponse> inRemoveResponses, IDataCursor inCursor)
    { 
    	Collection<IData> responseDatas = new HashSet<IData> ();
    	convertRemoveResponses(inRemoveResponses, responseDatas);
    	IData respData = combineResponseData (responseDatas);
    	inCursor.insertAfter (ALIAS_RESP_OUT_KEY,  respData);
    }
    
    /**
     * Convert the provided responses to their IData equivalents
     * @param inRemoveResponses the responses to convert
     * @param Remove the collection of IData containing the response elements
     */
    private static void convertRemoveResponses(Collection<AliasRemoveResponse> inRemoveResponses, Collection<IData> Remove)
    {
    	for (AliasRemoveResponse nextResponse : inRemoveResponses)
    	{
    		Remove.add(createRemoveResponse(nextResponse));
    	}
    }
    
    /**
     * Convert the provided response to its IData equivalent
     * @param inResponse the response to convert
     * @return the response converted to its IData equivalent
     */
    private static IData createRemoveResponse(AliasRemoveResponse inResponse)
    {
    	IData returnData = IDataFactory.create ();
    	// The cursor is destroyed once the fields are inserted; the returned IData keeps them.
    	IDataCursor csr = returnData.getCursor ();
    	try
    	{
    		// This literal is the same string as ALIAS_RESP_KEY_KEY, so remove and update
    		// responses share one key layout.
    		csr.insertAfter ("med:key", inResponse.getKey ());
    		csr.insertAfter (STATUS_CODE_KEY, inResponse.getStatusCode ());
    		csr.insertAfter (STATUS_MSG_KEY, inResponse.getStatusMessage ());
    	}
    	finally
    	{
    		csr.destroy ();
    	}
    	return returnData;
    }
    
    /**
     * Extract a number of details from one details document
     * @param inArray the IData[] containing all required data
     * @param inTarget the target collection where to add the extracted details
     */
    private static void extractRemoveDetails(IData[] inArray, List<AliasRemoveRequest> inTarget)
    {
    	int startingRequestCount = inTarget.size ();
    	
    	for (IData nextData : inArray)
    	{
    		AliasRemoveRequest removeRequest = extractRemoveDetails (nextData);
    		inTarget.add (removeRequest);
    	}
    	
    	// The "remove" parameter lets this trace message be told apart from the update path's
    	// message.
    	if (LOG_RES.logger().isTraceEnabled ())
    	{
    		int endingRequestCount = inTarget.size();
    		Object[] params = new Object[] {"remove", startingRequestCount, endingRequestCount};
    		LOG_RES.logger ().trace ("0050.0636", params);
    	}
    }
    
    /**
     * Extract a number of alias details IData object into AliasRemoveRequest.
     * @param inData the Alias details IData object to process
     * @return all the collected deployed artifacts information in one bean
     */
    private static AliasRemoveRequest extractRemoveDetails(IData inData)
    {
    	AliasRemoveRequest returnRequest = null;
        IDataCursor csr = inData.getCursor ();
        try
        {
            // The request is created inside the try so the cursor is destroyed even when type
            // resolution fails.
            returnRequest = new AliasRemoveRequest();
            returnRequest.setName (IDataUtil.getString (csr, ALIASES_NAME_KEY));
            returnRequest.setKey(IDataUtil.getString(csr, ALIASES_KEY_KEY));
            
            String type = IDataUtil.getString(csr, ALIASES_TYPE_KEY);
    		
            //Get The Alias Type
            AliasTypes myReqalias = getAsAliasTypes(type);
            
    		// An unknown type aborts here after the name and key were read. The half-filled
    		// request is discarded because the exception propagates before the return.
    		if (myReqalias == null)
    		{
    			LOG_RES.logger().error ("0050.0632", new Object[] {type});
    			LocalizedMessage msg = LOG_RES.newMessage ("0050.0632", new Object[] {type});
    			throw new IllegalArgumentException (msg.getMessage ());
    		}
    		// The remove request keeps the resolved enum constant, not the raw type string.
    		returnRequest.setAliasTypes(myReqalias);
        }
        finally
        {
            csr.destroy();
        }
        return returnRequest;
    }
    
    /**
     * Convert the provided responses to their IData equivalents
     * @param inResponses the responses to convert
     * @param inDatas the collection of IData containing the response elements
     */
    private static void convertUpdateResponses(Collection<AliasUpdateResponse> inResponses, Collection<IData> inDatas)
    {
    	for (AliasUpdateResponse nextResponse : inResponses)
    	{
    		inDatas.add(createUpdateResponse(nextResponse));
    	}
    }
    
    /**
     * Combine the provided collection of IData-based responses into an IData[] ready for inclusion in a pipeline
     * @param inDatas the responses to combine
     * @return  an IData holding the IData[] ready for inclusion in a pipeline
     */
    private static IData combineResponseData(Collection<IData> inDatas)
    {
    	IData returnData = IDataFactory.create ();
    	// This cursor exists only to insert the array and is released before the document is
    	// returned.
    	IDataCursor casCsr = returnData.getCursor ();
    	try
    	{
    		// The array is sized from the collection. An empty collection still yields a
    		// zero-length returnInfo array, so aliasResponses is always inserted.
    		IData[] respData = inDatas.toArray (new IData[inDatas.size()]);
    		casCsr.insertAfter (ONE_ALIAS_RESP_KEY,  respData);
    	}
    	finally
    	{
    		casCsr.destroy ();
    	}
    	return returnData;
    }
    
    /**
     * Convert the provided response to its IData equivalent
     * @param inResponse the response to convert
     * @return the response converted to its IData equivalent
     */
    private static IData createUpdateResponse(AliasUpdateResponse inResponse)
    {
    	IData returnData = IDataFactory.create ();
    	IDataCursor csr = returnData.getCursor ();
    	try
    	{
    		// Key, status code and status message are inserted one after another, so they appear
    		// in the response document in that order.
    		csr.insertAfter ("med:key", inResponse.getKey ());
    		csr.insertAfter (STATUS_CODE_KEY, inResponse.getStatusCode ());
    		csr.insertAfter (STATUS_MSG_KEY, inResponse.getStatusMessage ());
    	}
    	finally
    	{
    		csr.destroy ();
    	}
    	return returnData;
    }
}
