/*
 * A serializable check that decides whether a request may proceed and, when it does not, gives a
 * failure code and rejection details.
 */
package com.zallador.pg.pgmen.policy;

import com.zallador.pg.pgmen.ConditionalPolicyInfo;

import java.io.Serializable;

public interface IPolicyEnforcer extends Serializable {

	boolean requestCanProceed();

	boolean requestCanProceed(String message);

	String getServiceName();

	String getPolicyName();

	ConditionalPolicyInfo getPolicyInfo();

	String getFailureCode();

	RejectionDetails getRejectionDetails();
}
