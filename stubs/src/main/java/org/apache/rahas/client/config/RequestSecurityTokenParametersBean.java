/*
 * Stand-in for the STS request settings of the host's Rampart trust client (stock rampart-trust
 * 1.6.2 has no org.apache.rahas.client.config): what the gateway asks a security token service
 * for (token type, key, algorithms, trust version, AppliesTo, an ActAs assertion).
 */
package org.apache.rahas.client.config;

import org.apache.axiom.om.OMElement;

public class RequestSecurityTokenParametersBean {

	private String samlVersion;
	private String issuerAddress;
	private String appliesTo;
	private int trustVersion;
	private String keyWrapAlgorithm;
	private String encryptWith;
	private String signWith;
	private String canonicalizationAlgorithm;
	private String encryptionAlgorithm;
	private String proofEncryption;
	private String encryption;
	private String computedKeyAlgorithm;
	private String signatureAlgorithm;
	private String keyType;
	private int keySize;
	private OMElement originalAssertion;

	public String getSamlVersion() {
		return samlVersion;
	}

	public void setSamlVersion(String samlVersion) {
		this.samlVersion = samlVersion;
	}

	public String getIssuerAddress() {
		return issuerAddress;
	}

	public void setIssuerAddress(String issuerAddress) {
		this.issuerAddress = issuerAddress;
	}

	public String getAppliesTo() {
		return appliesTo;
	}

	public void setAppliesTo(String appliesTo) {
		this.appliesTo = appliesTo;
	}

	public int getTrustVersion() {
		return trustVersion;
	}

	public void setTrustVersion(int trustVersion) {
		this.trustVersion = trustVersion;
	}

	public String getKeyWrapAlgorithm() {
		return keyWrapAlgorithm;
	}

	public void setKeyWrapAlgorithm(String keyWrapAlgorithm) {
		this.keyWrapAlgorithm = keyWrapAlgorithm;
	}

	public String getEncryptWith() {
		return encryptWith;
	}

	public void setEncryptWith(String encryptWith) {
		this.encryptWith = encryptWith;
	}

	public String getSignWith() {
		return signWith;
	}

	public void setSignWith(String signWith) {
		this.signWith = signWith;
	}

	public String getCanonicalizationAlgorithm() {
		return canonicalizationAlgorithm;
	}

	public void setCanonicalizationAlgorithm(String canonicalizationAlgorithm) {
		this.canonicalizationAlgorithm = canonicalizationAlgorithm;
	}

	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public void setEncryptionAlgorithm(String encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public String getProofEncryption() {
		return proofEncryption;
	}

	public void setProofEncryption(String proofEncryption) {
		this.proofEncryption = proofEncryption;
	}

	public String getEncryption() {
		return encryption;
	}

	public void setEncryption(String encryption) {
		this.encryption = encryption;
	}

	public String getComputedKeyAlgorithm() {
		return computedKeyAlgorithm;
	}

	public void setComputedKeyAlgorithm(String computedKeyAlgorithm) {
		this.computedKeyAlgorithm = computedKeyAlgorithm;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public int getKeySize() {
		return keySize;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	public OMElement getOriginalAssertion() {
		return originalAssertion;
	}

	public void setOriginalAssertion(OMElement originalAssertion) {
		this.originalAssertion = originalAssertion;
	}
}
