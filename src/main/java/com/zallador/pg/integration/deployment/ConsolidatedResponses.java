/*
 * Gathers the results of a deployment run in one mutable holder: thirteen lists, one per kind of
 * response (virtual service, consumer application, registered consumer name, API key, OAuth2
 * client and alias operations), plus a map from a service key to a list of OAuth2 client IDs. The
 * constructor gives every list and the map an empty instance, so callers can add to any of them
 * straight away. Each list has the same four operations: a getter that hands out the live list, an
 * add that skips null, a setter that swaps in a fresh copy, and an empty method that clears in
 * place. inspect turns six of the lists into one text report.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveResponse;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployResponse;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveResponse;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateResponse;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateResponse;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeyUndeployResponse;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysDeployResponse;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientDeploymentResponse;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientUndeploymentResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All storage is ArrayList and HashMap with no locking, so one instance must be filled from a
 * single thread or guarded by its callers.
 */
public class ConsolidatedResponses {

	/**
	 * The null initialisers are overwritten by the constructor, and setters replace a list with a
	 * new list rather than null, so after construction none of these fields is null.
	 */
	private Collection<VirtualServiceDeployResponse> vsDeployResponses = null;
	private Collection<ConsumerApplicationUpdateResponse> caUpdateResponses = null;
	private Collection<RegisteredConsumerNamesUpdateResponse> rcnUpdateResponses = null;

	private Collection<VirtualServiceUndeployResponse> vsUndeployResponses = null;
	private Collection<ConsumerApplicationRemoveResponse> caRemoveResponses = null;
	private Collection<RegisteredConsumerNamesRemoveResponse> rcnRemoveResponses = null;

	private Collection<ApiKeysDeployResponse> apiKeyDeployResponses = null;
	private Collection<ApiKeyUndeployResponse> apiKeyUndeployResponses = null;
	
	private Collection<OAuth2ClientDeploymentResponse> oAuth2ClientDeploymentResponses = null;
	private Collection<OAuth2ClientUndeploymentResponse> oAuth2ClientUndeploymentResponses = null;
	private Collection<AliasUpdateResponse> aliasUpdateResponses = null;
	private Collection<AliasServiceAssociationUpdateResponse> aliasServiceAssociationServiceResponses = null;
	private Collection<AliasRemoveResponse> aliasRemoveResponses = null;
	/**
	 * Keyed by service key; each value is the caller's list, stored by reference.
	 */
	private Map<String, List<String>> oauth2ClientIDMap = null; 
		
	/**
	 * Every collection is created here, which is why the add methods can append without a null
	 * check on the list itself.
	 */
	public ConsolidatedResponses() {
		vsDeployResponses = new ArrayList<VirtualServiceDeployResponse>();
		caUpdateResponses = new ArrayList<ConsumerApplicationUpdateResponse>();
		rcnUpdateResponses = new ArrayList<RegisteredConsumerNamesUpdateResponse>();
		vsUndeployResponses = new ArrayList<VirtualServiceUndeployResponse>();
		caRemoveResponses = new ArrayList<ConsumerApplicationRemoveResponse>();
		rcnRemoveResponses = new ArrayList<RegisteredConsumerNamesRemoveResponse>();
		apiKeyDeployResponses = new ArrayList<ApiKeysDeployResponse>();
		apiKeyUndeployResponses = new ArrayList<ApiKeyUndeployResponse>();
		oAuth2ClientDeploymentResponses = new ArrayList<OAuth2ClientDeploymentResponse>();
		oAuth2ClientUndeploymentResponses = new ArrayList<OAuth2ClientUndeploymentResponse>();
		aliasUpdateResponses = new ArrayList<AliasUpdateResponse>();
		aliasServiceAssociationServiceResponses = new ArrayList<AliasServiceAssociationUpdateResponse>();
		aliasRemoveResponses = new ArrayList<AliasRemoveResponse>();
		
		oauth2ClientIDMap = new HashMap<String, List<String>>();
	}
	/**
	 * A second call with the same key replaces the earlier list. The list is not copied, so later
	 * changes the caller makes to it show up through getOAuth2ClientIDMap. HashMap accepts a null
	 * key and null values.
	 */
	public void addOAuth2ClientID(String serviceKey, List<String> oauth2ClientID) {
		oauth2ClientIDMap.put(serviceKey, oauth2ClientID);
	}
	
	/**
	 * Clears the same map object, so a map obtained earlier from getOAuth2ClientIDMap is emptied
	 * too.
	 */
	public void clearOAuth2ClientIDMap() {
		oauth2ClientIDMap.clear();
	}
	
	/**
	 * Returns the live map, not a copy; changes made through it change this holder.
	 */
	public Map<String, List<String>> getOAuth2ClientIDMap() {
		return oauth2ClientIDMap;
	}
	
	/**
	 * Returns the live list; adding to or removing from it changes what inspect and later getters
	 * see.
	 */
	public Collection<VirtualServiceDeployResponse> getVirtualServiceDeployResponses() {
		return vsDeployResponses;
	}

	/**
	 * Null responses are dropped silently; duplicates are kept, in call order.
	 */
	public void addVirtualServiceDeployResponse(VirtualServiceDeployResponse inResponse) {
		if (inResponse != null) {
			vsDeployResponses.add(inResponse);
		}
	}

	/**
	 * Builds a new list and copies the given elements into it, so later changes to inResponses do
	 * not reach this holder. A null or empty argument leaves an empty list. The old list object is
	 * left as it was: if an earlier getter call returned list L with 2 entries, after a set with 3
	 * entries the field holds a new list of 3 while L still holds 2.
	 */
	public void setVirtualServiceDeployResponses(Collection<VirtualServiceDeployResponse> inResponses) {
		vsDeployResponses = new ArrayList<VirtualServiceDeployResponse>();
		if (inResponses != null && inResponses.size() > 0) {
			vsDeployResponses.addAll(inResponses);
		}
	}

	/**
	 * Unlike the setter, this clears the existing list object, so any reference obtained from the
	 * getter is emptied as well.
	 */
	public void emptyVirtualServiceDeployResponsesList() {
		vsDeployResponses.clear();
	}

	/**
	 * Same live-list contract as the deploy getter.
	 */
	public Collection<VirtualServiceUndeployResponse> getVirtualServiceUndeployResponses() {
		return vsUndeployResponses;
	}

	/**
	 * Nulls are skipped; order of calls is kept.
	 */
	public void addVirtualServiceUndeployResponse(VirtualServiceUndeployResponse inResponse) {
		if (inResponse != null) {
			vsUndeployResponses.add(inResponse);
		}
	}

	/**
	 * Copies into a fresh list; null or empty input gives an empty list and leaves earlier getter
	 * results untouched.
	 */
	public void setVirtualServiceUndeployResponses(Collection<VirtualServiceUndeployResponse> inList) {
		vsUndeployResponses = new ArrayList<VirtualServiceUndeployResponse>();
		if (inList != null && inList.size() > 0) {
			vsUndeployResponses.addAll(inList);
		}
	}

	public void emptyVirtualServiceUndeployResponsesList() {
		vsUndeployResponses.clear();
	}

	/**
	 * Live list, shared with callers.
	 */
	public Collection<ConsumerApplicationUpdateResponse> getConsumerApplicationUpdateResponses() {
		return caUpdateResponses;
	}

	/**
	 * Null responses are ignored.
	 */
	public void addConsumerApplicationUpdateResponse(ConsumerApplicationUpdateResponse inResponse) {
		if (inResponse != null) {
			caUpdateResponses.add(inResponse);
		}
	}

	/**
	 * Replaces the field with a new list holding a copy of inList's elements, or an empty list for
	 * null or empty input.
	 */
	public void setConsumerApplicationUpdateResponses(Collection<ConsumerApplicationUpdateResponse> inList) {
		caUpdateResponses = new ArrayList<ConsumerApplicationUpdateResponse>();
		if (inList != null && inList.size() > 0) {
			caUpdateResponses.addAll(inList);
		}
	}

	/**
	 * Clears in place, emptying references already handed out.
	 */
	public void emptyConsumerApplicationUpdateResponsesList() {
		caUpdateResponses.clear();
	}


	/**
	 * Live list, shared with callers.
	 */
	public Collection<ConsumerApplicationRemoveResponse> getConsumerApplicationRemoveResponses() {
		return caRemoveResponses;
	}

	public void addConsumerApplicationRemoveResponse(ConsumerApplicationRemoveResponse inResponse) {
		if (inResponse != null) {
			caRemoveResponses.add(inResponse);
		}
	}

	/**
	 * Fresh copy; null or empty input yields an empty list.
	 */
	public void setConsumerApplicationRemoveResponses(Collection<ConsumerApplicationRemoveResponse> inList) {
		caRemoveResponses = new ArrayList<ConsumerApplicationRemoveResponse>();
		if (inList != null && inList.size() > 0) {
			caRemoveResponses.addAll(inList);
		}
	}

	public void emptyConsumerApplicationRemoveResponsesList() {
		caRemoveResponses.clear();
	}


	/**
	 * Live list, shared with callers.
	 */
	public Collection<RegisteredConsumerNamesUpdateResponse> getRegisteredConsumerNamesUpdateResponses() {
		return rcnUpdateResponses;
	}

	public void addRegisteredConsumerNamesUpdateResponse(RegisteredConsumerNamesUpdateResponse inResponse) {
		if (inResponse != null) {
			rcnUpdateResponses.add(inResponse);
		}
	}

	/**
	 * Fresh copy; null or empty input yields an empty list.
	 */
	public void setRegisteredConsumerNamesUpdateResponses(Collection<RegisteredConsumerNamesUpdateResponse> inList) {
		rcnUpdateResponses = new ArrayList<RegisteredConsumerNamesUpdateResponse>();
		if (inList != null && inList.size() > 0) {
			rcnUpdateResponses.addAll(inList);
		}
	}

	public void emptyRegisteredConsumerNamesUpdateResponsesList() {
		rcnUpdateResponses.clear();
	}


	/**
	 * Live list, shared with callers.
	 */
	public Collection<RegisteredConsumerNamesRemoveResponse> getRegisteredConsumerNamesRemoveResponses() {
		return rcnRemoveResponses;
	}

	public void addRegisteredConsumerNamesRemoveResponse(RegisteredConsumerNamesRemoveResponse inResponse) {
		if (inResponse != null) {
			rcnRemoveResponses.add(inResponse);
		}
	}

	/**
	 * Fresh copy; null or empty input yields an empty list.
	 */
	public void setRegisteredConsumerNamesRemoveResponses(Collection<RegisteredConsumerNamesRemoveResponse> inList) {
		rcnRemoveResponses = new ArrayList<RegisteredConsumerNamesRemoveResponse>();
		if (inList != null && inList.size() > 0) {
			rcnRemoveResponses.addAll(inList);
		}
	}

	public void emptyRegisteredConsumerNamesRemoveResponsesList() {
		rcnRemoveResponses.clear();
	}
	
	public Collection<ApiKeysDeployResponse> getApiKeyDeployResponses() {
		return apiKeyDeployResponses;
	}


	/**
	 * Adds a single response despite the plural name; null is ignored.
	 */
	public void addApiKeyDeployResponses(ApiKeysDeployResponse inResponse) {
		if (inResponse != null) {
			apiKeyDeployResponses.add(inResponse);
		}
	}


	/**
	 * Copies into a new list; earlier references from getApiKeyDeployResponses keep the old
	 * contents.
	 */
	public void setApiKeyDeployReponses(Collection<ApiKeysDeployResponse> inList) {
		apiKeyDeployResponses = new ArrayList<ApiKeysDeployResponse>();
		if (inList != null && inList.size() > 0) {
			apiKeyDeployResponses.addAll(inList);
		}
	}


	/**
	 * Clears in place, affecting lists already returned by the getter.
	 */
	public void emptyApiKeyDeployResponses() {
		apiKeyDeployResponses.clear();
	}


	public Collection<ApiKeyUndeployResponse> getApiKeyUnDeployResponses() {
		return apiKeyUndeployResponses;
	}


	/**
	 * Adds a single response; null is ignored.
	 */
	public void addApiKeyUndeployResponses(ApiKeyUndeployResponse inResponse) {
		if (inResponse != null) {
			apiKeyUndeployResponses.add(inResponse);
		}
	}


	/**
	 * Copies into a new list; null or empty input gives an empty list.
	 */
	public void setApiKeyUndeployReponses(Collection<ApiKeyUndeployResponse> inList) {
		apiKeyUndeployResponses = new ArrayList<ApiKeyUndeployResponse>();
		if (inList != null && inList.size() > 0) {
			apiKeyUndeployResponses.addAll(inList);
		}
	}


	public void emptyApiKeyUndeployResponses() {
		apiKeyUndeployResponses.clear();
	}
	
	public Collection<OAuth2ClientDeploymentResponse> getOAuth2ClientDeployResponses() {
		return oAuth2ClientDeploymentResponses;
	}


	/**
	 * Adds a single response; null is ignored.
	 */
	public void addOAuth2ClientDeployResponses(OAuth2ClientDeploymentResponse inResponse) {
		if (inResponse != null) {
			oAuth2ClientDeploymentResponses.add(inResponse);
		}
	}


	/**
	 * Copies into a new list; earlier references from the getter keep the old contents.
	 */
	public void setOAuth2ClientDeployReponses(Collection<OAuth2ClientDeploymentResponse> inList) {
		oAuth2ClientDeploymentResponses = new ArrayList<OAuth2ClientDeploymentResponse>();
		if (inList != null && inList.size() > 0) {
			oAuth2ClientDeploymentResponses.addAll(inList);
		}
	}


	/**
	 * Clears only the deployment responses; the client ID map is cleared separately through
	 * clearOAuth2ClientIDMap.
	 */
	public void emptyOAuth2ClientsDeployResponses() {
		oAuth2ClientDeploymentResponses.clear();
	}
	
	public Collection<OAuth2ClientUndeploymentResponse> getOAuth2ClientUndeployResponses() {
		return oAuth2ClientUndeploymentResponses;
	}


	public void addOAuth2ClientUndeployResponses(OAuth2ClientUndeploymentResponse inResponse) {
		if (inResponse != null) {
			oAuth2ClientUndeploymentResponses.add(inResponse);
		}
	}


	/**
	 * Copies into a new list; null or empty input gives an empty list.
	 */
	public void setOAuth2ClientUndeployReponses(Collection<OAuth2ClientUndeploymentResponse> inList) {
		oAuth2ClientUndeploymentResponses = new ArrayList<OAuth2ClientUndeploymentResponse>();
		if (inList != null && inList.size() > 0) {
			oAuth2ClientUndeploymentResponses.addAll(inList);
		}
	}


	public void emptyOAuth2ClientsUndeployResponses() {
		oAuth2ClientUndeploymentResponses.clear();
	}
	
	/**
	 * Live list, shared with callers.
	 */
	public Collection<AliasUpdateResponse> getAliasUpdateResponses() {
		return aliasUpdateResponses;
	}

	public void addAliasUpdateResponse(AliasUpdateResponse inResponse) {
		if (inResponse != null) {
			aliasUpdateResponses.add(inResponse);
		}
	}

	/**
	 * Fresh copy; null or empty input yields an empty list.
	 */
	public void setAliasUpdateResponses(Collection<AliasUpdateResponse> inList) {
		aliasUpdateResponses = new ArrayList<AliasUpdateResponse>();
		if (inList != null && inList.size() > 0) {
			aliasUpdateResponses.addAll(inList);
		}
	}


	public void emptyAliasUpdateResponsesList() {
		aliasUpdateResponses.clear();
	}

	/**
	 * Returns the list stored in aliasServiceAssociationServiceResponses, the field behind all
	 * four association methods.
	 */
	public Collection<AliasServiceAssociationUpdateResponse> getAliasServiceAssociationUpdateResponses() {
		return aliasServiceAssociationServiceResponses;
	}

	public void addAliasServiceAssociationUpdateResponse(AliasServiceAssociationUpdateResponse inResponse) {
		if (inResponse != null) {
			aliasServiceAssociationServiceResponses.add(inResponse);
		}
	}

	/**
	 * Fresh copy; null or empty input yields an empty list.
	 */
	public void setAliasServiceAssociationUpdateResponses(Collection<AliasServiceAssociationUpdateResponse> inList) {
		aliasServiceAssociationServiceResponses = new ArrayList<AliasServiceAssociationUpdateResponse>();
		if (inList != null && inList.size() > 0) {
			aliasServiceAssociationServiceResponses.addAll(inList);
		}
	}


	public void emptyAliasServiceAssociationUpdateResponsesList() {
		aliasServiceAssociationServiceResponses.clear();
	}
	
	public Collection<AliasRemoveResponse> getAliasRemoveResponses() {
		return aliasRemoveResponses;
	}

	public void addAliasRemoveResponse(AliasRemoveResponse inResponse) {
		if (inResponse != null) {
			aliasRemoveResponses.add(inResponse);
		}
	}

	/**
	 * Fresh copy; null or empty input yields an empty list.
	 */
	public void setAliasRemoveResponses(Collection<AliasRemoveResponse> inList) {
		aliasRemoveResponses = new ArrayList<AliasRemoveResponse>();
		if (inList != null && inList.size() > 0) {
			aliasRemoveResponses.addAll(inList);
		}
	}


	public void emptyAliasRemoveResponsesList() {
		aliasRemoveResponses.clear();
	}


	/**
	 * Platform line separator, read once when the class loads, so the report uses the host's line
	 * ending.
	 */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * Reports the virtual service deploy and undeploy, consumer application update and remove, and
	 * registered consumer name update and remove lists, in that fixed order. The API key, OAuth2,
	 * alias lists and the client ID map are not part of the text. Each heading is followed
	 * directly by its helper's output, for example "...deploying service response: EMPTY" and a
	 * line break when that list is empty.
	 */
	public String inspect() {
		StringBuilder buff = new StringBuilder("ConsolidatedDeploymentResponses:");

		buff.append("...deploying service response:");
		appendDeployVsResponses(buff);

		buff.append("...undeploying service response:");
		appendUndeployVsResponses(buff);

		buff.append("...consumer update responses list:");
		appendUpdateCaResponses(buff);

		buff.append("...consumer remove responses list:");
		appendRemoveCaResponses(buff);

		buff.append("...registered consumer names update responses list:");
		appendUpdateRcnResponses(buff);

		buff.append("...registered consumer names remove responses list:");
		appendRemoveRcnResponses(buff);
		
		return buff.toString();
	}

	/**
	 * Writes one of three forms after the heading: " NULL" or " EMPTY" each followed by a line
	 * break, or one entry per response built from that response's own inspect text.
	 */
	private void appendDeployVsResponses(StringBuilder inBuff) {
		if (vsDeployResponses == null) {
			inBuff.append(" NULL").append(NL);
		} else if (vsDeployResponses.size() == 0) {
			inBuff.append(" EMPTY").append(NL);
		} else {
			for (VirtualServiceDeployResponse nextResponse: vsDeployResponses) {
				// Each entry starts on a new line with the "......:" marker, and no line break is
				// written after the last one. With one response whose text is R, the output is the
				// heading, a line break, "......:R", and the next heading follows right after R.
				inBuff.append(NL).append("......:");
				inBuff.append(nextResponse.inspect());
			}
		}
	}

	/**
	 * Same three-way layout as appendDeployVsResponses, applied to the undeploy list.
	 */
	private void appendUndeployVsResponses(StringBuilder inBuff) {
		if (vsUndeployResponses == null) {
			inBuff.append(" NULL").append(NL);
		} else if (vsUndeployResponses.size() == 0) {
			inBuff.append(" EMPTY").append(NL);
		} else {
			for (VirtualServiceUndeployResponse nextResponse: vsUndeployResponses) {
				inBuff.append(NL).append("......:");
				inBuff.append(nextResponse.inspect());
			}
		}
	}

	/**
	 * Same layout, for consumer application update responses.
	 */
	private void appendUpdateCaResponses(StringBuilder inBuff) {
		if (caUpdateResponses == null) {
			inBuff.append(" NULL").append(NL);
		} else if (caUpdateResponses.size() == 0) {
			inBuff.append(" EMPTY").append(NL);
		} else {
			for (ConsumerApplicationUpdateResponse nextResponse: caUpdateResponses) {
				inBuff.append(NL).append("......:");
				inBuff.append(nextResponse.inspect());
			}
		}
	}

	/**
	 * Same layout, for consumer application remove responses.
	 */
	private void appendRemoveCaResponses(StringBuilder inBuff) {
		if (caRemoveResponses == null) {
			inBuff.append(" NULL").append(NL);
		} else if (caRemoveResponses.size() == 0) {
			inBuff.append(" EMPTY").append(NL);
		} else {
			for (ConsumerApplicationRemoveResponse nextResponse: caRemoveResponses) {
				inBuff.append(NL).append("......:");
				inBuff.append(nextResponse.inspect());
			}
		}
	}

	/**
	 * Same layout, for registered consumer name update responses.
	 */
	private void appendUpdateRcnResponses(StringBuilder inBuff) {
		if (rcnUpdateResponses == null) {
			inBuff.append(" NULL").append(NL);
		} else if (rcnUpdateResponses.size() == 0) {
			inBuff.append(" EMPTY").append(NL);
		} else {
			for (RegisteredConsumerNamesUpdateResponse nextResponse: rcnUpdateResponses) {
				inBuff.append(NL).append("......:");
				inBuff.append(nextResponse.inspect());
			}
		}
	}

	/**
	 * Same layout, for registered consumer name remove responses; this is the last section inspect
	 * writes.
	 */
	private void appendRemoveRcnResponses(StringBuilder inBuff) {
		if (rcnRemoveResponses == null) {
			inBuff.append(" NULL").append(NL);
		} else if (rcnRemoveResponses.size() == 0) {
			inBuff.append(" EMPTY").append(NL);
		} else {
			for (RegisteredConsumerNamesRemoveResponse nextResponse: rcnRemoveResponses) {
				inBuff.append(NL).append("......:");
				inBuff.append(nextResponse.inspect());
			}
		}
	}
}
