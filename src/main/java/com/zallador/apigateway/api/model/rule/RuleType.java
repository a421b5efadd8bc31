package com.zallador.apigateway.api.model.rule;

/**
 * A kind of rule.
 */
public class RuleType {
}
