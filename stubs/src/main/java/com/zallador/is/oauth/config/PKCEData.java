/*
 * Stand-in for the host OAuth store's PKCE record (code challenge of a pending authorization).
 */
package com.zallador.is.oauth.config;

public class PKCEData {

	private String codeChallenge;
	private String codeChallengeMethod;

	public String getCodeChallenge() {
		return codeChallenge;
	}

	public void setCodeChallenge(String codeChallenge) {
		this.codeChallenge = codeChallenge;
	}

	public String getCodeChallengeMethod() {
		return codeChallengeMethod;
	}

	public void setCodeChallengeMethod(String codeChallengeMethod) {
		this.codeChallengeMethod = codeChallengeMethod;
	}
}
