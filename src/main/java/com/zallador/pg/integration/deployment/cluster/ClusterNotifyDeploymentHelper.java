package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.aliases.association.AliasServiceAssociationManager;
import com.zallador.pg.aliases.association.AssociatedServiceNames;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.integration.deployment.ApiKeyManager;
import com.zallador.pg.integration.deployment.ConsumerApplicationManager;
import com.zallador.pg.integration.deployment.RegisteredConsumerNamesDeployer;
import com.zallador.pg.integration.deployment.VirtualServiceDeployer;
import com.zallador.pg.integration.deployment.aliases.association.AliasServiceAssociationDeployer;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveResponse;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployResponse;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveResponse;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateInput;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateResponse;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateResponse;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeyUndeployResponse;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysDeployInput;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysDeployResponse;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysUndeployInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientDeploymentInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientDeploymentResponse;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationOutput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientUndeploymentInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientUndeploymentResponse;
import com.zallador.pg.integration.deployment.oauth2.ClusteredOAuth2ClientsDeploymentManager;
import com.zallador.pg.integration.deployment.oauth2.OAuth2ClientsDeploymentManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The methods in this class should be used when notifying the bean services of deployment events.  When running
 * in a cluster they use the clustered deployers and managers, otherwise the local ones.
 * 
 */
@SuppressWarnings("WeakerAccess")
public class ClusterNotifyDeploymentHelper
{
    /**
     * This is built against BaseClusterDeploymentHelper, so message codes resolve from that
     * class's resources, not this one's.
     */
    static final PGLoggingResources LOG_RES =
            new PGLoggingResources(BaseClusterDeploymentHelper.class, PGLoggingResources.LoggingFacility.CORE);
    /**
     * The helper decides cluster mode, builds virtual service deployers, judges status codes and
     * records update times. It is never null-checked.
     */
    private BaseClusterDeploymentHelper helper;

    /**
     *  Create a new helper with the default config
     */
    public ClusterNotifyDeploymentHelper()
    {
        helper = new BaseClusterDeploymentHelper();
    }

    /**
     * Every public entry point calls helper.inACluster() before its try block, so a null helper
     * surfaces to the caller as NullPointerException.
     */
    public ClusterNotifyDeploymentHelper(BaseClusterDeploymentHelper helper)
    {
        this.helper = helper;
    }

    /**
     * Check if we are running in a cluster or not
     *
     * @return true if we are in a cluster, false otherwise
     */
    public boolean inACluster()
    {
        // This is asked again on each call, so the result can change between calls.
        return helper.inACluster();
    }

    /**
     * This is the public deploy entry point. A null request throws IllegalArgumentException. Any
     * Exception during processing is logged at fatal level and null is returned, so callers must
     * handle a null response.
     */
    public VirtualServiceDeployResponse deploy(VirtualServiceDeployInput inRequest)
    {
        VirtualServiceDeployResponse response = null;

        // The null check sits before the try, so the IllegalArgumentException reaches the caller
        // instead of being logged and swallowed.
        if (inRequest == null) {
            Object[] params = { "VirtualServiceDeployResponse" };
            logger().error("0010.0301", params);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        // The cluster state is read once per request, so the deployer choice and the log entry
        // always agree even if membership changes during the call.
        boolean clustered = helper.inACluster();
        // The guard avoids building the parameter array when trace logging is off.
        if (logger().isTraceEnabled()) {
            Object[] params = { "deploy", inRequest.getName(), Boolean.toString(clustered) };
            logger().trace( "0010.0305", params);
        }
        // Only Exception is caught here. An Error thrown outside the exercise wrappers, for
        // example by createDeployer, still reaches the caller.
        try {
            response = deploy(inRequest, clustered);
        } catch (Exception e) {
            // After this fatal entry the method falls through and returns null.
            Object[] params = { "deploy", e.getClass().getName(), e.getLocalizedMessage() };
            logger().fatal("0010.0139", params, e);
        }
        return response;
    }

    /**
     * This follows the same contract as deploy: a null request throws, and any other Exception is
     * logged and gives null. It logs at debug rather than trace.
     */
    public VirtualServiceUndeployResponse undeploy(VirtualServiceUndeployInput inRequest)
    {


        VirtualServiceUndeployResponse response = null;

        if (inRequest == null) {
            Object[] params = { "VirtualServiceUndeployResponse" };
            logger().error("0010.0301", params);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        boolean clustered = helper.inACluster();
        if (logger().isDebugEnabled()) {
            Object[] params = { "undeploy", inRequest.getName(), Boolean.toString(clustered) };
            logger().debug( "0010.0305", params   );
        }
        try {
            response = undeploy(inRequest, clustered);
        } catch (Exception e) {
            Object[] params = { "undeploy", e.getClass().getName(), e.getLocalizedMessage() };
            logger().fatal("0010.0139", params, e);
        }
        return response;

    }

    /**
     * This is the public consumer application update. A null request throws; any other Exception
     * is logged and null is returned.
     */
    public ConsumerApplicationUpdateResponse update(ConsumerApplicationUpdateInput inRequest)
    {
        ConsumerApplicationUpdateResponse response = null;

        if (inRequest == null) {
            Object[] params = { "ConsumerApplicationUpdateResponse" };
            logger().error("0010.0301", params);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        boolean clustered = helper.inACluster();

        if (logger().isTraceEnabled()) {
            Object[] params = { "update", inRequest.getName(), Boolean.toString(clustered) };
            logger().trace( "0010.0304", params);
        }
        try {
            response = update(inRequest, clustered);
        } catch (Exception e) {
            Object[] params = { "update", e.getClass().getName(), e.getLocalizedMessage() };
            logger().fatal("0010.0139", params, e);
        }
        return response;
    }

    /**
     * The cluster flag is handed to the aliases controller rather than used here to pick an
     * implementation. This class records no last-update time for alias changes.
     */
    public AliasUpdateResponse update(AliasUpdateRequest inRequest)
    {
        AliasUpdateResponse response = null;

        if (inRequest == null) {

            Object[] params = { "AliasUpdateResponse" };
            logger().error("0010.0301", params);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        boolean clustered = helper.inACluster();

        if (logger().isTraceEnabled()) {
            Object[] params = { "update", inRequest.getName(), Boolean.toString(clustered) };
            logger().trace( "0010.0304", params);
        }
        try {
            // The aliases controller is looked up on every call.
            response = AliasesBeanHelpher.getAliasesController().updateAliases(inRequest, clustered);
        } catch (Exception e) {
            Object[] params = { "update", e.getClass().getName(), e.getLocalizedMessage() };
            logger().fatal("0010.0139", params, e);
        }
        return response;
    }

    /**
     * A null request throws; any Exception from the aliases controller is logged and null is
     * returned.
     */
    public AliasRemoveResponse remove(AliasRemoveRequest inRequest)
    {
        AliasRemoveResponse response = null;

        if (inRequest == null) {
            Object[] params = { "AliasRemoveResponse"  };
            logger().error("0010.0301", params);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        boolean clustered = helper.inACluster();
        if (logger().isTraceEnabled()) {
            Object[] params = { "remove", inRequest.getName(), Boolean.toString(clustered) };
            logger().trace( "0010.0304", params);
        }
        try {
            response = AliasesBeanHelpher.getAliasesController().removeAliases(inRequest, clustered);
        } catch (Exception e) {
            Object[] params = { "remove", e.getClass().getName(), e.getLocalizedMessage() };
            logger().fatal("0010.0139", params, e);
        }
        return response;
    }

    /**
     * The trace entry uses the alias name, since this input is keyed by alias. Failures are logged
     * and give a null response.
     */
    public AliasServiceAssociationUpdateResponse update(AliasServiceAssociationUpdateInput inRequest)
    {
        AliasServiceAssociationUpdateResponse response = null;

        if (inRequest == null) {
            Object[] params = { "AliasServiceAssociationUpdateResponse" };
            logger().error("0010.0301", params);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        boolean clustered = helper.inACluster();
        if (logger().isTraceEnabled()) {
            Object[] params = { "update", inRequest.getAliasName(), Boolean.toString(clustered) };
            logger().trace( "0010.0807", params );
        }
        try {
            response = update(inRequest, clustered);
        } catch (Exception e) {
            Object[] params = { "update", e.getClass().getName(), e.getLocalizedMessage() };
            logger().fatal("0010.0139", params, e);
        }
        return response;
    }

    public ConsumerApplicationRemoveResponse remove(ConsumerApplicationRemoveInput inRequest)
    {
        ConsumerApplicationRemoveResponse response = null;

        if (inRequest == null) {

            Object[] params = { "ConsumerApplicationRemoveResponse" };
            logger().error("0010.0301", params);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        boolean clustered = helper.inACluster();
        if (logger().isTraceEnabled()) {
            Object[] params = { "remove", inRequest.getName(), Boolean.toString(clustered) };
            logger().trace( "0010.0304", params);
        }
        try {
            response = remove(inRequest, clustered);
        } catch (Exception e) {
            Object[] params = { "remove", e.getClass().getName(), e.getLocalizedMessage() };
            logger().fatal("0010.0139", params, e);
        }
        return response;
    }

    /**
     * The trace entry logs the key, not the name. A null request throws; any other Exception gives
     * null.
     */
    public ApiKeyUndeployResponse remove(ApiKeysUndeployInput inRequest)
    {
        ApiKeyUndeployResponse response = null;
        if (inRequest == null) {
            Object[] params = { "ApiKeyUndeployResponse" };
            logger().error("0010.0301", params);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params);
            throw new IllegalArgumentException(msg.getMessage());

        }

        boolean clustered = helper.inACluster();
        if (logger().isTraceEnabled()) {
            Object[] params = { "remove", inRequest.getKey(), Boolean.toString(clustered) };
            logger().trace( "0010.0304", params);
        }
        try {
            response = remove(inRequest, clustered);
        } catch (Exception e) {
            Object[] params = { "remove", e.getClass().getName(), e.getLocalizedMessage() };
            logger().fatal("0010.0139", params, e);
        }
        return response;
    }

    /**
     * The trace entry is keyed by service name. A null request throws; any other Exception is
     * logged and null is returned.
     */
    public RegisteredConsumerNamesUpdateResponse update(RegisteredConsumerNamesUpdateInput inRequest)
    {
        RegisteredConsumerNamesUpdateResponse response = null;

        if (inRequest == null) {

            Object[] params = { "RegisteredConsumerNamesUpdateResponse" };
            logger().error("0010.0301", params);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        boolean clustered = helper.inACluster();

        if (logger().isTraceEnabled()) {
            Object[] params = { "update", inRequest.getServiceName(), Boolean.toString(clustered) };
            logger().trace("0010.0314", params);
        }
        try {
            response = update(inRequest, clustered);
        } catch (Exception e) {
            Object[] params = { "update", e.getClass().getName(), e.getLocalizedMessage() };
            logger().fatal("0010.0139", params, e);
        }
        return response;
    }


    public ApiKeysDeployResponse update(ApiKeysDeployInput inRequest)
    {
        ApiKeysDeployResponse response = null;

        if (inRequest == null) {

            Object[] params = { "ApiKeysDeployResponse" };
            logger().error("0010.0301", params);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        boolean clustered = helper.inACluster();

        if (logger().isTraceEnabled()) {
            Object[] params = { "update", inRequest.getName(), Boolean.toString(clustered) };
            logger().trace( "0010.0304", params);
        }
        try {
            response = update(inRequest, clustered);
        } catch (Exception e) {
            Object[] params = { "update", e.getClass().getName(), e.getLocalizedMessage() };
            logger().fatal("0010.0139", params, e);
        }
        return response;
    }


    /**
     * A null request throws IllegalArgumentException. A failure in the distribution step is logged
     * at fatal level and null is returned.
     */
    public OAuth2ClientDeploymentResponse update(OAuth2ClientDeploymentInput inRequest) 
    {
        OAuth2ClientDeploymentResponse response = null;

        if (inRequest == null) {

            Object[] params = { "OAuth2TokenDeployResponse" };
            logger().error("0010.0301", params);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        boolean clustered = helper.inACluster();

        if (logger().isTraceEnabled()) {
            Object[] params = { "update", inRequest.getKey(), Boolean.toString(clustered) };
            logger().trace( "0010.0304", params);
        }
        try {
            // Distribute the new token information
            response = update(inRequest, clustered);
        } catch (Exception e) {
            Object[] params = { "update", e.getClass().getName(), e.getLocalizedMessage() };
            logger().fatal("0010.0139", params, e);
        }
        return response;
    }

    /**
     * A null request throws with message 0010.0836 and no error log. No trace entry is written
     * before the removal.
     */
    public OAuth2ClientUndeploymentResponse remove(OAuth2ClientUndeploymentInput nextRequest)
    {
        OAuth2ClientUndeploymentResponse response = null;
        if (nextRequest== null) {
            LocalizedMessage msg = LOG_RES.newMessage("0010.0836");
            throw new IllegalArgumentException(msg.getMessage());

        }

        boolean clustered = helper.inACluster();
        try {
            response = remove( nextRequest, clustered);
        } catch (Exception e) {
            Object[] params = { "remove", e.getClass().getName(), e.getLocalizedMessage() };
            logger().fatal("0010.0139", params, e);
        }
        return response;
    }

    /**
     * A null request throws; any Exception during removal is logged and null is returned.
     */
    public RegisteredConsumerNamesRemoveResponse remove(RegisteredConsumerNamesRemoveInput inRequest)
    {
        RegisteredConsumerNamesRemoveResponse response = null;

        if (inRequest == null) {

            Object[] params = { "RegisteredConsumerNamesRemoveResponse" };
            logger().error("0010.0301", params);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        boolean clustered = helper.inACluster();
        if (logger().isTraceEnabled()) {
            Object[] params = { "remove", inRequest.getServiceName(), Boolean.toString(clustered) };
            logger().trace( "0010.0314", params);
        }
        try {
            response = remove(inRequest, clustered);
        } catch (Exception e) {
            Object[] params = { "remove", e.getClass().getName(), e.getLocalizedMessage() };
            logger().fatal("0010.0139", params, e);
        }
        return response;
    }

    /**
     * Invoke the Registered Consumer cache updator to clear the cache for services removed
     * @param inRemovedServicesSet List of the services removed from the system.
     */

    public void clearRegisteredConsumerCache( Set<String> inRemovedServicesSet){

        // The clustered deployer is used for every name, whether or not we are in a cluster. A
        // null set throws NullPointerException; an empty set does nothing.
        ClusteredRegisteredConsumerNamesDeployer deployer = new ClusteredRegisteredConsumerNamesDeployer();
        for (String serviceName : inRemovedServicesSet) {

            deployer.clearRegisteredConsumerCache(serviceName);
        }

    }


    /**
     * Invoke the ASA cache updator to clear the cache for dependency of services removed
     * @param inRemovedServicesSet List of the services removed from the system.
     */
    public void updateASACache(Set<String> inRemovedServicesSet){
        // This collects every association that lost a service. Being a set, it never holds the
        // same association object twice.
        Collection<AssociatedServiceNames> toBeUpdated = new HashSet<AssociatedServiceNames>();
        // An empty removal set returns without reading or touching the association cache, so
        // clearCache is not called even when no associations exist.
        if(!inRemovedServicesSet.isEmpty()){
            // fetch all the Asa
            AliasServiceAssociationManager mgr = AliasesBeanHelpher.getAliasServiceAssociationManager();
            // All associations are fetched once, and every removed name is checked against this
            // one collection.
            Collection<AssociatedServiceNames> allAssociatedNames = mgr.getAllAssociatedNames();
            for (AssociatedServiceNames associatedServiceNames : allAssociatedNames) {
                // check with every service removed to get the list of ASA that needs to be modified
                 for (String serviceName : inRemovedServicesSet) {
                // getAllServices is read again for every removed name, so a second removed name
                // checks the collection after any earlier removal from the same association.
                Collection<String> allServices = associatedServiceNames.getAllServices();
               if(allServices.contains(serviceName)){
                //remove the service and add the asa
                allServices.remove(serviceName);
                // The association object is queued, not its service collection. The same
                // association matched by several removed names is held only once by the set.
                toBeUpdated.add(associatedServiceNames);
               }
            }
            }

            // The clustered association deployer is used here whatever inACluster reports.
            ClusteredAliasServiceAssociationDeployer deployer = new ClusteredAliasServiceAssociationDeployer();

            // Three outcomes are possible. If any association lost a service, only those
            // associations are sent to updateCache. If there are no associations at all,
            // clearCache is called. If associations exist but none named a removed service,
            // nothing is sent. For example, removing {A, B} with X{A, C} and Y{D} leaves X as {C}
            // and calls updateCache([X]), while Y is untouched.
            if(!toBeUpdated.isEmpty()){
            // there was some aliases dependency which needed deletion, update cache
            deployer.updateCache(toBeUpdated);

            }else if(allAssociatedNames.isEmpty()){
            // no ASA left at all
                deployer.clearCache();
            }

        }
    }

    protected VirtualServiceDeployResponse deploy(VirtualServiceDeployInput inRequest,
                                                  boolean inCacheFlag)
    {
        VirtualServiceDeployResponse response = null;

        Object[] params = { inRequest.getServiceDisplayName(), inCacheFlag };
        logger().info( "0010.0033", params);
        // Create the deployer
        VirtualServiceDeployer deployer = helper.createDeployer( inCacheFlag );
        //Now see if we can let it do its stuff
        response = exerciseDeployer(inRequest, deployer);
        // This reads the response without a null check. If the deployer returned null, the
        // NullPointerException is caught by the public deploy, which logs it and returns null, and
        // the service update time is left unchanged.
        params = new Object[]{inRequest.getServiceDisplayName(), response.getBindingEndPoints().size()};
        logger().info("0010.0036", params);
        // Only a deployment whose status the helper accepts advances the last service update time.
        // A failure response built in exerciseDeployer never does.
        if (goodDeploy(response)) {
            helper.updateLastServiceUpdateTime();
        }
        return response;
    }


    /**
     * No cluster flag is read here. The client is always created through the oAuth2Manager bean.
     */
    public OAuth2ClientRegistrationOutput generateOAuth2ClientApp(OAuth2ClientRegistrationInput inRequest)
    {
        OAuth2ClientRegistrationOutput response = null;

        if (inRequest == null) {
            Object[] params = { "generateOAuth2ClientApplication" };
            logger().error("generateOAuth2ClientApplication cannot handle null request", params);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        try {
            response = generateOAuth2ClientAppInternal(inRequest);
        } catch (Exception e) {
            Object[] params = { "generateOAuth2ClientApplication", e.getClass().getName(), e.getLocalizedMessage() };
            logger().fatal("0010.0139", params, e);
        }
        return response;
    }

    private OAuth2ClientRegistrationOutput generateOAuth2ClientAppInternal( OAuth2ClientRegistrationInput inRequest ) {
        OAuth2ClientRegistrationOutput response = null;
        // The bean is looked up on every call. A bean that is not an IOAuth2Manager raises
        // ClassCastException, which generateOAuth2ClientApp logs before returning null.
        IOAuth2Manager oauth2Manger =
                (IOAuth2Manager)ConfigUtil.getInstance().getBean("oAuth2Manager");
        response = oauth2Manger.createOAuth2Client(inRequest);
        return response;
    }

    /**
     * A new manager is built on each call, so no state carries between requests. True selects the
     * clustered subclass.
     */
    ApiKeyManager createApiKeyManager(boolean inCacheFlag) {
        ApiKeyManager returnManager = null;
        returnManager = (inCacheFlag) ? new ClusteredApiKeysManager() : new ApiKeyManager();
        return returnManager;
    }

    /**
     * A new manager is built on each call. True selects the clustered subclass.
     */
    OAuth2ClientsDeploymentManager createOAuth2TokenDeploymentManager(boolean inCacheFlag) {
        OAuth2ClientsDeploymentManager returnManager = null;
        returnManager = (inCacheFlag) ? new ClusteredOAuth2ClientsDeploymentManager(): new OAuth2ClientsDeploymentManager();
        return returnManager;
    }



    /**
     * A good status advances the consumer update time. The response is read without a null check,
     * so a null from the manager surfaces as an exception to the public update.
     */
    protected ApiKeysDeployResponse  update(ApiKeysDeployInput inRequest,
                                            boolean inCacheFlag)
    {
        ApiKeysDeployResponse response = null;

        logger().info( "0010.0306", inRequest.getName()   );

        // Create the mgr
        ApiKeyManager mgr =createApiKeyManager(inCacheFlag);
        //Now see if we can let it do its stuff
        response = exerciseUpdater(inRequest, mgr);

        Object[] params = { inRequest.getName(), response.getStatusCode() };
        logger().info( "0010.0307", params);
        if (goodUpdate( response)) {
            helper.updateLastConsumerUpdateTime();
        }
        return response;
    }


    protected OAuth2ClientDeploymentResponse  update(OAuth2ClientDeploymentInput inRequest,
                                                     boolean inCacheFlag) 
    {
        OAuth2ClientDeploymentResponse response = null;
        logger().info("0010.0758", inRequest.getKey());
        // Create the mgr
        OAuth2ClientsDeploymentManager mgr =createOAuth2TokenDeploymentManager(inCacheFlag);
        //Now see if we can let it do its stuff
        response = exerciseUpdater(inRequest, mgr);

        Object[] params = { inRequest.getName(), response.getStatusCode() };
        logger().info( "0010.0759", params);
        // OAuth2 client deployments advance the same consumer update time as API keys and consumer
        // applications.
        if (goodUpdate( response)) {
            helper.updateLastConsumerUpdateTime();
        }
        return response;
    }


    /**
     * No status is logged after the removal, and no update time is recorded.
     */
    protected OAuth2ClientUndeploymentResponse remove( OAuth2ClientUndeploymentInput inRequest, boolean inCacheFlag)
    {
        OAuth2ClientUndeploymentResponse response = null;
        // This trace call is not guarded, so the parameter array is built even when trace is off.
        logger().trace( "0010.0837", new Object[]{ inRequest.getKey(), inRequest.getClientID() });
        // Create the mgr
        OAuth2ClientsDeploymentManager mgr =createOAuth2TokenDeploymentManager(inCacheFlag);
        //Now see if we can let it do its stuff
        response = exerciseRemove(inRequest, mgr);

        return response;
    }



    /**
     * This mirrors deploy with the same deployer factory. A good status advances the last service
     * update time.
     */
    protected VirtualServiceUndeployResponse undeploy(VirtualServiceUndeployInput inRequest,
                                                      boolean inCacheFlag)
    {
        VirtualServiceUndeployResponse response = null;

        Object[] params = { inRequest.getName(), inCacheFlag };
        logger().info( "0010.0033", params);
        // Create the deployer
        VirtualServiceDeployer deployer = helper.createDeployer( inCacheFlag );
        //Now see if we can let it do its stuff
        response = exerciseUndeployer(inRequest, deployer);
        // The response is read without a null check. A null from the deployer surfaces as an
        // exception that the public undeploy logs, returning null.
        params = new Object[]{ inRequest.getName(), response.getBindingEndPoints().size() };
        logger().info( "0010.0331", params);
        if (goodUndeploy(response)) {
            helper.updateLastServiceUpdateTime();
        }
        return response;

    }

    /**
     * Were there any problems with the deployment?
     *
     * @param inResponse the response to test
     * @return true if there were no problems
     */
    protected boolean goodDeploy( VirtualServiceDeployResponse inResponse)
    {
        // A null response passes a null status to the helper, which alone decides whether that
        // counts as good.
        String status = (inResponse == null) ? null : inResponse.getStatusCode();
        return helper.goodStatus(status);
    }

    /**
     * Were there any problems with the undeployment?
     *
     * @param inResponse the response to test
     * @return true if there were no problems
     */
    protected boolean goodUndeploy( VirtualServiceUndeployResponse inResponse)
    {
        // A null response passes a null status to the helper, which decides the result.
        String status = (inResponse == null) ? null : inResponse.getStatusCode();
        return helper.goodStatus(status);
    }

    /**
     * Wrap the exercising of the deployer in a try/catch so that any
     * Throwable is turned into a failure response instead of propagating.
     *
     * @param inRequest  the request to be processed
     * @param inDeployer the deployer to use
     * @return the completed response
     */
    VirtualServiceDeployResponse exerciseDeployer(VirtualServiceDeployInput inRequest,
                                                  VirtualServiceDeployer inDeployer)
    {
        //Now see if we can let it do its stuff
        VirtualServiceDeployResponse response = null;

        // Catching Throwable means even an Error from the deployer becomes an ordinary failure
        // response. Callers then see a failed status rather than an exception.
        try {
            //use the deployer to process the request
            response = inDeployer.deploy(inRequest);
        } catch (Throwable t) {
            // If we should ever catch a throw from the deployer,
            // then create a failure response.
            Object[] params = { "exerciseDeployer", t.getClass().getName(), t.getLocalizedMessage() };
            logger().fatal("0010.0078", params, t);
            // The response text uses the same code and parameters as the fatal log entry, so both
            // report the same failure.
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params);
            // Only the failure response is built outside the try. If createResponse itself throws,
            // that reaches the public entry point, which logs it and returns null.
            response = inDeployer.createResponse(inRequest,
                                                 false,
                                                 msg.getMessage() );
        }
        return response;
    }

    /**
     * Wrap the exercising of the manager in a try/catch so that any
     * Throwable is turned into a failure response instead of propagating.
     *
     * @param inRequest  the request to be processed
     * @param inMgr the manager to use
     * @return the completed response
     */
    ApiKeysDeployResponse exerciseUpdater(ApiKeysDeployInput inRequest, ApiKeyManager inMgr)
    {
        //Now see if we can let it do its stuff
        ApiKeysDeployResponse response = null;

        try {

            // A Throwable from the manager becomes a failure response with success false. The log
            // label stays exerciseManager.
            response = inMgr.deployApiKey(inRequest);
        } catch (Throwable t) {
            // If we should ever catch a throw from the updater,
            // then create a failure response.
            Object[] params = { "exerciseManager", t.getClass().getName(), t.getLocalizedMessage() };
            logger().fatal("0010.0078", params, t);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params);
            response = inMgr.createKeyDeployResponse(inRequest,
                                                     false,
                                                     msg.getMessage() );
        }
        return response;
    }

    /**
     * Wrap the processing of the updater in a try/catch so that any
     * Throwable is turned into a failure response instead of propagating.
     *
     * @param inRequest  the request to be processed
     * @param inMgr the deployer to use
     * @return the completed response
     */
    AliasServiceAssociationUpdateResponse exerciseUpdater(AliasServiceAssociationUpdateInput inRequest, AliasServiceAssociationDeployer inMgr)
    {
        //Now see if we can let it do its stuff
        AliasServiceAssociationUpdateResponse response = null;

        try {

            // Any Throwable here becomes a failure response built by the same deployer.
            response = inMgr.update(inRequest);
        } catch (Throwable t) {
            // If we should ever catch a throw from the updater,
            // then create a failure response.
            Object[] params = { "exerciseManager", t.getClass().getName(), t.getLocalizedMessage() };
            logger().fatal("0010.0078", params, t);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params);
            response = inMgr.createResponse(inRequest,
                                            false,
                                            msg.getMessage() );
        }
        return response;
    }

    /**
     * Wrap the processing of the remover in a try/catch so that any
     * Throwable is turned into a failure response instead of propagating.
     *
     * @param inRequest  the request to be processed
     * @param inMgr the manager to use
     * @return the completed response
     */
    OAuth2ClientUndeploymentResponse exerciseRemove(OAuth2ClientUndeploymentInput inRequest, OAuth2ClientsDeploymentManager inMgr)
    {
        //Now see if we can let it do its stuff
        OAuth2ClientUndeploymentResponse response = null;

        try { 

            // Any Throwable from the undeployment becomes a failure response with success false.
            response = inMgr.undeployOAuth2ClientID(inRequest);
        } catch (Throwable t) {
            // If we should ever catch a throw from the updater,
            // then create a failure response.
            Object[] params = { "exerciseManager", t.getClass().getName(), t.getLocalizedMessage() };
            logger().fatal("0010.0078", params, t);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params);
            response = inMgr.createUnDeployResponse(inRequest,false, msg.getMessage() );
        }
        return response;
    }

    /**
     * Wrap the processing of the updater in a try/catch so that any
     * Throwable is turned into a failure response instead of propagating.
     *
     * @param inRequest  the request to be processed
     * @param inMgr the manager to use
     * @return the completed response
     */
    OAuth2ClientDeploymentResponse  exerciseUpdater(OAuth2ClientDeploymentInput inRequest, OAuth2ClientsDeploymentManager inMgr)   
    {
        //Now see if we can let it do its stuff
        OAuth2ClientDeploymentResponse response = null;

        try {
            // Any Throwable from the deployment becomes a failure response with success false.
            response = inMgr.deployOAuth2Client(inRequest);
        } catch (Throwable t) {
            // If we should ever catch a throw from the updater,
            // then create a failure response.
            Object[] params = { "exerciseManager", t.getClass().getName(), t.getLocalizedMessage() };
            logger().fatal("0010.0078", params, t);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params);
            response = inMgr.createDeployResponse(inRequest,false, msg.getMessage() );
        }
        return response;
    }



    /**
     * Wrap the exercising of the undeployer in a try/catch so that any
     * Throwable is turned into a failure response instead of propagating.
     *
     * @param inRequest  the request to be processed
     * @param inDeployer the deployer to use
     * @return the completed response
     */
    VirtualServiceUndeployResponse exerciseUndeployer(VirtualServiceUndeployInput inRequest,
                                                      VirtualServiceDeployer inDeployer)
    {
        //Now see if we can let it do its stuff
        VirtualServiceUndeployResponse response = null;

        // Any Throwable from the deployer becomes a failure response built by the same deployer.
        try {
            //use the deployer to process the request
            response = inDeployer.undeploy(inRequest);
        } catch (Throwable t) {
            // If we should ever catch a throw from the deployer,
            // then create a failure response.
            Object[] params = { "exerciseUndeployer", t.getClass().getName(), t.getLocalizedMessage() };
            logger().fatal("0010.0078", params, t);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params);
            response = inDeployer.createResponse(inRequest,
                                                 false,
                                                 msg.getMessage() );
        }
        return response;
    }

    /**
     * A good status advances the last consumer update time.
     */
    protected ConsumerApplicationUpdateResponse update(ConsumerApplicationUpdateInput inRequest,
                                                       boolean inCacheFlag)
    {
        ConsumerApplicationUpdateResponse response = null;

        logger().info( "0010.0306", inRequest.getName());
        // Create the mgr
        ConsumerApplicationManager mgr = createConsumerManager(inCacheFlag);
        //Now see if we can let it do its stuff
        response = exerciseUpdater(inRequest, mgr);

        Object[] params = { inRequest.getName(), response.getStatusCode() };
        logger().info( "0010.0307", params);
        if (goodUpdate( response)) {
            helper.updateLastConsumerUpdateTime();
        }
        return response;
    }

    /**
     * Unlike the consumer paths, an association update records no last-update time.
     */
    protected AliasServiceAssociationUpdateResponse update(AliasServiceAssociationUpdateInput  inRequest,
                                                           boolean inCacheFlag)
    {
        AliasServiceAssociationUpdateResponse response = null;

        logger().info( "0010.0808", inRequest.getAliasName());
        // Create the mgr
        AliasServiceAssociationDeployer mgr = createAliasServiceAssociationManager(inCacheFlag);
        //Now see if we can let it do its stuff
        response = exerciseUpdater(inRequest, mgr);

        Object[] params = { inRequest.getAliasName(), response.getStatusCode() };
        logger().info( "0010.0809", params);
        return response;
    }


    /**
     * A good status advances the last consumer update time.
     */
    protected ConsumerApplicationRemoveResponse remove(ConsumerApplicationRemoveInput inRequest,
                                                                        boolean inCacheFlag)
    {
        ConsumerApplicationRemoveResponse response = null;
        logger().info( "0010.0339", inRequest.getName() );
        ConsumerApplicationManager mgr = createConsumerManager(inCacheFlag);
        //Now see if we can let it do its stuff
        response = exerciseRemover(inRequest, mgr);
        Object[] params = { inRequest.getName(), response.getStatusCode() };
        logger().info( "0010.0338", params);
        if (goodRemove( response)) {
            helper.updateLastConsumerUpdateTime();
        }
        return response;

    }

    /**
     * API key removal records no last-update time. Its start entry logs the name and its end entry
     * logs the key.
     */
    protected ApiKeyUndeployResponse remove(ApiKeysUndeployInput inRequest,
                                                                        boolean inCacheFlag)
    {
        ApiKeyUndeployResponse response = null;
        logger().info( "0010.0339", inRequest.getName() );
        ApiKeyManager mgr = createApiKeyManager(inCacheFlag);
        //Now see if we can let it do its stuff
        response = exerciseRemover(inRequest, mgr);
        Object[] params = { inRequest.getKey(), response.getStatusCode() };
        logger().info( "0010.0338", params);
        return response;
    }

    /**
     * Wrap the processing of the remover in a try/catch so that any
     * Throwable is turned into a failure response instead of propagating.
     *
     * @param inRequest  the request to be processed
     * @param inMgr the manager to use
     * @return the completed response
     */
    ConsumerApplicationRemoveResponse exerciseRemover(ConsumerApplicationRemoveInput inRequest, ConsumerApplicationManager inMgr)
    {
        //Now see if we can let it do its stuff
        ConsumerApplicationRemoveResponse response = null;

        // Any Throwable from the manager becomes a failure response with success false.
        try {
            response = inMgr.remove(inRequest);
        } catch (Throwable t) {
            // If we should ever catch a throw from the remover,
            // then create a failure response.
            Object[] params = { "exerciseRemover", t.getClass().getName(), t.getLocalizedMessage() };
            logger().fatal("0010.0078", params, t);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params);
            response = inMgr.createResponse(inRequest,
                                                     false,
                                                     msg.getMessage() );
        }
        return response;
    }

    /**
     * A new manager is built on each call. True selects the clustered subclass.
     */
    ConsumerApplicationManager createConsumerManager(boolean inCacheFlag)
    {
        ConsumerApplicationManager returnManager = null;
        returnManager = (inCacheFlag) ? new ClusteredConsumerManager() : new ConsumerApplicationManager();
        return returnManager;
    }

    /**
     * A new deployer is built on each call. True selects the clustered subclass.
     */
    AliasServiceAssociationDeployer createAliasServiceAssociationManager(boolean inCacheFlag)
    {
        AliasServiceAssociationDeployer mgr = null;
        if(inCacheFlag){
            mgr = new ClusteredAliasServiceAssociationDeployer();
        }else{
            mgr = new AliasServiceAssociationDeployer();
        }
        return mgr;
    }

    /**
     * Wrap the processing of the updater in a try/catch so that any
     * Throwable is turned into a failure response instead of propagating.
     *
     * @param inRequest  the request to be processed
     * @param inMgr the manager to use
     * @return the completed response
     */
    ConsumerApplicationUpdateResponse exerciseUpdater(ConsumerApplicationUpdateInput inRequest, ConsumerApplicationManager inMgr)
    {
        //Now see if we can let it do its stuff
        ConsumerApplicationUpdateResponse response = null;

        try {

            response = inMgr.update(inRequest);
        } catch (Throwable t) {
            // If we should ever catch a throw from the updater,
            // then create a failure response.
            Object[] params = { "exerciseManager", t.getClass().getName(), t.getLocalizedMessage() };
            logger().fatal("0010.0078", params, t);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params);
            response = inMgr.createResponse(inRequest,
                                            false,
                                            msg.getMessage() );
        }
        return response;
    }

    /**
     * Wrap the processing of the remover in a try/catch so that any
     * Throwable is turned into a failure response instead of propagating.
     *
     * @param inRequest  the request to be processed
     * @param inMgr the manager to use
     * @return the completed response
     */
    ApiKeyUndeployResponse exerciseRemover(ApiKeysUndeployInput inRequest, ApiKeyManager inMgr)
    {
        //Now see if we can let it do its stuff
        ApiKeyUndeployResponse response = null;

        // Any Throwable from the manager becomes a failure response with success false.
        try {

            response = inMgr.undeployApiKey(inRequest);
        } catch (Throwable t) {
            // If we should ever catch a throw from the remover,
            // then create a failure response.
            Object[] params = { "exerciseRemover", t.getClass().getName(), t.getLocalizedMessage() };
            logger().fatal("0010.0078", params, t);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params);
            response = inMgr.createKeyUndeployResponse(inRequest,
                                            false,
                                            msg.getMessage() );
        }
        return response;
    }


    /**
     * Were there any problems with the update?
     *
     * @param inResponse the response to test
     * @return true if there were no problems
     */
    protected boolean goodUpdate( ConsumerApplicationUpdateResponse inResponse)
    {
        String status = (inResponse == null) ? null : inResponse.getStatusCode();
        return helper.goodStatus(status);
    }

    /**
     * Were there any problems with the removal?
     *
     * @param inResponse the response to test
     * @return true if there were no problems
     */
    protected boolean goodRemove( ConsumerApplicationRemoveResponse inResponse)
    {
        String status = (inResponse == null) ? null : inResponse.getStatusCode();
        return helper.goodStatus(status);
    }

    /**
     * A good status advances the registered consumer names update time, which is separate from the
     * consumer update time.
     */
    protected RegisteredConsumerNamesUpdateResponse update(RegisteredConsumerNamesUpdateInput inRequest, boolean inCacheFlag)
    {
        RegisteredConsumerNamesUpdateResponse response = null;

        logger().info( "0010.0315", inRequest.getServiceName());
        // Create the deployer
        RegisteredConsumerNamesDeployer deployer = createConsumerNamesDeployer(inCacheFlag);
        //Now see if we can let it do its stuff
        response = exerciseUpdater(inRequest, deployer);
        Object[] params = { inRequest.getServiceName(), response.getStatusCode() };
        logger().info( "0010.0334", params);
        if (goodUpdate( response)) {
            helper.updateLastRegisteredConsumerNamesUpdateTime();
        }
        return response;
    }

    /**
     * A good status advances the registered consumer names update time. The start and end log
     * codes are the same ones used by update.
     */
    protected RegisteredConsumerNamesRemoveResponse remove(RegisteredConsumerNamesRemoveInput inRequest, boolean inCacheFlag)
    {
        RegisteredConsumerNamesRemoveResponse response = null;

        logger().info( "0010.0315", inRequest.getServiceName());
        // Create the deployer
        RegisteredConsumerNamesDeployer deployer = createConsumerNamesDeployer(inCacheFlag);
        //Now see if we can let it do its stuff
        response = exerciseRemover(inRequest, deployer);
        Object[] params = { inRequest.getServiceName(), response.getStatusCode() };
        logger().info( "0010.0334", params);
        if (goodRemove( response)) {
            helper.updateLastRegisteredConsumerNamesUpdateTime();
        }
        return response;
    }


    /**
     * Create the RegisteredConsumerNames Deployer to use depending upon whether we are running in a cluster or not.
     * @param inCacheFlag has the value of true if running cluster
     * @return the RegisteredConsumerNamesDeployer appropriate to our environment
     */
    RegisteredConsumerNamesDeployer createConsumerNamesDeployer(boolean inCacheFlag)
    {
        RegisteredConsumerNamesDeployer returnDeployer = null;
        // A new deployer is built on each call. True selects the clustered subclass.
        returnDeployer = (inCacheFlag) ? new ClusteredRegisteredConsumerNamesDeployer() : new RegisteredConsumerNamesDeployer();
        return returnDeployer;
    }

    /**
     * Wrap the processing of the updater in a try/catch so that any
     * Throwable is turned into a failure response instead of propagating.
     *
     * @param inRequest  the request to be processed
     * @param inDeployer the deployer to use
     * @return the completed response
     */
    RegisteredConsumerNamesUpdateResponse exerciseUpdater(RegisteredConsumerNamesUpdateInput inRequest,
                                                          RegisteredConsumerNamesDeployer inDeployer)
    {
        //Now see if we can let it do its stuff
        RegisteredConsumerNamesUpdateResponse response = null;

        try {

            // Any Throwable from the deployer becomes a failure response with success false.
            response = inDeployer.update(inRequest);
        } catch (Throwable t) {
            // If we should ever catch a throw from the updater,
            // then create a failure response.
            Object[] params = { "exerciseManager", t.getClass().getName(), t.getLocalizedMessage() };
            logger().fatal("0010.0078", params, t);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params);
            response = inDeployer.createResponse(inRequest,
                                                 false,
                                                 msg.getMessage() );
        }
        return response;
    }

    /**
     * Wrap the processing of the remover in a try/catch so that any
     * Throwable is turned into a failure response instead of propagating.
     *
     * @param inRequest  the request to be processed
     * @param inDeployer the deployer to use
     * @return the completed response
     */
    RegisteredConsumerNamesRemoveResponse exerciseRemover(RegisteredConsumerNamesRemoveInput inRequest,
                                                          RegisteredConsumerNamesDeployer inDeployer)
    {
        //Now see if we can let it do its stuff
        RegisteredConsumerNamesRemoveResponse response = null;

        try {
            // Any Throwable from the deployer becomes a failure response with success false.
            response = inDeployer.remove(inRequest);
        } catch (Throwable t) {
            // If we should ever catch a throw from the remover,
            // then create a failure response.
            Object[] params = { "exerciseRemover", t.getClass().getName(), t.getLocalizedMessage() };
            logger().fatal("0010.0078", params, t);
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params);
            response = inDeployer.createResponse(inRequest,
                                                 false,
                                                 msg.getMessage() );
        }
        return response;
    }

    /**
     * Were there any problems with the update?
     *
     * @param inResponse the response to test
     * @return true if there were no problems
     */
    protected boolean goodUpdate( RegisteredConsumerNamesUpdateResponse inResponse)
    {
        String status = (inResponse == null) ? null : inResponse.getStatusCode();
        return helper.goodStatus(status);
    }

    /**
     * Were there any problems with the removal?
     *
     * @param inResponse the response to test
     * @return true if there were no problems
     */
    protected boolean goodRemove( RegisteredConsumerNamesRemoveResponse inResponse)
    {
        String status = (inResponse == null) ? null : inResponse.getStatusCode();
        return helper.goodStatus(status);
    }

    /**
     * Get the logger to use, re-using the LOG_RES
     *
     * @return the logger to use
     */
    WmJournalLogger logger()
    {
        // Logging goes through BaseClusterDeploymentHelper's resources, while the local LOG_RES
        // only builds exception and response messages.
        return BaseClusterDeploymentHelper.LOG_RES.logger();
    }


}
