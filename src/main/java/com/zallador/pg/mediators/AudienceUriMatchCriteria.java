package com.zallador.pg.mediators;

/**
 * The match criteria for checking the audience URI.
 */
public enum AudienceUriMatchCriteria {

	/**
	 * This match criteria dictates that uri from the request should
	 * match the api audience Uri of the service exactly.
	 */
	EXACT,

	/**
	 * This match criteria dictates that uri from the request should
	 * partially match the api audience Uri.
	 */
	SUBLEVEL;
}
