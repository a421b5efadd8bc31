package com.zallador.pg.consumers.oauth2;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is to store the Consumers in the consumer store based on the OAuth2 protocol
 * It stores all the consumers which have OAuth2 policy attached to them and some of them may have the access tokens and 
 * some may not have access tokens.
 */
public class OAuth2ConsumerManager{

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources (OAuth2ConsumerManager.class, PGLoggingResources.LoggingFacility.INTEGRATION);

	// key: clientID, value : Consumer object
	private Map<String, Consumer> globalOAuthTokensWithClientID = new ConcurrentHashMap<String, Consumer>();
	
	// key: OAuth2 Access Token, value : Consumer object	
	private Map<String, Consumer> globalOAuthTokensWithAccessTokens = new ConcurrentHashMap<String, Consumer>();

	private IPasswordManager passMan;

	public OAuth2ConsumerManager() {
		passMan = (IPasswordManager) ConfigUtil.getInstance().getBean("passman");
	}

	/**
	 * Shutdown the consumer manager
	 */
	public void shutdown() {
		globalOAuthTokensWithClientID.clear();
		globalOAuthTokensWithClientID = null;
		globalOAuthTokensWithAccessTokens.clear();
		globalOAuthTokensWithAccessTokens = null;
		passMan = null;
	}

	/**
	 * Adding the Consumer object to the map.
	 * The criteria of adding the consumer in the map is
	 * 1) if the consumer object is with access tokens add it to the "globalOAuthTokensWithAccessTokens" map.
	 * 2) if the consumer object is without access tokens and with only client ID in creds then, add it to the "globalOAuthTokensWithClientID" map.
	 *@param oAuth2Consumer
	 */
	public boolean addOAuthTokenToStore(Consumer oAuth2Consumer) {
		boolean returnValue = true;
		String accessTokenid = oAuth2Consumer.getOAuth2AccessToken();
		String uddiKey = oAuth2Consumer.getKey();
		oAuth2Consumer.setName(uddiKey);
		try {
			if (oAuth2Consumer.isOAuth2tokenPresent()) {
				if(accessTokenid != null) {
					LOG_RES.logger().info("0010.0762");
					passMan.storePassword(uddiKey, accessTokenid); //persist the access token
				}else {
					LOG_RES.logger().info("0010.0763");
					accessTokenid = passMan.retrievePassword(uddiKey);
					if (accessTokenid == null) {
						LOG_RES.logger().error("0010.0764");
						returnValue = false;
					}
					oAuth2Consumer.setOAuth2AccessToken(accessTokenid);
				}
				returnValue = (returnValue && globalOAuthTokensWithAccessTokens.put(oAuth2Consumer.getOAuth2AccessToken(), oAuth2Consumer) == null);
			} else {
				returnValue = (returnValue && globalOAuthTokensWithClientID.put(oAuth2Consumer.getOAuth2ClientID(), oAuth2Consumer) == null);
			}
		} catch (Exception e) {
			LOG_RES.logger().error("0010.0765");
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Gives the OAuth2 consumer associated with the given client ID
	 * (if not present will give null)
	 * 
	 * @param clientID
	 * @return Consumer object
	 */	
	public Consumer getOAuth2ConsumerWithClientId(String clientID) {
		return globalOAuthTokensWithClientID.get(clientID);
	}

	/**
	 * Gives the OAuth2 consumer associated with the pre generated access token
	 * (if not present will give null)
	 * 
	 * @param accessToken
	 * @return Consumer object
	 */	
	public Consumer getOAuth2ConsumersWithAccessToken(String accessToken) {
		return globalOAuthTokensWithAccessTokens.get(accessToken);
	}
	/**
	 * Gives the list of OAuth2 consumers associated 	
	 * 
 	 * @return List of Consumer objects
	 */	
	public Collection<Consumer> getAllOAuthTokens() {
		Collection<Consumer> allOAuth2Consumers = new ArrayList<Consumer>();
		allOAuth2Consumers.addAll(globalOAuthTokensWithClientID
				.values());
		allOAuth2Consumers.addAll(globalOAuthTokensWithAccessTokens
				.values());
		return allOAuth2Consumers;
	}

	/**
	 * Gives the OAuth2 consumers which have preGenerated access tokens	
	 * 
 	 * @return List of Consumer objects
	 */	

	public Collection<Consumer> getAllOAuth2ConsumersWithAccessToken() {
		return globalOAuthTokensWithAccessTokens.values();
	}

	/**
	 * * Gives the OAuth2 consumers which does not have access token
	 * 
	 * @return List of Consumer objects
	 */	

	public Collection<Consumer> getAllOAuth2ConsumerWithClientIDs() {
		return globalOAuthTokensWithClientID.values();
	}

	/**
	 * Provides the collection of all client IDs present in oauth2 consumer store	
	 * 
	 * @return collection of client IDs
	 */	
	public Collection<String> getAllClientIDs() {
		return globalOAuthTokensWithClientID.keySet();
	}

	/**
	 *  Provides the collection of all access tokens present in oauth2 consumer store
	 *  
	 * @return collection of access tokens
	 */	
	public Collection<String> getAllAccessTokens() {
		return globalOAuthTokensWithAccessTokens.keySet();
	}

	/**
	 * This method removes the given consumer from the store
	 */
	public void removeOAuth2TokenConsumer(Consumer c) {
		if(c != null) {
			try{
			if(c.isOAuth2tokenPresent()) { //token is present consumer with access token.
				if(c.getOAuth2AccessToken() != null) 
					globalOAuthTokensWithAccessTokens.remove(c.getOAuth2AccessToken());
				passMan.removePassword(c.getKey());
			}else{ //clientId alone is present in consumer, without an access token.
				globalOAuthTokensWithClientID.remove(c.getOAuth2ClientID());
			}
			}catch(Exception e){
				LOG_RES.logger().error("0010.0841", new Object[]{c.getKey(), c.getOAuth2ClientID()});
			}
		}
	}

	/**
	 * This method removes all consumers  
	 */
	public void removeAllOAuth2Consumers() {
		clearAllTokens();
	}

	/**
	 * This method is used to clear all the tokens.
	 */
	public void clearAllTokens() {
		globalOAuthTokensWithClientID.clear();
		globalOAuthTokensWithAccessTokens.clear();
	}
	
}
