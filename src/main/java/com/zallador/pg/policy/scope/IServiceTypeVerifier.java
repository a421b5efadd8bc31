package com.zallador.pg.policy.scope;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.policy.scope.ScopeCondition;

import java.util.List;

/**
 * Implementations check a scope's applicable API types together with its application condition.
 */
public interface IServiceTypeVerifier {
	
	/**
	 * Validate the APITypes and application condition attribute.
	 * 
	 * @param applicableAPITypes {@link ServiceType}
	 * @param applicationCondition {@link ScopeCondition}
	 */
	void verifyServiceType(List<ServiceType> applicableAPITypes, ScopeCondition applicationCondition);
}
