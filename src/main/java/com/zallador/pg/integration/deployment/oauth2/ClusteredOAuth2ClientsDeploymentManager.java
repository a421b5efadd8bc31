package com.zallador.pg.integration.deployment.oauth2;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.consumers.oauth2.OAuth2ConsumerManager;
import com.zallador.pg.consumers.utils.OAuth2Token;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientDeploymentInput;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.OAuth2TokensCache;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;

import java.util.Collection;

/**
 * ClusteredOAuth2ClientsDeploymentManager is designed to be aware of the clustering nature. It is driven from services
 * similar to the {@link OAuth2ClientsDeploymentManager} and encompasses specific rules that change or add information
 * to the base class. This class is used when running under cluster nature, and it manages specific rules on the
 * registration, results, logic. As of now, the cache will contain the data throughout the cluster.
 *
 */
public class ClusteredOAuth2ClientsDeploymentManager extends OAuth2ClientsDeploymentManager
{


    /***************************************/
    /*       Protected Methods           	 */
    /***************************************/


    /**
     *	Adds the specified OAuth2 consumer (ID) to the collection of
     *  OAuth2 tokens in memory (cache) as well as  storage
     */
    @Override
    protected boolean addOAuth2Token(Consumer inOauthConsumer) {
        // The superclass adds the token first; the cluster cache is then updated whatever the
        // superclass returned, and that result is passed back unchanged.
        boolean resFromSuper = super.addOAuth2Token(inOauthConsumer);
        updateCache(inOauthConsumer);

        return  resFromSuper;
    }

    @Override
    protected RegisteredConsumerNames registerOAuthTokenToService(OAuth2ClientDeploymentInput inOAuth2ConsumerDeployRequest,
                                                                  Consumer addedOAuth2Token)
    {
        // conNames is used without a null check, so the superclass must always return an instance.
        RegisteredConsumerNames conNames = super.registerOAuthTokenToService(inOAuth2ConsumerDeployRequest, addedOAuth2Token);

        RegisteredConsumerNamesCache rcnCache = CacheManager.inst().getRegisteredConsumerNamesCache();

        // The cache is keyed by service name: a first entry is added, an existing one is replaced
        // with the updated names.
        RegisteredConsumerNames alreadyExistingRcnInCache = rcnCache.get(conNames.getServiceName());

        // At this point the association from OAuthToken to the service was already performed on the conNames. Only need to
        // add it to cache.
         if (alreadyExistingRcnInCache == null) {
             rcnCache.addRegisteredConsumers(conNames);

         } else {
             rcnCache.replaceRegisteredConsumers(conNames);
         }

        return conNames;
    }

    /**
     * Removes the OAuth2Token from the cluster-wide OAuth2 tokens cache.
     * @param oAuthConsumerManager not used here
     * @param oAuth2Consumer the consumer to delete, intact and all-in-one.
     */
    @Override
    protected void removeOAuthTokenFromStore(OAuth2ConsumerManager oAuthConsumerManager,
                                             Consumer oAuth2Consumer)
    {
        // The superclass is not called, so only the cluster cache entry, keyed by the OAuth2
        // client ID, is removed here.
        OAuth2TokensCache cache = CacheManager.inst().getOAuth2TokensCache();
        cache.remove(oAuth2Consumer.getOAuth2ClientID());
    }


    /***************************************/
    /*             Private Methods         */
    /***************************************/

    private void updateCache(Consumer inConsumer) {
        OAuth2TokensCache cache = CacheManager.inst().getOAuth2TokensCache();
        cache.add(inConsumer);
    }


    @Override
    protected void removeOAuthTokenServiceAssociation(Consumer c) {
        String serviceNameForOAuth2Token = RegisteredConsumerNamesManager.getInstance().getServiceNameForOAuth2Token(c.getKey());
        RegisteredConsumerNamesCache rcnCache = CacheManager.inst().getRegisteredConsumerNamesCache();


        // The cache is changed before the internal store; when the service has no cache entry only
        // the internal store is changed.
        RegisteredConsumerNames alreadyExistingRcnInCache = rcnCache.get(serviceNameForOAuth2Token);



        // We remove it from cache
        if (alreadyExistingRcnInCache != null) {
            Collection<OAuth2Token> allOauth2Tokens = alreadyExistingRcnInCache.getAllOauth2Tokens();

            for (OAuth2Token token : allOauth2Tokens) {
                if (c.getKey().equals(token.getUddiKey())) {
                    // Only the first token with a matching key is removed; the loop stops at once,
                    // since iterating a standard collection on after removing from it throws
                    // ConcurrentModificationException.
                    allOauth2Tokens.remove(token);
                    break;
                }
            }

            // The entry is written back before the emptiness check, and an entry left with no
            // names is then dropped from the cache.
            rcnCache.replaceRegisteredConsumers(alreadyExistingRcnInCache);

            if(RegisteredConsumerNamesManager.getInstance().isAnEmptyRCN(alreadyExistingRcnInCache)) {
                rcnCache.removeRegisteredConsumers(alreadyExistingRcnInCache);
            }
        }

        // must remove it from internal in memory store
        super.removeOAuthTokenServiceAssociation(c);
    }


}
