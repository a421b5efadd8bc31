package com.zallador.apigateway.api.model.rule;

/**
 * A rule the gateway evaluates.
 */
public class Rule {
}
