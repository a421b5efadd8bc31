/*
 * Looks up access profile names for a message context; the per-operation profile object lookup
 * returns null unless overridden.
 */
package com.zallador.apigateway.runtime.umc;

import com.zallador.apigateway.api.model.umc.AccessProfile;

import java.util.List;

import org.apache.synapse.MessageContext;

public interface IUserAclsSearch {
	
	List<String> getAccessProfiles(MessageContext messageContext);

	default List<AccessProfile> getAccessProfileObjects(String operation) { return null; }
}
