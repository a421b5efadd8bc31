/*
 * Checks scope conditions against injected tables: which attribute names each filter type accepts,
 * which attribute names each operator accepts, and which names may appear with no operator. All
 * three are set through setters and must be in place before either verify method runs.
 * verifyAttribute checks every attribute of a condition and throws one IllegalArgumentException
 * that carries all the localized failure messages. verifyAttributeOperator reports its result as a
 * boolean.
 */
package com.zallador.pg.policy.scope.filter;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.ScopeCondition;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.scope.IAttributeVerifier;

import java.util.List;
import java.util.Map;

/**
 * This class is used to verify the attribute and operation validation for different filter type
 */
public class AttributeVerifier implements IAttributeVerifier {

    private static final ILoggingResources LOGGER =
        ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(AttributeVerifier.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    public static final String BEAN_NAME = "attributeVerifier";

    /**
     * Filter type string form mapped to the attribute names it permits; names are matched ignoring
     * case.
     */
    private Map<String, List<String>> attributeFilterMap;

    /**
     * Operator string form mapped to the attribute names it may be applied to; names are matched
     * exactly, including case.
     */
    private Map<String, List<String>> attributeOperationMap;

    /**
     * Attribute names that are valid when the attribute carries no operator.
     */
    private List<String> operationNotAllowedAttributes;

    /**
     * This method verifies the attributes for the respective filter type. IllegalArgumentException is thrown if the
     * verification fails
     *
     * @param scopeCondition containing different attributes name
     */
    @Override
    public void verifyAttribute(ScopeCondition scopeCondition) {
        // Messages are gathered so a single exception reports every rejected attribute rather than
        // only the first.
        StringBuilder errorMessage = new StringBuilder();
        for (Attribute attribute : scopeCondition.getAttributes()) {
            // A filter type with no entry yields null, which rejects every attribute of the
            // condition.
            List<String> allowedAttributes = getAttributeFilterMap().get(scopeCondition.getFilterType().toString());
            LOGGER.logger().trace("0002.0062", scopeCondition.getFilterType(), allowedAttributes);
            // With allowed names ["apiName"], an attribute named "APINAME" passes because the
            // match ignores case, while any name not in the list is rejected.
            if (allowedAttributes == null || allowedAttributes.stream()
                .noneMatch(x -> x.equalsIgnoreCase(attribute.getAttributeName().toString()))) {
                String msg = LOGGER.getLocalizedMessage("0002.0063", attribute.getAttributeName(),
                    scopeCondition.getFilterType());
                LOGGER.logger().errorString(msg);
                errorMessage.append(msg);
            }
        }
        // A condition with no attributes, or with all attributes accepted, leaves the buffer empty
        // and returns normally.
        if (errorMessage.length() > 0) {
            throw new IllegalArgumentException(errorMessage.toString());
        }
    }

    @Override
    public boolean verifyAttributeOperator(final Attribute attribute) {

        // check if attribute has an operator
        if (attribute.getOperation() == null) {
            // With no operator, only an exact, case-sensitive entry in the no-operator list makes
            // the attribute valid.
            return getOperationNotAllowedAttributes().contains(attribute.getAttributeName().toString());
        }

        // With an operator, the attribute name must appear exactly in that operator's list.
        return getAttributeOperationMap().get(attribute.getOperation().toString()).stream()
            .anyMatch(x -> x.equals(attribute.getAttributeName().toString()));
    }

    /**
     * @return the attributeFilterMap
     */
    public Map<String, List<String>> getAttributeFilterMap() {
        return attributeFilterMap;
    }

    /**
     * @param attributeFilterMap the attributeFilterMap to set
     */
    public void setAttributeFilterMap(Map<String, List<String>> attributeFilterMap) {
        this.attributeFilterMap = attributeFilterMap;
    }

    /**
     * @return the attributeOperationMap
     */
    public Map<String, List<String>> getAttributeOperationMap() {
        return attributeOperationMap;
    }

    /**
     * @param attributeOperationMap the attributeOperationMap to set
     */
    public void setAttributeOperationMap(Map<String, List<String>> attributeOperationMap) {
        this.attributeOperationMap = attributeOperationMap;
    }

    /**
     * @return the operationNotAllowedAttributes
     */
    public List<String> getOperationNotAllowedAttributes() {
        return operationNotAllowedAttributes;
    }

    /**
     * @param operationNotAllowedAttributes the operationNotAllowedAttributes to set
     */
    public void setOperationNotAllowedAttributes(List<String> operationNotAllowedAttributes) {
        this.operationNotAllowedAttributes = operationNotAllowedAttributes;
    }
}
