/*
 * Holds one expression parameter's type, identification mode, validation flag, and XPath or
 * Kerberos data. Setting the type to apiKey forces identify, validate and strict. A later
 * setIdentifyType can still override identification, so the order of calls decides the final
 * state.
 */
package com.zallador.pg.evaluate;

import com.zallador.pg.security.kerberos.KerberosInfo;

import java.util.Map;

import org.apache.synapse.util.xpath.SynapseXPath;

public class Parameter {
	private boolean shouldValidate = false;
	private boolean shouldIdentify = false;
	/**
	 * Defaults to relax, yet shouldIdentify stays false until setIdentifyType or an apiKey type
	 * sets it.
	 */
	private IdentifyType idType = IdentifyType.relax;
	private ParameterType enforceExpressionParameterType;
	private SynapseXPath xpath;
	private Map<String, String> xPathNSMap;
	private String xPathExpression="";
	private KerberosInfo kerberosInfo;

	public void setIdentifyType(IdentifyType identifyType) {
		idType = identifyType;
		// Any mode other than donotidentify, including relax, turns identification on; the
		// argument must be non-null.
		if (idType.equals(IdentifyType.donotidentify)) {
			shouldIdentify = false;
		} else {
			shouldIdentify = true;
		}
	}

	public void setValidate(boolean shouldValidate) {
		this.shouldValidate = shouldValidate;
	}

	public boolean shouldIdentify() {
		return shouldIdentify;
	}

	public boolean shouldValidate() {
		return shouldValidate;
	}

	public void setXPath(SynapseXPath xpath) {
		this.xpath = xpath;
	}

	public SynapseXPath getXPath() {
		return xpath;
	}
	
	public String getXPathExpression() {
		return xPathExpression;
	}

	public void setXPathExpression(String xPathExpr) {
		this.xPathExpression = xPathExpr;
	}


	public Map<String, String> getXPathNSMap() {
		return xPathNSMap;
	}

	public void setXPathNSMap(Map<String, String> xPathNSMap) {
		this.xPathNSMap = xPathNSMap;
	}

	public void setEnforceExpressionParameterType(ParameterType enforceExpParamType) {
		this.enforceExpressionParameterType = enforceExpParamType;
		// The type must be non-null, because equals is called on it; other types leave the flags
		// as they were.
		if (this.enforceExpressionParameterType.equals(ParameterType.apiKey)) {
			shouldIdentify = true;
			shouldValidate = true;
			idType = IdentifyType.strict;
		}
	}

	public ParameterType getEnforceExpressionParameterType() {
		return this.enforceExpressionParameterType;
	}

	public IdentifyType getIdentifyType() {
		return idType;
	}


	public KerberosInfo getKerberosInfo() {
		return kerberosInfo;
	}

	public void setKerberosInfo(KerberosInfo info) {
		this.kerberosInfo = info;
	}
}
