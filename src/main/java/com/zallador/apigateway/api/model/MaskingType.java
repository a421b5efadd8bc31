package com.zallador.apigateway.api.model;

/**
 * How a matched value is masked: replaced by the mask value, or filtered out.
 */
public enum MaskingType {

	mask, filter;
}
