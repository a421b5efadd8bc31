/*
 * Builds a FaultCriteriaAll through BaseFaultCriteriaAllMediatorFactory. It can also give that
 * criteria object a TransformationMediator created from a PolicyAction, which it looks up in the
 * properties under the key "PolicyAction".
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.mediators.BaseTransformationMediator;
import com.zallador.pg.mediators.FaultCriteriaAll;
import com.zallador.pg.mediators.TransformationMediator;

import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

/**
 * The Class FaultCriteriaAllMediatorFactory.
 */
public class FaultCriteriaAllMediatorFactory extends BaseFaultCriteriaAllMediatorFactory {

    /**
     * Creates the FaultCriteriaAll mediator from its configuration element.
     */
    @Override
    protected Mediator createSpecificMediator(OMElement elem, Properties properties) {
        // Properties.get returns null when no "PolicyAction" entry is present, and the cast below
        // is then skipped.
        Object policyActionObj = properties.get("PolicyAction");
        PolicyAction policyAction = null;

        if (policyActionObj != null) {
            // An entry of another type makes this cast throw ClassCastException.
            policyAction = (PolicyAction) policyActionObj;
        }
        // The base factory builds the object, and the cast assumes it returns a FaultCriteriaAll.
        FaultCriteriaAll criteriaAll = (FaultCriteriaAll) super.createSpecificMediator(elem, properties);
        return criteriaAll;
    }

    /**
     * Adds the transformation mediator to FaultCriteriaAll object.
     *
     * @param criteriaAll
     *            the criteria all
     * @param policyAction
     *            the policy action
     */
    protected void addTransformationMediator(FaultCriteriaAll criteriaAll, PolicyAction policyAction)
    {//NOSONAR
        // Without a policy action the criteria object is left with no transformation mediator.
        if (policyAction == null)
        {
            return;
        }

        // Add a transformation mediator

        BaseTransformationMediatorFactory transformationMediatorFactory = new TransformationMediatorFactory();
        // TransformationMediatorFactory builds the mediator from the policy action, and the result
        // is cast to TransformationMediator.
        BaseTransformationMediator transformationMediator = (TransformationMediator) transformationMediatorFactory.createMediator(policyAction);
        // The transformation is set not to check its conditions during mediation.
        transformationMediator.setConditionCheckDuringMediation(false);
        criteriaAll.setTransformationMediator(transformationMediator);

    }
}
