/*
 * Holds static checks on policy data. checkPolicyInfo logs an error under a message key and then
 * throws the exception the exception provider builds from this class's bundle and loader.
 * isCustomDestination tests a policy action's template key.
 */
package com.zallador.pg.pgmen.util;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;

public class PolicyActionUtil
{
	protected static final ILoggingResources LOG_RES =
						ConfigProvider
						.getInstance()
						.getLoggingProvider()
						.getLoggingResources(PolicyActionUtil.class, ILoggerProvider.LoggingFacility.MEN);

	protected static final transient ClassLoader CLASS_LOADER = LOG_RES.loader();


	protected static String getBundleName()
	{
		return LOG_RES.bundleName();
	}


    /**
     * A null info fails with key 0200.0051 and no parameters. A missing type or name fails with
     * 0200.0020, with name, API name and type as parameters. The method has no throws clause, so
     * whatever getException returns is thrown unchecked.
     */
    public static void checkPolicyInfo(IPolicyInfo inInfo)
    {
        if (inInfo == null)
        {
			LOG_RES.logger().error("0200.0051");

            throw IExceptionProvider.inst().getException(null, getBundleName(), "0200.0051", new Object[0], CLASS_LOADER);
        }

        if (inInfo.getPolicyType() == null || inInfo.getName() == null)
        {
			final Object[] params = {inInfo.getName(), inInfo.getApiName(), inInfo.getPolicyType()};

			LOG_RES.logger().error("0200.0020", params);

            throw IExceptionProvider.inst().getException(null, getBundleName(), "0200.0020", params, CLASS_LOADER);
        }
    }


	/**
	 * Returns true if destination is the custom destination type.
	 * @param policyAction
	 * @return
	 */
	public static boolean isCustomDestination(PolicyAction policyAction)
	{
		// The literal is compared first, so a null template key gives false instead of an
		// exception.
		return policyAction != null && "customDestination".equals(policyAction.getTemplateKey());
	}
}
