/*
 * Holds the list of issuer-to-certificate mappings; the setter keeps the caller's list itself, so
 * later changes to that list show through here.
 */
package com.zallador.apigateway.api.model.jwt;

import java.util.List;

/**
 * The settings for JWTs issued by third parties.
 */
public class ThirdPartyJWTConfiguration {

	private List<CertificateMapping> certificateMappings;

	public List<CertificateMapping> getCertificateMappings() {
		return certificateMappings;
	}

	public void setCertificateMappings(List<CertificateMapping> certificateMappings) {
		this.certificateMappings = certificateMappings;
	}
}
