/*
 * Collects a batch of deployment-related requests in one object, with one list per request kind
 * plus a list of consumer strings. The constructor gives each request list an empty ArrayList. Add
 * methods skip null. Set methods swap in a fresh ArrayList holding the given elements, and empty
 * methods clear the current list in place. Getters hand out the live internal collections, so
 * callers share state with this object and see later changes. inspect builds a text dump of six of
 * the lists through private helpers that print NULL, EMPTY, or each request's own inspect output.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateInput;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysDeployInput;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysUndeployInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientDeploymentInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientUndeploymentInput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 *
 * Object used to hold the consolidated list of deployment/undeployment virtual service requests.<br>
 * <pre>
 * The class handles the following requests: 
 *
 * - deploying Virtual Service Requests
 * - undeploying Virtual Service Requests
 * - registered consumer names update requests
 * - registered consumer names remove requests
 * - consumer applications update requests
 * - consumer applications remove requests
 * - API key and OAuth2 client deploy/undeploy requests
 * - alias update, alias service association update and alias remove requests
 * </pre>
 *
 * @see     com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput
 * @see     com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput
 *
 */
public class ConsolidatedRequests 
{        
//-------------------------------------------------------------------------------------------------    
//                                        Members 
//-------------------------------------------------------------------------------------------------    

    private Collection<VirtualServiceDeployInput>            vsDeployRequests              = null;
    /**
     * The declared null initializers are overwritten in the constructor, so after construction
     * none of these fields is null. Only setAllOAuth2ConsumersFromRequest can later store null,
     * and that only in allConsumersForServiceMed.
     */
    private Collection<ConsumerApplicationUpdateInput>       caUpdateRequests              = null;
    private Collection<RegisteredConsumerNamesUpdateInput>   rcnUpdateRequests             = null;
    private Collection<VirtualServiceUndeployInput>          vsUndeployRequests            = null;
    private Collection<ConsumerApplicationRemoveInput>       caRemoveRequests              = null;
    private Collection<RegisteredConsumerNamesRemoveInput>   rcnRemoveRequests             = null;
    private Collection<ApiKeysDeployInput>                   apiKeyDeployRequests          = null;
    private Collection<ApiKeysUndeployInput>                 apiKeysUndeployRequests       = null;
    private Collection<OAuth2ClientDeploymentInput>          oAuth2ClientsDeployRequests   = null;
    private Collection<OAuth2ClientUndeploymentInput>        oAuth2ClientsUndeployRequests = null;
    /**
     * The three alias fields have no initializer and stay null until the constructor assigns them.
     * Each alias group has add and set methods. Only the remove group also has an empty method.
     */
    private Collection<AliasUpdateRequest>                   aliasUpdateRequest;
    private Collection<AliasServiceAssociationUpdateInput>   aliasServiceAssociationUpdateRequest;
    private Collection<AliasRemoveRequest>                   aliasRemoveRequest;
    /**
     * Unlike the request collections, this list is stored and returned by reference without
     * copying. Its setter does not replace null with an empty list.
     */
    private List<String> allConsumersForServiceMed;
    
//-------------------------------------------------------------------------------------------------
//                                       Constructor
//-------------------------------------------------------------------------------------------------    
        
    public ConsolidatedRequests()
    {
        // Explicit call to Object's no-argument constructor. It adds nothing beyond what the
        // implicit call would do.
        super();
                
        // Starting every collection as an empty ArrayList lets the add and empty methods use the
        // fields without null checks. Insertion order is kept and duplicates are allowed.
        vsDeployRequests              = new ArrayList<VirtualServiceDeployInput>();
        caUpdateRequests              = new ArrayList<ConsumerApplicationUpdateInput>();
        rcnUpdateRequests             = new ArrayList<RegisteredConsumerNamesUpdateInput>();
        vsUndeployRequests            = new ArrayList<VirtualServiceUndeployInput>();
        caRemoveRequests              = new ArrayList<ConsumerApplicationRemoveInput>();
        rcnRemoveRequests             = new ArrayList<RegisteredConsumerNamesRemoveInput>();
        apiKeyDeployRequests          = new ArrayList<ApiKeysDeployInput>();
        apiKeysUndeployRequests       = new ArrayList<ApiKeysUndeployInput>();
        oAuth2ClientsDeployRequests   = new ArrayList<OAuth2ClientDeploymentInput>(); 
        oAuth2ClientsUndeployRequests = new ArrayList<OAuth2ClientUndeploymentInput>();
        aliasUpdateRequest            = new ArrayList<AliasUpdateRequest>();
        aliasServiceAssociationUpdateRequest = new ArrayList<AliasServiceAssociationUpdateInput>();
        aliasRemoveRequest = new ArrayList<AliasRemoveRequest>();
        // Starts empty, but a later setAllOAuth2ConsumersFromRequest(null) leaves this field null.
        this.allConsumersForServiceMed = new ArrayList<String>();
    }
    
//-------------------------------------------------------------------------------------------------
//                                    Deploying Service Requests 
//-------------------------------------------------------------------------------------------------        
    
    public Collection<VirtualServiceDeployInput> getVirtualServiceDeployRequests() 
    {
        // Returns the internal collection itself, not a copy. Adding to or clearing it from
        // outside changes this object's contents. A reference taken before
        // setVirtualServiceDeployRequests still points at the old, detached list.
        return vsDeployRequests;
    }
    
    
    public void addVirtualServiceDeployRequest(VirtualServiceDeployInput inRequest) 
    {
       // A null argument is dropped silently, so add never puts null into the list. Calling add
       // twice with the same request stores it twice.
       if (inRequest != null) {
            vsDeployRequests.add(inRequest);
        }
    }
    
    
    public void setVirtualServiceDeployRequests(Collection<VirtualServiceDeployInput> inRequests) 
    {
        // Always allocates a new list instead of clearing the old one, so collections previously
        // returned by the getter keep their old contents. Null or empty input yields an empty
        // list, never null.
        this.vsDeployRequests = new ArrayList<VirtualServiceDeployInput>();
        // With three requests in inRequests, the new list holds those three in the input's
        // iteration order. With null it has size 0. addAll copies elements unchecked, so a null
        // element inside the input is kept.
        if (inRequests != null && inRequests.size() > 0) {
            vsDeployRequests.addAll(inRequests);
        }
    }
    

    public void emptyVirtualServiceDeployRequestsList() 
    {
        // Clears in place. Unlike the setter, any reference obtained earlier from the getter also
        // becomes empty.
        vsDeployRequests.clear();
    }
    
//-------------------------------------------------------------------------------------------------
//                                   Undeploying Service Requests 
//-------------------------------------------------------------------------------------------------        
        
    public Collection<VirtualServiceUndeployInput> getVirtualServiceUndeployRequests() 
    {
        // Live reference to the undeploy list, shared the same way as the deploy list.
        return vsUndeployRequests;
    }
    
    
    public void addVirtualServiceUndeployRequest(VirtualServiceUndeployInput inRequest) 
    {
         // Null undeploy requests are ignored; non-null ones are appended in call order.
         if (inRequest != null) {
            vsUndeployRequests.add(inRequest);
        }
    }
    
    public void setVirtualServiceUndeployRequests(Collection<VirtualServiceUndeployInput> inList) 
    {
        // Replaces rather than clears, detaching earlier getter results. A null or empty inList
        // leaves an empty list.
        this.vsUndeployRequests = new ArrayList<VirtualServiceUndeployInput>();
        if (inList != null && inList.size() > 0) {
            vsUndeployRequests.addAll(inList);
        }
    }
    

    public void emptyVirtualServiceUndeployRequestsList() 
    {
        // In-place clear, visible through any reference previously returned by
        // getVirtualServiceUndeployRequests.
        vsUndeployRequests.clear();
    }

//-------------------------------------------------------------------------------------------------
//                               Consumer Application Update Requests 
//-------------------------------------------------------------------------------------------------        
        
    public Collection<ConsumerApplicationUpdateInput> getConsumerApplicationUpdateRequests() 
    {
        // Returns the internal consumer application update list, not a copy.
        return caUpdateRequests;
    }
    
    
    public void addConsumerApplicationUpdateRequest(ConsumerApplicationUpdateInput inRequest) 
    {
         // Skips null; duplicates are not filtered.
         if (inRequest != null) {
            caUpdateRequests.add(inRequest);
        }
    }
    
    
    public void setConsumerApplicationUpdateRequests(Collection<ConsumerApplicationUpdateInput> inRequests) 
    {
        // New list each call. Null or empty input leaves it empty, and null elements inside a
        // non-null input are copied along.
        this.caUpdateRequests = new ArrayList<ConsumerApplicationUpdateInput>();
        if (inRequests != null && inRequests.size() > 0) {
            caUpdateRequests.addAll(inRequests);
        }
    }
    
    
    public void emptyConsumerApplicationUpdateRequestsList() 
    {
        // Clears the same list object the getter returns.
        caUpdateRequests.clear();
    }

//-------------------------------------------------------------------------------------------------
//                                     Consumer Application Remove Requests 
//-------------------------------------------------------------------------------------------------    
        
    public Collection<ConsumerApplicationRemoveInput> getConsumerApplicationRemoveRequests() 
    {
        // Live reference to the consumer application remove list.
        return caRemoveRequests;
    }
    
    
    public void addConsumerApplicationRemoveRequest(ConsumerApplicationRemoveInput inRequest) 
    {
        // Null arguments are ignored; everything else is appended.
        if (inRequest != null) {
            caRemoveRequests.add(inRequest);
        }
    }
    
    
    public void setConsumerApplicationRemoveRequests(Collection<ConsumerApplicationRemoveInput> inList) 
    {
        // Replaces the field with a fresh list, so earlier getter results are no longer connected
        // to this object.
        this.caRemoveRequests = new ArrayList<ConsumerApplicationRemoveInput>();
        if (inList != null && inList.size() > 0) {
            caRemoveRequests.addAll(inList);
        }
    }
    
    
    public void emptyConsumerApplicationRemoveRequestsList() 
    {
        // Empties the current list object in place.
        caRemoveRequests.clear();
    }

//-------------------------------------------------------------------------------------------------
//                               Registered Consumer Names Update Requests 
//-------------------------------------------------------------------------------------------------        
        
    public Collection<RegisteredConsumerNamesUpdateInput> getRegisteredConsumerNamesUpdateRequests() 
    {
        // Returns the internal registered consumer names update list.
        return rcnUpdateRequests;
    }
    
    
    public void addRegisteredConsumerNamesUpdateRequest(RegisteredConsumerNamesUpdateInput inRequest) 
    {
        // Only non-null requests are stored.
        if (inRequest != null) {
            rcnUpdateRequests.add(inRequest);
        }
    }
    
    
    public void setRegisteredConsumerNamesUpdateRequests(Collection<RegisteredConsumerNamesUpdateInput> inList) 
    {
        // Fresh list on every call. Passing null is the same as passing an empty collection.
        this.rcnUpdateRequests = new ArrayList<RegisteredConsumerNamesUpdateInput>();
        if (inList != null && inList.size() > 0) {
            rcnUpdateRequests.addAll(inList);
        }
    }
    
    public void emptyRegisteredConsumerNamesUpdateRequestsList() 
    {
        // In-place clear of the current list.
        rcnUpdateRequests.clear();
    }
//-------------------------------------------------------------------------------------------------
//                             Registered Consumer Names Remove Requests 
//-------------------------------------------------------------------------------------------------

    public Collection<RegisteredConsumerNamesRemoveInput> getRegisteredConsumerNamesRemoveRequests() 
    {
        // Live reference to the registered consumer names remove list.
        return rcnRemoveRequests;
    }
    
    
    public void addRegisteredConsumerNamesRemoveRequest(RegisteredConsumerNamesRemoveInput inRequest) 
    {
        // Null requests are dropped.
        if (inRequest != null) {
            rcnRemoveRequests.add(inRequest);
        }
    }
    
    
    public void setRegisteredConsumerNamesRemoveRequests(Collection<RegisteredConsumerNamesRemoveInput> inList) 
    {
        // Replaces the list. A null or empty inList results in an empty, non-null list.
        this.rcnRemoveRequests = new ArrayList<RegisteredConsumerNamesRemoveInput>();
        if (inList != null && inList.size() > 0) {
            rcnRemoveRequests.addAll(inList);
        }
    }
    
    
    public void emptyRegisteredConsumerNamesRemoveRequestsList() 
    {
        // Clears the list object the getter hands out.
        rcnRemoveRequests.clear();
    }

//-------------------------------------------------------------------------------------------------
//                                           API Keys requests 
//-------------------------------------------------------------------------------------------------        
        
    public Collection<ApiKeysDeployInput> getApiKeyDeployRequests() 
    {
        // Returns the internal API key deploy list, not a copy.
        return apiKeyDeployRequests;
    }

    
    /**
     * Despite the plural name, this appends a single request, and only when it is non-null.
     */
    public void addApiKeyDeployRequests(ApiKeysDeployInput inRequest) 
    {
        if (inRequest != null) {
            apiKeyDeployRequests.add(inRequest);
        }
    }
    

    /**
     * This setter and the other API key and OAuth2 setters take a List, not a Collection. A Set or
     * other non-List collection must be wrapped before passing it in.
     */
    public void setApiKeyDeployRequests(List<ApiKeysDeployInput> inList) 
    {
        // New list each call, detaching earlier getter results. Null or empty input leaves it
        // empty.
        this.apiKeyDeployRequests = new ArrayList<ApiKeysDeployInput>();
        if (inList != null && inList.size() > 0) {
            apiKeyDeployRequests.addAll(inList);
        }
    }
    

    public void emptyApiKeyDeployRequests() 
    {
        // Clears in place; the method name has no List suffix, unlike the virtual service and
        // consumer groups.
        apiKeyDeployRequests.clear();
    }

    
    public Collection<ApiKeysUndeployInput> getApiKeyUndeployRequests() 
    {
        // Live reference to the API key undeploy list.
        return apiKeysUndeployRequests;
    }
    

    public void addApiKeyUndeployRequests(ApiKeysUndeployInput inRequest) 
    {
        // Appends one non-null request; null is ignored.
        if (inRequest != null) {
            apiKeysUndeployRequests.add(inRequest);
        }
    }

    
    public void setApiKeyUndeployRequests(List<ApiKeysUndeployInput> inList) 
    {
        // Replaces the list. Elements are copied from inList in its order.
        this.apiKeysUndeployRequests = new ArrayList<ApiKeysUndeployInput>();
        if (inList != null && inList.size() > 0) {
            apiKeysUndeployRequests.addAll(inList);
        }
    }
    

    public void emptyApiKeyUndeployRequests() 
    {
        // In-place clear of the API key undeploy list.
        apiKeysUndeployRequests.clear();
    }

//-------------------------------------------------------------------------------------------------
//                                      OAuth2ClientS requests 
//-------------------------------------------------------------------------------------------------        
        
    public Collection<OAuth2ClientDeploymentInput> getOAuth2ClientsDeployRequests() 
    {
        // Returns the internal OAuth2 client deploy list.
        return oAuth2ClientsDeployRequests;
    }

    
    public void addOAuth2ClientDeployRequests(OAuth2ClientDeploymentInput inRequest) 
    {
        // Single non-null request appended; null skipped.
        if (inRequest != null) {
            oAuth2ClientsDeployRequests.add(inRequest);
        }
    }
    

    public void setOAuth2ClientDeployRequests(List<OAuth2ClientDeploymentInput> inList) 
    {
        // Fresh list every call. Null or empty input leaves an empty list.
        this.oAuth2ClientsDeployRequests = new ArrayList<OAuth2ClientDeploymentInput>();
        if (inList != null && inList.size() > 0) {
            oAuth2ClientsDeployRequests.addAll(inList);
        }
    }
    

    public void emptyOAuth2ClientDeployRequests() 
    {
        // Clears the current OAuth2 deploy list in place.
        oAuth2ClientsDeployRequests.clear();
    }

    
    public Collection<OAuth2ClientUndeploymentInput> getOAuth2ClientsUndeployRequests() 
    {
        // Live reference to the OAuth2 client undeploy list.
        return oAuth2ClientsUndeployRequests;
    }
    

    public void addOAuth2ClientUndeployRequests(OAuth2ClientUndeploymentInput inRequest) 
    {
        // Null requests are ignored.
        if (inRequest != null) {
            oAuth2ClientsUndeployRequests.add(inRequest);
        }
    }

    
    public void setOAuth2ClientUndeployRequests(List<OAuth2ClientUndeploymentInput> inList) 
    {
        // New list replaces the old one. Earlier getter results keep their previous contents.
        this.oAuth2ClientsUndeployRequests = new ArrayList<OAuth2ClientUndeploymentInput>();
        if (inList != null && inList.size() > 0) {
            oAuth2ClientsUndeployRequests.addAll(inList);
        }
    }
    

    public void emptyOAuth2ClientUndeployRequests() 
    {
        // In-place clear of the OAuth2 undeploy list.
        oAuth2ClientsUndeployRequests.clear();
    }
    
    
    /**
     * 
     * return list of all alias update requests
     * @return list of AliasUpdateRequest
     */
    public Collection<AliasUpdateRequest> getAliasUpdateRequests() {
    	// Returns the internal alias update collection itself, so external modifications affect
    	// this object.
    	return this.aliasUpdateRequest;
    }
    
    
    public void addAliasUpdateRequest(AliasUpdateRequest inRequest) 
    {
         // Null alias update requests are dropped; others are appended in call order.
         if (inRequest != null) {
            this.aliasUpdateRequest.add(inRequest);
        }
    }
    
    
    public void setAliasUpdateRequests(Collection<AliasUpdateRequest> inRequests) 
    {
        // There is no empty method for alias updates. Calling this with null or an empty
        // collection is the way to reset the group to an empty list.
        this.aliasUpdateRequest = new ArrayList<AliasUpdateRequest>();
        if (inRequests != null && inRequests.size() > 0) {
            this.aliasUpdateRequest.addAll(inRequests);
        }
    }
    
    
    /**
     * 
     * return list of all alias service association update requests
     * @return list of AliasServiceAssociationUpdateInput
     */
    public Collection<AliasServiceAssociationUpdateInput> getAliasServiceAssociationUpdateRequests() {
    	// Live reference to the alias service association update collection.
    	return this.aliasServiceAssociationUpdateRequest;
    }
    
    public void addAliasServiceAssociationUpdateRequest(AliasServiceAssociationUpdateInput inRequest) 
    {
         // Null association updates are skipped.
         if (inRequest != null) {
            this.aliasServiceAssociationUpdateRequest.add(inRequest);
        }
    }
    
    
    /**
     * 
     * return list of all alias remove requests
     * @return list of AliasRemoveRequest
     */
    public Collection<AliasRemoveRequest> getAliasRemoveRequests(){
    	// Returns the internal alias remove collection, not a copy.
    	return this.aliasRemoveRequest;
    }
    
    
    public void addAliasRemoveRequest(AliasRemoveRequest inRequest) 
    {
         // Only non-null remove requests are appended.
         if (inRequest != null) {
            this.aliasRemoveRequest.add(inRequest);
        }
    }
    
    
    public void setAliasRemoveRequests(Collection<AliasRemoveRequest> inRequests) 
    {
        // Fresh list on each call. Null input resets the group to empty.
        this.aliasRemoveRequest = new ArrayList<AliasRemoveRequest>();
        if (inRequests != null && inRequests.size() > 0) {
            this.aliasRemoveRequest.addAll(inRequests);
        }
    }
    
    
    public void emptyAliasRemoveRequestsList() 
    {
        // Clears the current alias remove list in place, which is also visible through earlier
        // getter results.
        this.aliasRemoveRequest.clear();
    }
    
    
    public void setAliasServiceAssociationUpdateRequests(
    		Collection<AliasServiceAssociationUpdateInput> inRequests){
    	// Same replace-with-fresh-list behaviour as the other setters. Like alias updates, this
    	// group has no empty method, so calling this with null is how it is reset.
    	this.aliasServiceAssociationUpdateRequest = new ArrayList<AliasServiceAssociationUpdateInput>();
        if (inRequests != null && inRequests.size() > 0) {
            this.aliasServiceAssociationUpdateRequest.addAll(inRequests);
        }
    }
    
        


//-------------------------------------------------------------------------------------------------
//                                            Utility Methods 
//-------------------------------------------------------------------------------------------------        
        
    private static final String NL = System.getProperty("line.separator");
    
    /**
     * 
     * Returns a formatted string for this object.
     * 
     * @return string
     * 
     */
    public String inspect()
    {
        // Section labels are appended directly after the previous output. The helpers end NULL or
        // EMPTY with a line separator but start each listed request with one, so a populated
        // section runs straight into the next label. With one deploy request X and all else empty,
        // the output is the header and deploy label, then NL, "......:" and X, immediately
        // followed by "...undeploying service requests list: EMPTY" and NL.
        StringBuilder buff = new StringBuilder("ConsolidatedDeploymentRequests:");    
        
        buff.append("...deploying service requests list:");  
        appendDeployVsRequests(buff);                                  
        
        buff.append("...undeploying service requests list:");      
        appendUndeployVsRequests(buff);
        
        buff.append("...consumer update requests list:");          
        appendUpdateCaRequests(buff);
        
        buff.append("...consumer remove requests list:");          
        appendRemoveCaRequests(buff);
         
        buff.append("...registered consumer names update requests list:");   
        appendUpdateRcnRequests(buff); 
        
        buff.append("...registered consumer names remove requests list:");   
        appendRemoveRcnRequests(buff);      
        
        // API key, OAuth2 client, alias and consumer string lists are not included in this output.
        return buff.toString();
    }
    
    private void appendDeployVsRequests(StringBuilder inBuff)
    {
        // Branches are tested in order null, empty, populated. The populated branch calls inspect
        // on every element, so each stored element must be non-null.
        if (vsDeployRequests == null) {
            inBuff.append(" NULL").append(NL);
        }
        else if (vsDeployRequests.size() == 0) {
            inBuff.append(" EMPTY").append(NL);
        }
        else {
            for (VirtualServiceDeployInput nextRequest : vsDeployRequests) {
                // The separator and "......:" marker go before each entry, so nothing is appended
                // after the last one.
                inBuff.append(NL).append("......:");
                inBuff.append(nextRequest.inspect());
            }    
        }    
    }
    
    private void appendUndeployVsRequests(StringBuilder inBuff)
    {
        // Same three-way output as the deploy helper, applied to the undeploy list.
        if (vsUndeployRequests == null) {
            inBuff.append(" NULL").append(NL);
        }
        else if (vsUndeployRequests.size() == 0) {
            inBuff.append(" EMPTY").append(NL);
        }
        else {
            // Each undeploy request contributes a line separator, the marker and its own inspect
            // text.
            for (VirtualServiceUndeployInput nextRequest : vsUndeployRequests) {
                inBuff.append(NL).append("......:");
                inBuff.append(nextRequest.inspect());
            }    
        }    
    }
    
    private void appendUpdateCaRequests(StringBuilder inBuff)
    {
        // Prints NULL or EMPTY, each followed by a line separator, before falling through to
        // per-entry output.
        if (caUpdateRequests == null) {
            inBuff.append(" NULL").append(NL);
        }
        else if (caUpdateRequests.size() == 0) {
            inBuff.append(" EMPTY").append(NL);
        }
        else {
            // One marked entry per consumer application update request, in list order.
            for (ConsumerApplicationUpdateInput nextRequest : caUpdateRequests) {
                inBuff.append(NL).append("......:");
                inBuff.append(nextRequest.inspect());
            }    
        }    
    }
    
    private void appendRemoveCaRequests(StringBuilder inBuff)
    {
        // Same null, empty and populated handling for the consumer application remove list.
        if (caRemoveRequests == null) {
            inBuff.append(" NULL").append(NL);
        }
        else if (caRemoveRequests.size() == 0) {
            inBuff.append(" EMPTY").append(NL);
        }
        else {
            // Entries are printed in the list's iteration order, each starting on a new line.
            for (ConsumerApplicationRemoveInput nextRequest : caRemoveRequests) {
                inBuff.append(NL).append("......:");
                inBuff.append(nextRequest.inspect());
            }    
        }    
    }
    
    private void appendUpdateRcnRequests(StringBuilder inBuff)
    {
        // Registered consumer names update list, handled like the other helpers.
        if (rcnUpdateRequests == null) {
            inBuff.append(" NULL").append(NL);
        }
        else if (rcnUpdateRequests.size() == 0) {
            inBuff.append(" EMPTY").append(NL);
        }
        else {
            // Each element's inspect result is appended after the "......:" marker.
            for (RegisteredConsumerNamesUpdateInput nextRequest : rcnUpdateRequests) {
                inBuff.append(NL).append("......:");
                inBuff.append(nextRequest.inspect());
            }    
        }    
    }
    
    private void appendRemoveRcnRequests(StringBuilder inBuff)
    {
        // Last section printed by inspect. A populated list therefore leaves the output without a
        // trailing line separator.
        if (rcnRemoveRequests == null) {
            inBuff.append(" NULL").append(NL);
        }
        else if (rcnRemoveRequests.size() == 0) {
            inBuff.append(" EMPTY").append(NL);
        }
        else {
            // Each remove request's inspect text is appended in list order.
            for (RegisteredConsumerNamesRemoveInput nextRequest : rcnRemoveRequests) {
                inBuff.append(NL).append("......:");
                inBuff.append(nextRequest.inspect());
            }    
        }    
    }

	/**
	 * Returns whatever list the setter last stored, or the constructor's empty list. That may be
	 * null, and it is shared with the caller.
	 */
	public List<String> getAllOAuth2ConsumersFromRequest() {
		return allConsumersForServiceMed;
	}

	public void setAllOAuth2ConsumersFromRequest(
			List<String> allConsumersForServiceMed) {
		// Stores the caller's list directly, with no copy and no null replacement. Later changes
		// made through the caller's reference appear here, and null is kept as is.
		this.allConsumersForServiceMed = allConsumersForServiceMed;
	}
    
}/* End ConsolidatedRequests */
