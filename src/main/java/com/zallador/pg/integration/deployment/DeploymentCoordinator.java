/*
 * Runs deployment batches and OAuth2 client registration batches through a lazily created
 * singleton. processRequests rejects a null batch, then calls a fixed sequence of private steps on
 * one shared ConsolidatedResponses. Each step reads one request collection, passes each request to
 * a ClusterNotifyDeploymentHelper, adds the helper's result to the responses, and logs a debug
 * message when the collection is empty. Three steps detect revoked OAuth2 clients together:
 * storeOAuth2ConsumersKeys snapshots consumer keys into the request object, deployOAuth2Clients
 * records deployed client IDs per service in the responses, and removeRevokedOAuth2Clients
 * compares the two, undeploys the rest and clears the record. processOAuth2ClientRegRequests
 * handles registration batches with their own request and response types.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.consumers.oauth2.OAuth2ConsumerManager;
import com.zallador.pg.integration.deployment.cluster.ClusterNotifyDeploymentHelper;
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
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class coordinates the requests to deploy and undeploy APIs.  The requests are passed 
 * in as ConsolidatedRequests. This class will not serve any of the APIs itself. It 
 * will only forward the work to a deployment helper and will consolidate the responses.  
 */
public class DeploymentCoordinator {

  // logging resources
  static final PGLoggingResources LOG_RES = 
      new PGLoggingResources(DeploymentCoordinator.class, PGLoggingResources.LoggingFacility.CORE);

  
  /**
   * Holds the only instance; null until the first getInstance call creates it.
   */
  private static DeploymentCoordinator theInstance = null;
  
  // singleton DeploymentCoordinator
  private DeploymentCoordinator() {
  }

  /**
   * Returns the singleton instance of the DeploymentCoordinator class
   * 
   * @return  The instance of the DeploymentCoordinator
   */
  public static DeploymentCoordinator getInstance() {
    // Creates the instance on the first call only; every later call returns that same object.
    if (theInstance == null) {
      theInstance = new DeploymentCoordinator();
    }
    return theInstance;
  }

  /**
   * This method loops through all consolidated inRequests and processes them in the 
   * appropriate manner(creating a response using a helper).
   * 
   * @param inRequests The requests to be processed
   * @return The responses to each request
   */
  public ConsolidatedResponses processRequests(ConsolidatedRequests inRequests) {
    // A new helper is built for each batch; the overload below lets a caller pass its own helper
    // instead.
    ClusterNotifyDeploymentHelper helper = new ClusterNotifyDeploymentHelper();
    return processRequests(inRequests, helper);
  }
  
  /**
   * This method processes consolidated inRequests (use the specified deployment helper).
   * 
   * @param inRequests The requests to be processed
   * @param helper     The helper used to perform the processing
   * @return The responses to each request
   */
  public ConsolidatedResponses processRequests(ConsolidatedRequests inRequests, 
      ClusterNotifyDeploymentHelper helper) {
    // A null batch is logged and rejected with IllegalArgumentException before any responses
    // object exists, so nothing reaches the helper.
    validateInput(inRequests);
    ConsolidatedResponses responses = new ConsolidatedResponses();
    
    // The steps below run one after another against the same responses object, each handling one
    // kind of request; the OAuth2 steps near the end depend on running in this order.
    updateConsumerApplications(inRequests, responses, helper);    
    
    updateAliases(inRequests, responses, helper); 
  
    deployServices(inRequests, responses, helper);

    updateRegisteredConsumerNames(inRequests, responses, helper);

    removeRegisteredConsumerNames(inRequests, responses, helper);
    
    undeployOAuth2Clients(inRequests, responses, helper);
    
    undeployServices(inRequests, responses, helper);
    
    removeConsumerApplications(inRequests, responses, helper);
    
    deployApiKeys(inRequests, responses, helper);
    
    undeployApiKeys(inRequests, responses, helper);
    
    // Remember the OAuth2 consumers of the deployed services so revoked clients can be detected later
    storeOAuth2ConsumersKeys(inRequests);

    // Fills the responses' OAuth2ClientIDMap, which removeRevokedOAuth2Clients reads; if this ran
    // after that step, the map would still be empty and the other comparison branch would be
    // taken.
    deployOAuth2Clients(inRequests, responses, helper);
    
    updateAliasServicesAssociation(inRequests, responses, helper);
    
    removeAliases(inRequests, responses, helper);
    
    // Runs last among the OAuth2 steps, because it needs both the snapshot stored above and the
    // client IDs recorded by deployOAuth2Clients.
    removeRevokedOAuth2Clients(inRequests, responses, helper);
    
    return responses;
  }

  /**
   * For each virtual service deploy request, gathers the list that the registered consumer names
   * manager returns for the service key into one list. Later code matches these entries against
   * consumer keys. Services with no entry are skipped, and an entry listed for two services
   * appears twice.
   */
  private void storeOAuth2ConsumersKeys(ConsolidatedRequests inRequests) {
    List<String> allConsumersForServiceMed = new ArrayList<> ();
    RegisteredConsumerNamesManager rcnMgr = RegisteredConsumerNamesManager.getInstance();

    Collection<VirtualServiceDeployInput> virtualServiceDeployRequests = inRequests.getVirtualServiceDeployRequests();

    for (VirtualServiceDeployInput virtualServiceDeployInput : virtualServiceDeployRequests) {
      // The lookup is made once for the null check and again to add the result; a null result
      // means the service has nothing registered and adds nothing.
      if (rcnMgr.getAllClientIDsForService(virtualServiceDeployInput.getKey()) != null) {
        allConsumersForServiceMed.addAll(rcnMgr.getAllClientIDsForService(virtualServiceDeployInput.getKey()));
      }
    }
    
    // Stored on the request object so the else branch of removeRevokedOAuth2Clients can read this
    // snapshot after the later steps have run.
    inRequests.setAllOAuth2ConsumersFromRequest(allConsumersForServiceMed);
  }
  
  /**
   * Decides which OAuth2 clients to undeploy as revoked. If no client IDs were recorded in this
   * batch, every OAuth2 consumer registered for a deployed service is undeployed. Otherwise every
   * consumer in the stored snapshot whose client ID was not deployed again is undeployed. Either
   * way each undeploy goes through undeployRevokedOAuth2Clients.
   */
  private void removeRevokedOAuth2Clients(ConsolidatedRequests inRequests, ConsolidatedResponses responses, 
      ClusterNotifyDeploymentHelper helper) {
    // When no bean named consumerManager is found, the method returns at once, so neither
    // undeploys nor the clearing of the client ID map at the end take place.
    ConsumerManager bean = (ConsumerManager) ConfigUtil.getInstance().getBean("consumerManager");
    if (bean == null) return;
    
    OAuth2ConsumerManager oAuthConsumerManager = bean.getOAuthConsumerManager();
    RegisteredConsumerNamesManager rcnMgr = RegisteredConsumerNamesManager.getInstance();
    
    Map<String,List<String>> oAuth2ClientIDMap = responses.getOAuth2ClientIDMap();
    
    // The map stays empty when deployOAuth2Clients added nothing in this batch. This branch reads
    // the registered consumer names again at this point instead of using the stored snapshot.
    if (oAuth2ClientIDMap.isEmpty()) {
      // Keyed by consumer key, so a consumer listed for several deployed services is undeployed
      // only once; for example, services A and B both listing consumer c1 yield one entry c1
      // mapped to c1's client ID.
      Map<String,String> oauth2ClientIDMapToDel = new HashMap<>();
      Collection<VirtualServiceDeployInput> virtualServiceDeployRequests = inRequests.getVirtualServiceDeployRequests();
      
      Collection<Consumer> allOAuth2ConsumerWithClientIDs = oAuthConsumerManager.getAllOAuth2ConsumerWithClientIDs();
      
      for (VirtualServiceDeployInput virtualServiceDeployInput : virtualServiceDeployRequests) {
        List<String> allConsumersForServiceMed = rcnMgr.getAllClientIDsForService(virtualServiceDeployInput.getKey());
        
        if (allConsumersForServiceMed != null) {
          
          for (String consumerKey : allConsumersForServiceMed) {
            // Scans every OAuth2 consumer for each registered key and keeps only consumers whose
            // key matches.
            for (Consumer consumer : allOAuth2ConsumerWithClientIDs) {
              if (consumerKey.equals(consumer.getKey())) {
                oauth2ClientIDMapToDel.put(consumer.getKey(), consumer.getOAuth2ClientID());
              }
            }
          }
        }
      }      
      
      Set<Map.Entry<String, String>> entrySet = oauth2ClientIDMapToDel.entrySet();
      // Each collected consumer gives exactly one undeploy request and response.
      for (Map.Entry<String, String> consumer : entrySet) {
        undeployRevokedOAuth2Clients(inRequests, responses, helper, consumer.getKey(), consumer.getValue());
      }
    } else {
      // Client IDs deployed in this batch, flattened across all services; for example, a map
      // {S1:[a], S2:[b,c]} gives [a, b, c].
      Set<Map.Entry<String, List<String>>> entrySet = oAuth2ClientIDMap.entrySet();
      List<String> allDeployedClientIDs = new ArrayList<>();
      for (List<String> clientIDs : oAuth2ClientIDMap.values()) {
        allDeployedClientIDs.addAll(clientIDs);
      }
      // Every pass of the loop below builds the same candidate list, so this set is what stops a
      // client ID from being undeployed once per map entry; add returns false for an ID already
      // handled.
      Set<String> undeployedClientIDs = new HashSet<>();

      // The candidates come from every consumer collected by storeOAuth2ConsumersKeys, not just
      // those of this entry's service. Each candidate is checked against the client IDs deployed
      // for all services in this batch.
      for (Map.Entry<String, List<String>> entry : entrySet) {
        
        List<String> allClientIDsForServiceMed = new ArrayList<> ();
        
        Collection<Consumer> allOAuth2ConsumerWithClientIDs = oAuthConsumerManager.getAllOAuth2ConsumerWithClientIDs();
        
        // Reads the snapshot taken by storeOAuth2ConsumersKeys before the OAuth2 deploy step ran.
        for (String consumerKey : inRequests.getAllOAuth2ConsumersFromRequest()) {
          for (Consumer consumer : allOAuth2ConsumerWithClientIDs) {
            if (consumerKey.equals(consumer.getKey())) {
              allClientIDsForServiceMed.add(consumer.getOAuth2ClientID());
            }
          }
        }

        // Refers to the same flattened list, so each candidate is compared with client IDs from
        // every service in the batch, not only this entry's service.
        List<String> allCientIDsForService = allDeployedClientIDs;

        for (String clientIDMed : allClientIDsForServiceMed) {

          // The consumer is looked up again by client ID, and the key and client ID passed to the
          // undeploy come from that consumer.
          Consumer oAuth2ConsumerWithClientId = oAuthConsumerManager.getOAuth2ConsumerWithClientId(clientIDMed);
          String oAuth2ClientID = oAuth2ConsumerWithClientId.getOAuth2ClientID();
          String OAuth2ClientIDKey = oAuth2ConsumerWithClientId.getKey();

          // A client ID that was not deployed again for any service is treated as revoked.
          if (!allCientIDsForService.contains(oAuth2ClientID) && undeployedClientIDs.add(oAuth2ClientID)) {
            
            // Example: the snapshot holds consumers c1 with client x and c2 with client y, and
            // only x was deployed; y is undeployed once under key c2, and x is left alone.
            undeployRevokedOAuth2Clients(inRequests, responses, helper, OAuth2ClientIDKey, oAuth2ClientID);
          }
        }
      }            
    }
    
    // Reached from both branches once the comparison is finished.
    responses.clearOAuth2ClientIDMap();
  }

  /**
   * Adds the undeploy request to inRequests, sends only this request to the helper and adds its
   * response.
   */
  private void undeployRevokedOAuth2Clients(ConsolidatedRequests inRequests,
      ConsolidatedResponses responses, ClusterNotifyDeploymentHelper helper, String OAuth2ClientIDKey, String oAuth2ClientID) {
    OAuth2ClientUndeploymentInput oAuth2ClientUndeploymentInput = new OAuth2ClientUndeploymentInput();
    oAuth2ClientUndeploymentInput.setKey(OAuth2ClientIDKey);
    oAuth2ClientUndeploymentInput.setClientID(oAuth2ClientID);
    // Added to inRequests after undeployOAuth2Clients has already sent that collection, so the
    // helper call below is the only time this request is sent.
    inRequests.addOAuth2ClientUndeployRequests(oAuth2ClientUndeploymentInput);
    OAuth2ClientUndeploymentResponse nextResp = helper.remove(oAuth2ClientUndeploymentInput);
    responses.addOAuth2ClientUndeployResponses(nextResp);
  }

  /**
   * This method loops through all consolidated OAuth2 clients registration inRequests and processes them
   * in the appropriate manner (creating a response using a helper).
   * 
   * @param inRequests The OAuth2 clients registration  requests to be processed
   * @return The responses to each request
   */
  public ConsolidatedOAuth2ClientRegistrationResponses 
                                processOAuth2ClientRegRequests(ConsolidatedOAuth2ClientRegistrationRequests inRequests) {
    // A null registration batch is logged with the same message key as processRequests and
    // rejected before any helper is built.
    validateOAuth2ClientRegInput(inRequests);
    // There is no overload that takes a helper, so each registration batch uses a new one.
    ClusterNotifyDeploymentHelper helper = new ClusterNotifyDeploymentHelper();
    ConsolidatedOAuth2ClientRegistrationResponses responses = new ConsolidatedOAuth2ClientRegistrationResponses();
    generateOAuth2ClientApp(inRequests, responses, helper);
    return responses;
  }
  
  /**
   * Sends each registration request to the helper in the collection's iteration order and adds one
   * output per request; an empty collection only logs a debug message.
   */
  private void generateOAuth2ClientApp(ConsolidatedOAuth2ClientRegistrationRequests inRequests,
      ConsolidatedOAuth2ClientRegistrationResponses inResponses,
      ClusterNotifyDeploymentHelper helper) {
    
    Collection<OAuth2ClientRegistrationInput> requests = inRequests.getOauth2ClientRegRequests();
    
    if (requests.size() > 0) {
      for (OAuth2ClientRegistrationInput nextRequest : requests) {
        OAuth2ClientRegistrationOutput nextResp = helper.generateOAuth2ClientApp(nextRequest);
        inResponses.addOAuth2ClientRegistrationResponses(nextResp);
      }      
    } else {
      LOG_RES.logger().debug("0010.0740");  // not usual but not impossible for this operation
    }
  }

  /**
   * Sends each API key undeploy request to the helper's remove. It runs right after deployApiKeys
   * in the batch sequence and logs the same debug key as generateOAuth2ClientApp when there is
   * nothing to do.
   */
  private void undeployApiKeys(ConsolidatedRequests inRequests, 
                               ConsolidatedResponses inResponses, 
                               ClusterNotifyDeploymentHelper helper) {
    Collection<ApiKeysUndeployInput> removeRequests = inRequests.getApiKeyUndeployRequests();
    
    if (removeRequests.size() > 0) {
      for (ApiKeysUndeployInput nextRequest : removeRequests) {
        ApiKeyUndeployResponse nextResp = helper.remove(nextRequest);
        inResponses.addApiKeyUndeployResponses(nextResp);
      }      
    } else {
      LOG_RES.logger().debug("0010.0740");  // not usual but not impossible for this operation
    }
  }
  
  /**
   * Sends each API key deploy request to the helper's update and adds one response per request.
   */
  private void deployApiKeys(ConsolidatedRequests inRequests, 
                             ConsolidatedResponses inResponses, 
                             ClusterNotifyDeploymentHelper inHelper) {
    Collection<ApiKeysDeployInput> updateRequests = inRequests.getApiKeyDeployRequests();
    
    if (updateRequests.size() > 0) {
      for (ApiKeysDeployInput nextRequest : updateRequests) {
        ApiKeysDeployResponse nextResp = inHelper.update(nextRequest);
        inResponses.addApiKeyDeployResponses(nextResp);
      }      
    } else {
      LOG_RES.logger().debug("0010.0735");  // not usual but not impossible for this operation
    }
  }
  
   /**
    * Deploys each OAuth2 client and records its client ID under the request's service name. The ID
    * is recorded whatever nextResp contains, and this record is what removeRevokedOAuth2Clients
    * treats as deployed.
    */
   private void deployOAuth2Clients(ConsolidatedRequests inRequests,
      ConsolidatedResponses inResponses,
      ClusterNotifyDeploymentHelper inHelper) {
    Collection<OAuth2ClientDeploymentInput> updateRequests = inRequests.getOAuth2ClientsDeployRequests();
    
    if (updateRequests.size() > 0) {
      for (OAuth2ClientDeploymentInput nextRequest : updateRequests) {
        OAuth2ClientDeploymentResponse nextResp = inHelper.update(nextRequest);
        
        //add the client into the OAuth2ClientIDMap to retrieve it later to compare
        List<String> oauth2ClientIds = inResponses.getOAuth2ClientIDMap().get(nextRequest.getServiceName());
        // The first client seen for a service starts a new list.
        if (oauth2ClientIds == null)
          oauth2ClientIds = new ArrayList<>();
        oauth2ClientIds.add(nextRequest.getClientId());
        // For a service seen earlier, the same list is stored again. Example: two requests for
        // service S with client IDs a and b leave S mapped to [a, b].
        inResponses.addOAuth2ClientID(nextRequest.getServiceName(), oauth2ClientIds);
        
        inResponses.addOAuth2ClientDeployResponses(nextResp);
      }
    } else {
      LOG_RES.logger().debug("0010.0757");  // not usual but not impossible for this operation
    }
  }

     
  /**
   * Sends only the undeploy requests present in the batch when this step runs; revoked clients
   * found later are sent individually by undeployRevokedOAuth2Clients.
   */
  private void undeployOAuth2Clients(ConsolidatedRequests inRequests, 
                                  ConsolidatedResponses responses, 
                                  ClusterNotifyDeploymentHelper helper) {
    Collection<OAuth2ClientUndeploymentInput> removeRequests = inRequests.getOAuth2ClientsUndeployRequests();
    
    if (removeRequests.size() > 0) {
      for (OAuth2ClientUndeploymentInput nextRequest : removeRequests) {
        OAuth2ClientUndeploymentResponse nextResp = helper.remove(nextRequest);
        responses.addOAuth2ClientUndeployResponses(nextResp);
      }      
    } else {
      LOG_RES.logger().debug("0010.0835");  // not usual but not impossible for this operation
    }
  }

  /**
   * Rejects a null batch; the collections inside it are not checked here.
   */
  private void validateInput(ConsolidatedRequests inRequests) {
    if (inRequests == null) {
      LOG_RES.logger().error("0010.0308");
      LocalizedMessage msg = LOG_RES.newMessage("0010.0308");
      throw new IllegalArgumentException(msg.getMessage());
    }
  }
  
  // Requires that the passed in requests are non-null
  private void validateOAuth2ClientRegInput(ConsolidatedOAuth2ClientRegistrationRequests inRequests) {
    if (inRequests == null) {
      LOG_RES.logger().error("0010.0308");
      LocalizedMessage msg = LOG_RES.newMessage("0010.0308");
      throw new IllegalArgumentException(msg.getMessage());
    }
  }

  /**
   * The first step of the sequence, so consumer applications are updated before any alias, service
   * or API key work is forwarded.
   */
  private void updateConsumerApplications(ConsolidatedRequests inRequests, 
                                          ConsolidatedResponses inResponses, 
                                          ClusterNotifyDeploymentHelper inHelper) {
    Collection<ConsumerApplicationUpdateInput> updateRequests = inRequests.getConsumerApplicationUpdateRequests();
    
    if (updateRequests.size() > 0) {
      for (ConsumerApplicationUpdateInput nextRequest : updateRequests) {
        ConsumerApplicationUpdateResponse nextResp = inHelper.update(nextRequest);
        inResponses.addConsumerApplicationUpdateResponse(nextResp);
      }      
    } else {
      LOG_RES.logger().debug("0010.0312");  // not usual but not impossible for this operation
    }
  }
  
  /**
   * Sends each alias update request to the helper before services are deployed, and adds one
   * response per request.
   */
  private void updateAliases(ConsolidatedRequests inRequests, 
                             ConsolidatedResponses responses, 
                             ClusterNotifyDeploymentHelper helper) {
    Collection<AliasUpdateRequest> updateRequests = inRequests.getAliasUpdateRequests();
    
    if (updateRequests.size() > 0) {
      for (AliasUpdateRequest nextRequest : updateRequests) {
        AliasUpdateResponse nextResp = helper.update(nextRequest);
        responses.addAliasUpdateResponse(nextResp);
      }      
    } else {
      LOG_RES.logger().debug("0010.0344");  // not usual but not impossible for this operation
    }
  }
  
  /**
   * Runs near the end, after alias service associations are updated, so aliases are removed last
   * among the alias steps.
   */
  private void removeAliases(ConsolidatedRequests inRequests, 
                             ConsolidatedResponses responses, 
                             ClusterNotifyDeploymentHelper helper) {
    Collection<AliasRemoveRequest> updateRequests = inRequests.getAliasRemoveRequests();
    
    if (updateRequests.size() > 0) {
      for (AliasRemoveRequest nextRequest : updateRequests) {
        AliasRemoveResponse nextResp = helper.remove(nextRequest);
        responses.addAliasRemoveResponse(nextResp);
      }      
    } else {
      LOG_RES.logger().debug("0010.0346");  // not usual but not impossible for this operation
    }
  }
  
  /**
   * In a cluster, gathers the names of every deployed and undeployed service. Names covered by an
   * association update request are dropped, because that request is sent to the helper itself. The
   * names left over go to updateASACache. Example: in a cluster, deploy S1 and S2 and an
   * association update naming S2 give updateASACache({S1}). Outside a cluster the set stays empty.
   */
  private void updateAliasServicesAssociation(ConsolidatedRequests inRequests, 
                                              ConsolidatedResponses responses, 
                                              ClusterNotifyDeploymentHelper inHelper) {
    Set<String> toBeUpdatedFromASACache = new HashSet<>();
    Collection<VirtualServiceDeployInput> virtualServiceDeployRequests = inRequests.getVirtualServiceDeployRequests();
    if (virtualServiceDeployRequests.size() > 0 && inHelper.inACluster()) {
      for (VirtualServiceDeployInput virtualServiceDeployInput : virtualServiceDeployRequests) {
        String inSvcName = virtualServiceDeployInput.getName();
        toBeUpdatedFromASACache.add(inSvcName);
      }    
    }
    Collection<VirtualServiceUndeployInput> virtualServiceUndeployRequests = inRequests.getVirtualServiceUndeployRequests();
    if (virtualServiceUndeployRequests.size() > 0 && inHelper.inACluster()) {
      for (VirtualServiceUndeployInput virtualServiceUndeployInput : virtualServiceUndeployRequests) {
        String inSvcName = virtualServiceUndeployInput.getName();
        toBeUpdatedFromASACache.add(inSvcName);
      }    
    }
    Collection<AliasServiceAssociationUpdateInput> aliasServiceAssociationUpdateRequests = inRequests.getAliasServiceAssociationUpdateRequests();
    if (aliasServiceAssociationUpdateRequests.size() > 0) {
      for (AliasServiceAssociationUpdateInput nextRequest : aliasServiceAssociationUpdateRequests) {
        Collection<String> serviceNames = nextRequest.getServiceNames();
        for (String serviceName : serviceNames) {
          // Drops the name so the same service is not handled both by the explicit update and by
          // the cache refresh.
          if (toBeUpdatedFromASACache.contains(serviceName)) {
            toBeUpdatedFromASACache.remove(serviceName);
          }
        }
        AliasServiceAssociationUpdateResponse nextResp = inHelper.update(nextRequest);
        responses.addAliasServiceAssociationUpdateResponse(nextResp);
      }
    } else {
      LOG_RES.logger().debug("0010.0806");  // not usual but not impossible for this operation
    }
    // The cache call is skipped entirely when nothing is left to refresh.
    if (!toBeUpdatedFromASACache.isEmpty()) {
      inHelper.updateASACache(toBeUpdatedFromASACache);
    }
  }

  /**
   * In a cluster, gathers both the name and the key of every deployed and undeployed service. An
   * update request removes only its service name, so the key stays and is still cleared. Example:
   * deploying service name N with key K, plus an update request for N, gives
   * clearRegisteredConsumerCache({K}).
   */
  private void updateRegisteredConsumerNames(ConsolidatedRequests inRequests, 
                                             ConsolidatedResponses inResponses, 
                                             ClusterNotifyDeploymentHelper inHelper) {
    Set<String> toBeClearedFromRCCache = new HashSet<>();
    Collection<VirtualServiceDeployInput> virtualServiceDeployRequests = inRequests.getVirtualServiceDeployRequests();
    if (virtualServiceDeployRequests.size() > 0 && inHelper.inACluster()) {
      for (VirtualServiceDeployInput virtualServiceDeployInput : virtualServiceDeployRequests) {
        String inSvcName = virtualServiceDeployInput.getName();
        toBeClearedFromRCCache.add(inSvcName);
        toBeClearedFromRCCache.add(virtualServiceDeployInput.getKey());
      }    
    }
    Collection<VirtualServiceUndeployInput> virtualServiceUndeployRequests = inRequests.getVirtualServiceUndeployRequests();
    if (virtualServiceUndeployRequests.size() > 0 && inHelper.inACluster()) {
      for (VirtualServiceUndeployInput virtualServiceUndeployInput : virtualServiceUndeployRequests) {
        String inSvcName = virtualServiceUndeployInput.getName();
        toBeClearedFromRCCache.add(inSvcName);
        toBeClearedFromRCCache.add(virtualServiceUndeployInput.getKey());
      }    
    }
    Collection<RegisteredConsumerNamesUpdateInput> updateRequests = 
                                          inRequests.getRegisteredConsumerNamesUpdateRequests();
    if (updateRequests.size() > 0) {
      for (RegisteredConsumerNamesUpdateInput nextRequest : updateRequests) {
        toBeClearedFromRCCache.remove(nextRequest.getServiceName());
        RegisteredConsumerNamesUpdateResponse nextResp = inHelper.update(nextRequest);
        inResponses.addRegisteredConsumerNamesUpdateResponse(nextResp);
      }      
    } else {
      LOG_RES.logger().debug("0010.0332");  // not usual but not impossible for this operation
    }
    if (!toBeClearedFromRCCache.isEmpty()) {
      inHelper.clearRegisteredConsumerCache(toBeClearedFromRCCache);
    }
  }
  
  /**
   * Runs after services are undeployed, so consumer applications are removed only once the
   * services are gone.
   */
  private void removeConsumerApplications(ConsolidatedRequests inRequests, 
                                          ConsolidatedResponses inResponses, 
                                          ClusterNotifyDeploymentHelper inHelper) {
    Collection<ConsumerApplicationRemoveInput> removeRequests = 
                                    inRequests.getConsumerApplicationRemoveRequests();
    
    if (removeRequests.size() > 0) {
      for (ConsumerApplicationRemoveInput nextRequest : removeRequests) {
        ConsumerApplicationRemoveResponse nextResp = inHelper.remove(nextRequest);
        inResponses.addConsumerApplicationRemoveResponse(nextResp);
      }      
    } else {
      LOG_RES.logger().debug("0010.0313");  // not usual but not impossible for this operation
    }
  }

  /**
   * Runs after registered consumer names are updated and before OAuth2 clients are undeployed.
   */
  private void removeRegisteredConsumerNames(ConsolidatedRequests inRequests, 
                                             ConsolidatedResponses inResponses, 
                                             ClusterNotifyDeploymentHelper inHelper) {
    Collection<RegisteredConsumerNamesRemoveInput> removeRequests = 
                                    inRequests.getRegisteredConsumerNamesRemoveRequests();
    
    if (removeRequests.size() > 0) {
      for (RegisteredConsumerNamesRemoveInput nextRequest : removeRequests) {
        RegisteredConsumerNamesRemoveResponse nextResp = inHelper.remove(nextRequest);
        inResponses.addRegisteredConsumerNamesRemoveResponse(nextResp);
      }      
    } else {
      LOG_RES.logger().debug("0010.0333");  // not usual but not impossible for this operation
    }
  }

  /**
   * Unlike most steps, a null collection is treated like an empty one and only logged, through
   * neitherNullNorEmpty.
   */
  private void deployServices(ConsolidatedRequests inRequests, 
                              ConsolidatedResponses inResponses, 
                              ClusterNotifyDeploymentHelper inHelper) {
    Collection<VirtualServiceDeployInput> deployRequests = inRequests.getVirtualServiceDeployRequests();
    
    if (neitherNullNorEmpty(deployRequests)) {
      for (VirtualServiceDeployInput nextRequest : deployRequests) {
        VirtualServiceDeployResponse nextResp = inHelper.deploy(nextRequest);
        inResponses.addVirtualServiceDeployResponse(nextResp);
      }
    } else {
      LOG_RES.logger().debug("0010.0310");  // not usual but not impossible for this operation
    }
  }
  
  /**
   * Also tolerates a null collection, and runs after the explicit OAuth2 client undeploys and
   * before consumer applications are removed.
   */
  private void undeployServices(ConsolidatedRequests inRequests, 
                                ConsolidatedResponses inResponses, 
                                ClusterNotifyDeploymentHelper inHelper) {
    Collection<VirtualServiceUndeployInput> undeployRequests = inRequests.getVirtualServiceUndeployRequests();
    
    if (neitherNullNorEmpty(undeployRequests)) {
      for (VirtualServiceUndeployInput nextRequest : undeployRequests) {
        VirtualServiceUndeployResponse nextResp = inHelper.undeploy(nextRequest);
        inResponses.addVirtualServiceUndeployResponse(nextResp);
      }
    } else {
      LOG_RES.logger().debug("0010.0311");  // not usual but not impossible for this operation
    }
  }

  /**
   * Delegates the null-or-empty check to CollectionUtils for the two service steps.
   */
  private boolean neitherNullNorEmpty(Collection<?> inCollection) {
    return CollectionUtils.neitherNullNorEmpty(inCollection);
  }

}
