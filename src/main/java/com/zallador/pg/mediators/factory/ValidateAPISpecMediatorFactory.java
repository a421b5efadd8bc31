package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.BaseValidateAPISpecMediator;
import com.zallador.pg.mediators.ValidateAPISpecMediator;

public class ValidateAPISpecMediatorFactory extends BaseValidateAPISpecMediatorFactory {

    /**
     * Supplies the concrete request/response validation mediator.
     */
    BaseValidateAPISpecMediator getReqRespValidationMediator() {
        return new ValidateAPISpecMediator();
    }
}
