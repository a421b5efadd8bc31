package com.zallador.pg.security.ws.saml.impl;

import java.io.ByteArrayInputStream;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.axis2.util.PolicyUtil;
import org.apache.commons.lang.StringUtils;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;

/**
 * XML adapter class that converts a policy object to its corresponding
 * XML-string representation, and visa-versa. This class is used together with JAXB
 * to marshal-unmarshal STS configurations.
 */
public class PolicyXmlAdapter extends XmlAdapter<String, Policy> {
	
	/*
	 * (non-Javadoc)
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
	 */
	@Override
	public Policy unmarshal(String s) throws Exception {
		Policy policy = null;
		// A null or empty string gives a null policy rather than an error.
		if(StringUtils.isNotEmpty(s)){
			// The string is encoded with the platform default charset before parsing.
			policy = PolicyEngine.getPolicy(new ByteArrayInputStream(s.getBytes()));
		}//end of if.
		return policy;
	}//end of unmarshal.

	/*
	 * (non-Javadoc)
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
	 */
	@Override
	public String marshal(Policy policy) throws Exception {
		// This is the inverse of unmarshal, so a stored policy is read back through PolicyEngine.
		return PolicyUtil.policyComponentToString(policy);
	}//end of marshal.

}//end of PolicyXmlAdapter.
