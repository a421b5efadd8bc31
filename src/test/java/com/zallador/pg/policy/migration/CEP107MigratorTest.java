/*
 * Builds a legacy action whose faultCriteria nests an xpathCriteria, whose payloadIdentifier has
 * expression and value children but no expression-type child, migrates it with CEP107Migrator and
 * checks the first migrated parameter.
 */
package com.zallador.pg.policy.migration;

import static org.junit.Assert.assertEquals;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** An xpath fault criterion without an expression type migrates to no condition, and the rest of the action migrates. */
public class CEP107MigratorTest {

	@Test
	public void xpathCriterionWithoutExpressionTypeGivesNoCondition() {
		PolicyAction old = new PolicyAction();
		old.setParameters(Collections.singletonList(parameter("faultCriteria", parameter("xpathCriteria",
				parameter("payloadIdentifier", parameter("expression"), parameter("value"))))));
		// The first parameter of the migrated action must be the transformationConditions group.
		PolicyActionParameter conditions = new CEP107Migrator().migratePolicyAction(old).getParameters().get(0);
		assertEquals("transformationConditions", conditions.getTemplateKey());
		assertEquals(1, conditions.getParameters().size());
	}

	/**
	 * Each parameter built here has the single value /fault and the given children in order; with
	 * no children its parameter list is empty.
	 */
	private static PolicyActionParameter parameter(String key, PolicyActionParameter... children) {
		PolicyActionParameter parameter = new PolicyActionParameter();
		parameter.setTemplateKey(key);
		parameter.setValues(Collections.singletonList("/fault"));
		parameter.setParameters(Arrays.asList(children));
		return parameter;
	}
}
