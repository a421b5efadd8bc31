/*
 * Common type for transformation configs, reporting which request variable each one targets.
 */
package com.zallador.pg.mediators.variables.transformation;

import com.zallador.pg.common.VariableNames;

public interface ITransformationConfig {
    VariableNames getType();
}
