package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.policy.scope.TransformationConditionOperator;
import com.zallador.pg.common.Variables;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.type.SupportedServiceTypes;

import org.apache.synapse.MessageContext;

/**
 * This is an implementation of the condition mediator that checks for conditions in the transformation policy for compare operation.
 * While loading condition mediator, policy passes in the
 * <ul>
 * <li>parameters - to initialize the mediator parameters.</li>
 * </ul>
 * If the given input parameter is one of the incoming variables, the value of the variable is used.
 *
 *
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.ODATA, ServiceType.REST, ServiceType.WEBSOCKET})
public class TransformationConditionMediator extends NamedAbstractMediator {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(TransformationConditionMediator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

    TransformationConditionOperator operator;
    String variable;
    String value;

    public TransformationConditionMediator(String variable, String operator, String value)
    {
        this.variable = variable;
        // valueOf needs the exact constant name, case included. An unknown name throws
        // IllegalArgumentException and null throws NullPointerException, so a bad operator fails
        // when the mediator is built.
        this.operator = TransformationConditionOperator.valueOf(operator);
        this.value = value;
    }

    /**
     * Based on the type of operator, the incoming value is compared with the specified value and a boolean result is obtained.
     *
     * @return boolean
     */
    @Override
    public boolean mediate(MessageContext synCtx) {
        // Expects a Variables object stored under the "sys:variables" property.
        Variables variables = (Variables) synCtx.getProperty("sys:variables");
        LOG_RES.logger().debugString("TransformationCondition: ");
        String lhs = variables.getValue(variable);
        // A missing left-hand value makes every operator false, including notEquals and exists.
        if (lhs == null) {
            LOG_RES.logger().debugString("lhs is null. Returning condition as false");
            return false;
        }
        final String rhs;
        // exists has no right-hand side, so value is not looked up for it.
        if (operator == TransformationConditionOperator.exists) {
            rhs = null;
        } else {
            // value goes through the same lookup as variable rather than being used directly.
            rhs = variables.getValue(value);
        }
        LOG_RES.logger().debugString(variable + " = " + lhs + "; " + value + " = " + rhs + "; operator = " + operator);
        boolean result = false;
        switch (operator) {
            case equals:
                // With a null rhs, equals and equalsIgnoreCase give false while notEquals gives
                // true.
                result = lhs.equals(rhs);
                break;
            case equalsIgnoreCase:
                result = lhs.equalsIgnoreCase(rhs);
                break;
            case notEquals:
                result = !lhs.equals(rhs);
                break;
            case contains:
                // This guard is needed because String.contains throws NullPointerException for a
                // null argument.
                if (rhs == null) {
                    result = false;
                    break;
                }
                result = lhs.contains(rhs);
                break;
            case exists:
                // lhs is already known to be non-null here, so exists always yields true at this
                // point.
                result = lhs != null;
                break;
        }
        LOG_RES.logger().debugString("TransformationCondition Result is " + result);
        return result;
    }

}
