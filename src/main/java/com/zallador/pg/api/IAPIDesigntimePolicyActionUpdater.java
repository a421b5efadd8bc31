package com.zallador.pg.api;

import com.zallador.apigateway.api.model.GatewayAPI;

public interface IAPIDesigntimePolicyActionUpdater {
    
    /**
     * Bean name constant for this updater; lookups by name depend on this string.
     */
    public static final String BEAN_NAME = "apiDesigntimePolicyActionUpdater";
   
    /**
     * Updates the API design time policy with global policies. 
     */
    void updateAPIDesignTimePolicyAction(GatewayAPI apiManager)throws Exception;
}
