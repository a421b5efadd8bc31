/*
 * Gives static access to the metric reporter and the policy action registry, on top of what
 * BasePgMenFactory provides. The reporter is the shared CollectionManager instance, while the
 * registry is built from configuration beans.
 */
package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.collectors.CollectionManager;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.policy.PolicyActionFactory;

public class PgMenFactory extends BasePgMenFactory {
	public static IMetricReporter getReporter() {
		return CollectionManager.inst();
	}

	public static IPolicyActionRegistry getRegistry() {
		PgMenConfiguration beanConfig = getConfigBean();
		// Each call builds a new PolicyActionFactory from the current configuration beans, so
		// callers never share a registry between calls. Some beans come from the ConfigManager
		// instance and others from its static getters.
		return new PolicyActionFactory(beanConfig, ConfigManager.inst().getJdbcConfigurationBean(), ConfigManager.inst().getPortalConfigurationBean(), ConfigManager.getESConfigurationBean(), ConfigManager.inst().getDESConfigurationBean(), ConfigManager.inst().getCSConfigurationBean(), ConfigManager.getCustomDestinationConfigurationBean());
	}

}
