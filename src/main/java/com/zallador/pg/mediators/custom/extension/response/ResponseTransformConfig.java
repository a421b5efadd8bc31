/*
 * Holds the settings for copying a custom extension's response back into the main message: whether
 * to copy the whole response, whether to abort when the call failed, and a list of
 * source-to-target payload mappings. Instances are made only through the nested Builder. Its with
 * methods read values out of a policy action parameter, and build passes the collected values to
 * the private constructor.
 */
package com.zallador.pg.mediators.custom.extension.response;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.common.VariableNames;
import com.zallador.pg.mediators.PayloadIdentifier;
import com.zallador.pg.mediators.variables.transformation.ITransformationConfig;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.List;

public final class ResponseTransformConfig implements ITransformationConfig {
	private boolean copyEntireResponse;
	private boolean abortInCaseOfFailure;
	/**
	 * The initial empty list is replaced by whatever the constructor receives.
	 */
	List<PayloadIdentifier> payloadIdentifiers = new ArrayList<PayloadIdentifier>();
	private static String COPY_ENTIRE_RESPONSE = "copyEntireResponse";
	private static String ABORT_IN_CASE_OF_FAILURE = "abortInCaseOfFailure";
	private static String RESPONSE_PAYLOAD_MAP = "responsePayloadMap";
	private static String RESPONSE_EXP = "responseFromCustomPolicyExpression";
	private static String TARGET_EXP = "targetPayloadExpression";

	private ResponseTransformConfig(boolean copyEntireResponse, boolean abortInCaseOfFailure, List<PayloadIdentifier> payloadIdentifiers) {
		this.copyEntireResponse = copyEntireResponse;
		this.abortInCaseOfFailure = abortInCaseOfFailure;
		this.payloadIdentifiers = payloadIdentifiers;
	}

	/**
	 * @return the abortInCaseOfFailure
	 */
	public boolean isAbortInCaseOfFailure() {
		return abortInCaseOfFailure;
	}

	/**
	 * @return the copyEntireResponse
	 */
	public boolean isCopyEntireResponse() {
		return copyEntireResponse;
	}

	/**
	 * @return the payloadIdentifiers
	 */
	public List<PayloadIdentifier> getPayloadIdentifiers() {
		return payloadIdentifiers;
	}

	@Override
	public VariableNames getType() {
		return null;
	}

	/**
	 * Builder for response transformation configuration
	 */
	public static class Builder {
		/**
		 * Both flags stay false unless their parameter value is present.
		 */
		private boolean copyEntireResponse;
		private boolean abortInCaseOfFailure;
		private List<PayloadIdentifier> payloadIdentifiers;

		/**
		 * Adds copy entire response
		 * 
		 * @param policyActionParameter
		 * @return
		 */
		public Builder withCopyEntireResponse(PolicyActionParameter policyActionParameter) {
			String value = ConvertorHelper.getValueFromPolicyActionParameter(policyActionParameter, COPY_ENTIRE_RESPONSE);
			if (value != null) {
				// Boolean.valueOf gives true only for "true" in any letter case; any other text,
				// such as "yes", gives false.
				this.copyEntireResponse = Boolean.valueOf(value);
			}
			return this;
		}

		/**
		 * Adds Abort in case of failure
		 * 
		 * @param policyActionParameter
		 * @return
		 */
		public Builder withAbortInCaseOfFailure(PolicyActionParameter policyActionParameter) {
			String value = ConvertorHelper.getValueFromPolicyActionParameter(policyActionParameter, ABORT_IN_CASE_OF_FAILURE);
			if (value != null) {
				this.abortInCaseOfFailure = Boolean.valueOf(value);
			}
			return this;
		}

		/**
		 * Adds response payload configuration
		 * 
		 * @param parameter
		 * @return
		 */
		public Builder withTransformations(PolicyActionParameter parameter) {
			// Every nested parameter with the response payload map ID is collected, so several
			// mappings may be defined.
			List<PolicyActionParameter> responsePayloadMap = ConvertorHelper.getAllPolicyParametersByID(RESPONSE_PAYLOAD_MAP,
					parameter.getParameters());
			// Each call starts a new list, so a second call drops the mappings from the first. If
			// this method is never called, build passes a null list.
			this.payloadIdentifiers = new ArrayList<PayloadIdentifier>();
			if (responsePayloadMap != null) {
				for (PolicyActionParameter response : responsePayloadMap) {
					String source = ConvertorHelper.getValueFromPolicyActionParameter(response, RESPONSE_EXP);
					String target = ConvertorHelper.getValueFromPolicyActionParameter(response, TARGET_EXP);
					// The identifier type is derived from the source expression, and the target
					// expression is stored as the identifier's value.
					String type = RuntimeHttpUtils.getPayloadIdentifierType(source);
					PayloadIdentifier identifier = new PayloadIdentifier(type, source);
					identifier.setValue(target);
					payloadIdentifiers.add(identifier);
				}
			}
			return this;
		}

		/**
		 * Builds response policy transformation configuration
		 * 
		 * @return
		 */
		public ResponseTransformConfig build() {
			return new ResponseTransformConfig(copyEntireResponse, abortInCaseOfFailure, payloadIdentifiers);
		}

	}

}
