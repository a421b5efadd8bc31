/*
 * Static access to the PgMen configuration bean, a policy action registry built from it, and a
 * lazily looked-up metric queue that all callers share.
 */
package com.zallador.pg.pgmen;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.policy.BasePolicyActionFactory;

public class BasePgMenFactory {
	
    protected static IMetricQueue myPublisher;
    
    public static PgMenConfiguration getConfigBean(){
    	return BaseConfigManager.getConfigurationBean();
    }
    
    @SuppressWarnings("deprecation")
    public static IPolicyActionRegistry getRegistry(){
    	PgMenConfiguration beanConfig=getConfigBean();
    	// Builds a new registry on every call.
    	return new BasePolicyActionFactory(beanConfig);
    }

    public static IMetricQueue getPublisher() {
        // The "metricQueue" bean is looked up on first use and cached; if the lookup returns null,
        // it is repeated on the next call.
        if (myPublisher ==null){
            myPublisher = ((IMetricQueue)ConfigProvider.getInstance().getBeanProvider().getBean("metricQueue"));
            
        }
        return myPublisher;
    }
}
