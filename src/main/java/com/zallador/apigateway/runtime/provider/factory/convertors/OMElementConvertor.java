/*
 * Contract for converting policy actions and their parameters into Axiom OMElement trees; either
 * conversion may throw any exception.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;

import org.apache.axiom.om.OMElement;

public interface OMElementConvertor {



	public OMElement convert(PolicyAction action) throws Exception;
	public  OMElement convert(PolicyActionParameter param) throws Exception;


}
