package com.zallador.pg.pgmen;

import java.io.Serializable;

/**
 * Enum to indicate the scope of the policy. The primary purpose
 * of scope is to provide a hint on the objective of the policy.
 *
 */
public enum PolicyScope implements Serializable {
	/**
	 * Service is what EventPolicyInfo.getScope returns when no scope was set.
	 */
	Service, /* the default value */
	CollectionKey, /* a (cross-API) collection key */
	Subscription_Quota
}
