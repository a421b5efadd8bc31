/*
 * Links one JWT issuer to the alias of the certificate used for its tokens, with a free-text
 * description; all three are plain strings that stay null until set.
 */
package com.zallador.apigateway.api.model.jwt;

/**
 * A certificate that verifies the JWTs of one issuer.
 */
public class CertificateMapping {

	private String issuer;
	private String description;
	private String certificateAlias;

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCertificateAlias() {
		return certificateAlias;
	}

	public void setCertificateAlias(String certificateAlias) {
		this.certificateAlias = certificateAlias;
	}
}
