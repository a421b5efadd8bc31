package com.zallador.pg.integration.deployment;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.integration.deployment.aliases.AliasServiceAssociationPayloadConvertor;
import com.zallador.pg.integration.deployment.aliases.AliasesPayLoadConvertor;
import com.zallador.pg.integration.deployment.apiKeys.ApiKeysPayLoadConvertor;
import com.zallador.pg.integration.deployment.oauth2.OAuth2ClientPayloadConvertor;
import com.zallador.pg.integration.deployment.oauth2.OAuth2ClientRegistrationPayloadConvertor;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import javax.xml.datatype.DatatypeConfigurationException;

/**
 * Class that the Integration Server service can use to hold the request
 * build on top of a more or less "raw" (though processed
 * on-the-way-in DeploymentPayload) IData set.
 */
public class SimpleDeploymentPayload extends DeploymentPayload {
    /**
     * Request-type selectors built on the inherited key prefix. initFrom matches inRequestType
     * against them exactly, using case-sensitive equals.
     */
    private static final String UPDATE_KEY = getKeyPrefix() + "update";
    private static final String REPLACE_KEY = getKeyPrefix() + "replace";
    private static final String REMOVE_KEY = getKeyPrefix() + "remove";
    private static final String FETCH_OAUTH2_CLIENT_KEY = getKeyPrefix() + "fetchOAuth2Client";

    /**
     * Construct from a comprehensive IData set.
     * 
     * @param inData The IData to extract our requests from.
     * @param inRequestType Determines/controls the types of request(s)
     * we create from the IData.
     * @throws IllegalArgumentException Thrown when unable to extract required 
     * information from the passed IData.
     * @throws DatatypeConfigurationException Thrown when unable to make calendar
     * values from XSD:Date values.
     */
    public SimpleDeploymentPayload(IData inData, String inRequestType) throws IllegalArgumentException, DatatypeConfigurationException {
        // DeploymentPayload's constructor provides the request collections that initFrom fills.
        super();

        if (LOG_RES.logger().isTraceEnabled()) {
            Object [] params = new Object [] {inRequestType, inData};
            LOG_RES.logger().trace("0050.0638", params);
        }

        // This constructor owns the cursor it opens and destroys it even on failure.
        IDataCursor csr = inData.getCursor();
        try {
            // initFrom declares DeploymentException but this constructor does not, so that
            // exception is unchecked and reaches the caller directly.
            initFrom(csr, inRequestType);                
        } finally {
            csr.destroy();
        }
    }

    /**
     * Construct individual requests from our top level contents.
     * 
     * @param inCursor Cursor on our top-level. Do *not* navigate too high.
     * @param inRequestType Determines/controls the types of request(s)
     * we create from the IData.
     * @throws IllegalArgumentException Thrown when unable to extract required 
     * information from the passed IData.
     * @throws DatatypeConfigurationException Thrown when unable to make calendar
     * values from XSD:Date values.
     * @throws DeploymentException Thrown when a request cannot be built.
     */
    public SimpleDeploymentPayload(IDataCursor inCursor, String inRequestType) throws IllegalArgumentException, DatatypeConfigurationException, DeploymentException {
        // This form works on the caller's cursor and leaves destroying it to the caller.
        super();
        initFrom(inCursor, inRequestType);
    }

    private void initFrom(IDataCursor inCursor, String inRequestType) throws 
    IllegalArgumentException, DatatypeConfigurationException, DeploymentException {
        
        // Let's see which type of request we've been handed.
        if (LOG_RES.logger().isTraceEnabled()) {
            Object [] params = {"Processing request ", inRequestType};
            LOG_RES.logger().trace("0050.0639", params);
        }

        // Converters run in a fixed order. An exception from one stops the rest and leaves earlier
        // collections partly filled. A null inRequestType matches no branch and ends in the
        // IllegalArgumentException below.
        if (getTopLevelUpdateKey().equals(inRequestType)) {
        	// Services
        	ServicesSimplePayloadConverter.iDataToDeployRequests(inCursor, this.serviceDeployRequests);
            
        	// Consumer Apps
        	ConsumerAppsSimplePayloadConverter.iDataToUpdateRequests(inCursor,this.consumerUpdateRequests);
            
        	// Registered consumer names
            RegisteredConsumerNamesSimplePayloadConverter.iDataToUpdateRequests(inCursor,this.registeredConsumerUpdateRequests);
        	
            // For ApiKeys
            ApiKeysPayLoadConvertor.iDataToApiKeyDeployRequest(inCursor, this.apiKeysDeployRequest);
       
            // For oAuth2Client
            OAuth2ClientPayloadConvertor.iDataToOAuth2ClientDeployRequest(inCursor, this.oAuth2ClientDeploymentInput);
            // For Alias 
            AliasesPayLoadConvertor.iDataToUpdateRequests(inCursor, this.aliasUpdateRequest);  
            
            // For Alias Service Association
    		AliasServiceAssociationPayloadConvertor.iDataToUpdateRequests(inCursor, this.aliasServiceAssocUpdateRequest);

        } else if (getTopLevelRemoveKey().equals(inRequestType)) {
        	// Services
        	ServicesSimplePayloadConverter.iDataToUndeployRequests(inCursor, this.serviceUndeployRequests);
        	
        	// Consumer Apps
        	ConsumerAppsSimplePayloadConverter.iDataToRemoveRequests(inCursor, this.consumerRemoveRequests);
            
            // Registered consumer names
            RegisteredConsumerNamesSimplePayloadConverter.iDataToRemoveRequests(inCursor, this.registeredConsumerRemoveRequests);
        	
            // For ApiKeys
        	ApiKeysPayLoadConvertor.iDataToApiKeyUndeployRequest(inCursor, this.apiKeysUndeployRequest);
        	
        	// For Alias
        	AliasesPayLoadConvertor.iDataToRemoveRequests(inCursor, this.aliasRemoveRequest);
        	       			
        	// For oAuth2Client 
            OAuth2ClientPayloadConvertor.iDataToOAuth2ClientUndeploymentRequest(inCursor, this.oAuth2ClientUndeploymentInput);

        } else if (getTopLevelReplaceKey().equals(inRequestType)) {
        	// Consumer Apps
        	ConsumerAppsSimplePayloadConverter.iDataToReplaceRequests(inCursor, this.consumerUpdateRequests,this.consumerRemoveRequests);

            // Registered consumer names
            RegisteredConsumerNamesSimplePayloadConverter.iDataToReplaceRequests(inCursor, this.registeredConsumerUpdateRequests,this.registeredConsumerRemoveRequests);
        	
        } else if (getTopLevelFetchOAuth2ClientKey().equals(inRequestType)) {
			// The fetch type reads only OAuth2 client registration data. The replace type, above,
			// fills both the update and remove collections for consumer apps and registered names
			// and leaves services alone.
			OAuth2ClientRegistrationPayloadConvertor.iDataToOAuth2ClientRegistrationRequest(inCursor, this.oauth2ClientRegistrationInput);
        	
        } else {
            // Any other request type is logged as an error and rejected.
            Object [] params = {inRequestType};
            LOG_RES.logger().error("0050.0520", params);
            LocalizedMessage msg = LOG_RES.newMessage("0050.0520", params);
            throw new IllegalArgumentException(msg.getMessage());
        }
    }

    
    /**
     * Getter for our key.
     * @return The string key.
     */
    public static String getTopLevelUpdateKey() {
        return UPDATE_KEY;
    }

    /**
     * Getter for our key.
     * @return The string key.
     */
    public static String getTopLevelReplaceKey() {
        return REPLACE_KEY;
    }

    /**
     * Getter for our key.
     * @return The string key.
     */
    public static String getTopLevelRemoveKey() {
        return REMOVE_KEY;
    }

    /**
     * Getter for our key.
     * @return The string key.
     */
    public static String getTopLevelFetchOAuth2ClientKey() {
        return FETCH_OAUTH2_CLIENT_KEY;
    }

}
