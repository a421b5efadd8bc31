/*
 * Spring factory bean that builds a new PGAxisFreeAddressEndpoint on every lookup, since
 * isSingleton is false.
 */
package com.zallador.pg.axisfree;

import com.zallador.pg.pgmen.cache.result.ResultCacheManager;
import com.zallador.pg.util.ConfigUtil;

import org.springframework.beans.factory.config.AbstractFactoryBean;

public class PGAxisFreeAddressEndpointFactoryBean extends
		AbstractFactoryBean<Object> {

	protected Object createInstance() throws Exception {
		PGAxisFreeAddressEndpoint endpoint = new PGAxisFreeAddressEndpoint();
		// Each endpoint gets the shared resultCacheManager bean, so its cache lookup and caching
		// steps have a manager.
		ResultCacheManager cacheManager = (ResultCacheManager) ConfigUtil
				.getInstance().getBean("resultCacheManager");

		endpoint.setResultCacheManager(cacheManager);

		return endpoint;
	}

	@Override
	public Class<?> getObjectType() {
		return PGAxisFreeAddressEndpoint.class;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

}
