package com.zallador.apigateway.api.model;

/**
 * One masking rule: the expression to match, how to mask it and the value that replaces it.
 */
public class MaskingCriteria {

	private String action;
	private MaskingType maskingType;
	private String maskValue;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public MaskingType getMaskingType() {
		return maskingType;
	}

	public void setMaskingType(MaskingType maskingType) {
		this.maskingType = maskingType;
	}

	public String getMaskValue() {
		return maskValue;
	}

	public void setMaskValue(String maskValue) {
		this.maskValue = maskValue;
	}
}
