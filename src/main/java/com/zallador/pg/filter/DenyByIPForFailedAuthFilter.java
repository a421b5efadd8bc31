package com.zallador.pg.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.event.ErrorOrigin;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.exceptions.APIGatewayFilterProcessorException;
import com.zallador.pg.logging.ILoggingContext;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.DenyByIPForFailedAuthCache;
import com.zallador.pg.util.BaseAuthHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * This Filter will deny/block client IP addresses if they fail to authenticate successfully the specified number
 * of times in consecutive Requests. It can be disabled through the "isEnabled" property of its configuration.
 */
public class DenyByIPForFailedAuthFilter implements APIGatewayFilterProcessor {
	
	/** Identifier for the bean corresponding to the DenyByIPForFailedAuthFilter class. */
	public static final String BEAN_NAME = "DenyByIPForFailedAuthFilter";
	
	private static final ILoggingResources loggingResources = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(DenyByIPForFailedAuthFilter.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
	private static final ILogger logger = loggingResources.logger();
	
	private static final String IP_ADDRESS = "IP address ";

	/*
	 * Handles the logic required to be executed by the class before the concerned message is processed
	 */
	@Override
	public void handleIncoming(APIGatewayFilterProcessorData filterData) {
		logger.debugString(() -> "DenyByIPForFailedAuthFilter.handleIncoming called.");
		try {
			// If the data provider itself is null, the resulting exception is caught below,
			// logged, and the request goes on unchecked.
			if (filterData == null 
					|| StringUtils.isBlank(filterData.getApiGatewayFilterProcessorDataProvider().getClientIpAddress())) {
				logger.debugString(() -> "APIGatewayFilterProcessorData is null.");
				return;
			}
			Configuration denyByIPForFailedAuthConfig = getConfigurationIfEnabled();
			if (denyByIPForFailedAuthConfig == null) {
				return;
			}
			String clientIPAddress = filterData.getApiGatewayFilterProcessorDataProvider().getClientIpAddress();
			denyOrBlockClientIPAddress(denyByIPForFailedAuthConfig, clientIPAddress);
		} catch (APIGatewayFilterProcessorException e) {
			// Only this exception rejects the request. Any other failure is logged and swallowed,
			// so the request is let through.
			throw e;	
		} catch (Exception e) {
			logger.errorString(() -> "Error in DenyByIPForFailedAuthFilter.handleIncoming : " + e.getMessage());
			logger.errorStackTrace(e.getMessage(), e);
		} finally {
			logger.debugString(() -> "DenyByIPForFailedAuthFilter.handleIncoming completed.");
		}
	}
	
	/**
	 * Method finds the deny/block configuration to be executed and verifies if the 
	 * IP address is in the deny list or block list for the corresponding configuration.
	 * 
	 * @param denyByIPForFailedAuthConfig the deny configuration for this filter.
	 * @param clientIPaddress the IP address of the client making the request.
	 */
	private void denyOrBlockClientIPAddress(Configuration denyByIPForFailedAuthConfig, String clientIPaddress) {
		final String whenLimitExceeds =
				(String) denyByIPForFailedAuthConfig.getProperties().get("whenLimitExceeds");
		if (StringUtils.isBlank(whenLimitExceeds)) {
			logger.debugString(() -> "whenLimitExceeds is empty");
			return;
		}
		if (StringUtils.isBlank(clientIPaddress)) {
			logger.debugString(() -> "clientIPaddress is null or empty");
			return;
		}
		logger.debugString(() -> "clientIPaddress " + clientIPaddress);
		// The mode is compared ignoring case. Any value other than DENY or BLOCK skips both
		// checks.
		if ("DENY".equalsIgnoreCase(whenLimitExceeds)) {
			verifyIPAddressInDenyList(denyByIPForFailedAuthConfig, clientIPaddress);
		} else if ("BLOCK".equalsIgnoreCase(whenLimitExceeds)) {
			verifyIPAddressInBlockList(clientIPaddress);
		}
	}
	
	/**
	 * Method verifies if the IP address is in block list and denies access if present.
	 * 
	 * @param clientIPaddress the ip address of the client making the request.
	 */
	private void verifyIPAddressInBlockList(String clientIPaddress) {
		// The cache value -1 marks a blocked address and 0 means no entry. A positive value is the
		// number of gateway auth failures counted so far.
		final int value = CacheManager.instance().getDenyByIPForFailedAuthCache().getCountForIPAddress(clientIPaddress);
		switch (value) {
		case -1:
			logger.debugString(() -> "IP Address : " + clientIPaddress + " is in the block list");
			throw new APIGatewayFilterProcessorException(IP_ADDRESS 
					+ clientIPaddress + " is denied/blocked to access APIGateway apis");
		case 0:
			return;
		default:
			logger.debugString(() -> "Count value present for IP Address : " + clientIPaddress + " is " + value);
			return;
		}
	}
	
	/**
	 * Method verifies if the IP address is in the denied list and denies access if present.
	 * 
	 * @param denyByIPForFailedAuthConfig the deny configuration for this filter.
	 * @param clientIPaddress the IP address of the client making the request.
	 */
	@SuppressWarnings("unchecked")
	private void verifyIPAddressInDenyList(Configuration denyByIPForFailedAuthConfig,
			String clientIPaddress) {
		List<String> deniedIPList = null;
		final Object deniedIPObject = denyByIPForFailedAuthConfig.getProperties().get("deniedIPList");
		if (deniedIPObject != null) {
			ObjectMapper objectMapper = new ObjectMapper();
			// The list is converted without element typing. The match below is exact string
			// equality, so an entry only matches when it is the same string as the client address.
			deniedIPList = objectMapper.convertValue(deniedIPObject, List.class);
		}
		if (deniedIPList != null && !deniedIPList.isEmpty() && deniedIPList.contains(clientIPaddress)) {
			logger.debugString(() -> "IP address " + clientIPaddress + " is in the deny list.");
			throw new APIGatewayFilterProcessorException(IP_ADDRESS 
					+ clientIPaddress + " is denied/blocked to access APIGateway apis");
		}
	}
	
	/*
	 * Handles the logic required to be executed by the class when an exception is thrown while processing a message.
	 * 
	 * If authentication fails in the APIGateway side (Gateway 401/403 response) then updates the IP address access count.
	 * If authentication fails in the backend side (backend 401/403 response) then it is not considered. 
	 */
	@Override
	public void handleOutgoingFault(MessageContext msgContext) {
		logger.debugString(() -> "DenyByIPForFailedAuthFilter.handleOutgoingFault called.");
		try {
			if (msgContext == null) {
				return;
			}
			// Only authentication failures raised by the gateway are counted. Backend 401/403
			// responses return here.
			if (!verifyIfAuthFailedInGateway(msgContext)) {
				return;
			}
			Configuration denyByIPForFailedAuthConfig = getConfigurationIfEnabled();
			if (denyByIPForFailedAuthConfig == null) {
				return;
			}
			if (!isConfigValid(denyByIPForFailedAuthConfig)) {
				return;
			}
			// This address must have the same string form as the one handleIncoming checks.
			// Otherwise counts and deny list entries would never match the incoming address.
			final String clientIPaddress = InetAddrUtil.getRemoteAddress(msgContext);
			if (StringUtils.isBlank(clientIPaddress)) {
				logger.debugString(() -> "clientIPaddress is null or empty");
				return;
			}
			logger.debugString(() -> "clientIPaddress " + clientIPaddress);
			final String maximumFailedAuthRequestsDuration = 
					(String) denyByIPForFailedAuthConfig.getProperties().get("maximumFailedAuthRequestsDuration");
			final String maximumFailedAuthReqStr =
					(String) denyByIPForFailedAuthConfig.getProperties().get("maximumFailedAuthRequests");
			final String whenLimitExceeds =
					(String) denyByIPForFailedAuthConfig.getProperties().get("whenLimitExceeds");
			final String blockIntervalInSeconds =
					(String) denyByIPForFailedAuthConfig.getProperties().get("blockIntervalInSeconds");
			final DenyByIPForFailedAuthCache denyByIPForFailedAuthCache =
					CacheManager.instance().getDenyByIPForFailedAuthCache();
			// The entry expires after maximumFailedAuthRequestsDuration seconds from each update.
			// Failures spread wider than that start again from 1.
			int count = denyByIPForFailedAuthCache.getCountForIPAddress(clientIPaddress);
			if (count == 0) {
				logger.debugString(() -> "There is no cache entry for the ipaddress " + clientIPaddress);
				denyByIPForFailedAuthCache.updateCountForIPAddress(1, clientIPaddress,
						Integer.parseInt(maximumFailedAuthRequestsDuration));
				return;
			}
			if (count == -1) {
				logger.debugString(() -> "IP Address : " + clientIPaddress + " is already in the block list");
				return;
			}
			final int countFinal = count;
			logger.debugString(() -> "Existing access count for the ip address : " + clientIPaddress + " is " + countFinal);
			count++;
			// isConfigValid only checks for blank values. A non-numeric value throws here and is
			// caught and logged below, and nothing is counted.
			final int maximumFailedAuthReq = Integer.parseInt(maximumFailedAuthReqStr);
			// The limit trips on the Nth failure. For example, with maximumFailedAuthRequests=3,
			// failures 1 and 2 store 1 and 2, and failure 3 gives count 3, which is not below 3.
			if (count < maximumFailedAuthReq) {
				denyByIPForFailedAuthCache.updateCountForIPAddress(count, clientIPaddress,
						Integer.parseInt(maximumFailedAuthRequestsDuration));
				return;
			}
			if ("DENY".equalsIgnoreCase(whenLimitExceeds)) {
				// addIPToDenyList swallows its own errors, so the counter is removed even if the
				// save failed and counting restarts from zero.
				addIPToDenyList(denyByIPForFailedAuthConfig, clientIPaddress);
				denyByIPForFailedAuthCache.remove(clientIPaddress);
			} else {
				// -1 is the blocked marker read by verifyIPAddressInBlockList. It lasts
				// blockIntervalInSeconds.
				denyByIPForFailedAuthCache.updateCountForIPAddress(-1, clientIPaddress,
						Integer.parseInt(blockIntervalInSeconds));
			}
		} catch (Exception e) {
			logger.errorString(() -> "Error in DenyByIPForFailedAuthFilter.handleOutgoingFault : " + e.getMessage());
			logger.errorStackTrace(e.getMessage(), e);
		} finally {
			logger.debugString(() -> "DenyByIPForFailedAuthFilter.handleOutgoingFault completed.");
		}
	}
	
	/**
	 * The method validates the configured properties and the corresponding values in the configuration.
	 * 
	 * @param denyByIPForFailedAuthConfig the deny configuration for this filter.
	 * @return boolean value based on validation result - true if all configs are valid else false.
	 */
	private boolean isConfigValid(Configuration denyByIPForFailedAuthConfig) {
		final String maximumFailedAuthRequestsDuration =
				(String) denyByIPForFailedAuthConfig.getProperties().get("maximumFailedAuthRequestsDuration");
		logger.debugString(() -> "maximumFailedAuthRequestsDuration : " + maximumFailedAuthRequestsDuration);
		if (StringUtils.isBlank(maximumFailedAuthRequestsDuration)) {
			logger.debugString(() -> "maximumFailedAuthRequestsDuration is null or empty");
			return false;
		}
		final String maximumFailedAuthReqStr =
				(String) denyByIPForFailedAuthConfig.getProperties().get("maximumFailedAuthRequests");
		logger.debugString(() -> "maximumFailedAuthRequests : " + maximumFailedAuthReqStr);
		if (StringUtils.isBlank(maximumFailedAuthReqStr)) {
			logger.debugString(() -> "maximumFailedAuthRequests is null or empty");
			return false;
		}
		final String whenLimitExceeds = 
				(String) denyByIPForFailedAuthConfig.getProperties().get("whenLimitExceeds");
		logger.debugString(() -> "whenLimitExceeds : " + whenLimitExceeds);
		if (StringUtils.isBlank(whenLimitExceeds)) {
			logger.debugString(() -> "whenLimitExceeds is null or empty");
			return false;
		}
		if ("BLOCK".equalsIgnoreCase(whenLimitExceeds)) {
			final String blockIntervalInSeconds =
					(String) denyByIPForFailedAuthConfig.getProperties().get("blockIntervalInSeconds");
			logger.debugString(() -> "blockIntervalInSeconds : " + blockIntervalInSeconds);
			if (StringUtils.isBlank(blockIntervalInSeconds)) {
				logger.debugString(() -> "blockIntervalInSeconds is null or empty");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The method verifies whether authentication has failed in gateway and returns true if yes.
	 * 
	 * @param msgContext the Message passed to the Gateway. 
	 * @return true if authentication failed in the gateway, else false.
	 */
	private boolean verifyIfAuthFailedInGateway(MessageContext msgContext) {
		logger.debugString(() -> "DenyByIPForFailedAuthFilter.verifyIfAuthFailedInGateway called");
		try {
			ILoggingContext loggingContext = getLoggingContext(msgContext);
			Boolean isInternalServiceInvoke = false;
			final Object value = msgContext.getProperty("isInternalServiceInvoke");
			if (value != null) {
				// The property is expected as a String. Any other type throws here, and the catch
				// below makes the method return false.
				isInternalServiceInvoke = Boolean.parseBoolean((String) value);
			}
			// A non-preemptive auth scenario is counted only for internal service invocations.
			if (BaseAuthHelper.isNonPrempScenario(loggingContext) && !isInternalServiceInvoke) {
				return false;
			}
			// A missing status code fails on unboxing and is caught, so it counts as no gateway
			// failure. A non-preemptive internal invocation is counted whatever the status.
			final Integer mcHttpStatusCode = (Integer) msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
			if (401 != mcHttpStatusCode && 403 != mcHttpStatusCode && !BaseAuthHelper.isNonPrempScenario(loggingContext)) {
				return false;
			}
			final ServiceInvokeEvent serviceInvokeEvent = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
			// A missing event or error origin is treated as a gateway-side failure. Only an origin
			// other than APIGATEWAY is excluded.
			if (serviceInvokeEvent == null || serviceInvokeEvent.getErrorOrigin() == null
					|| ErrorOrigin.APIGATEWAY.toString().equalsIgnoreCase(serviceInvokeEvent.getErrorOrigin())) {
				return true;
			}
		} catch (Exception e) {
			logger.errorStackTrace(e.getMessage(), e);
		} finally {
			logger.debugString(() -> "DenyByIPForFailedAuthFilter.verifyIfAuthFailedInGateway completed");
		}
		return false;
	}
	
	/**
	 * The method adds the IP address to the deny list present in the configuration.
	 * 
	 * @param denyByIPForFailedAuthConfig the deny configuration for this filter.
	 * @param clientIPaddress the IP address of the client making the request. 
	 */
	@SuppressWarnings({ "unchecked" })
	private void addIPToDenyList(Configuration denyByIPForFailedAuthConfig, String clientIPaddress) {
		try {
			// The properties are copied so the loaded configuration is not changed in place. The
			// change only takes effect through the save below.
			HashMap<String, Object> updatedProperties = new HashMap<>(denyByIPForFailedAuthConfig.getProperties());
			List<String> deniedIPList = new ArrayList<>();
			final Object deniedIPObject = updatedProperties.get("deniedIPList");
			// Without an existing list, a new list is started with just this address.
			if (deniedIPObject instanceof List) {
				ObjectMapper objectMapper = new ObjectMapper();
				deniedIPList = objectMapper.convertValue(deniedIPObject, List.class);
			}
			deniedIPList.add(clientIPaddress);
			updatedProperties.put("deniedIPList", deniedIPList);
			Configuration.Builder builder = new Configuration.Builder();
			// The saved configuration carries over the user name, internal ports and config id
			// with the updated properties.
			builder.withUserName(denyByIPForFailedAuthConfig.getUserName())
					.withInternalPorts(denyByIPForFailedAuthConfig.getInternalPorts())
					.withConfigId(denyByIPForFailedAuthConfig.getConfigId()).withProperties(updatedProperties);
			IConfigurationManager configurationManager =
					(IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
			configurationManager.save(builder.build());
		} catch (Exception e) {
			logger.errorString(() -> "Error while adding the ip address " + clientIPaddress + " to the deny list.");
			logger.errorStackTrace(e.getMessage(), e);
		}
	}
	
	/**
	 * Method returns the configuration for the filter if it is enabled.
	 * 
	 * @return the Configuration object if enabled else returns null.
	 */
	private Configuration getConfigurationIfEnabled() {
		// The configuration is looked up on every call, so a saved deny list or a changed setting
		// applies from the next request.
		final IConfigurationManager configurationManager =
				(IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
		if (configurationManager == null) {
			logger.debugString(() -> "configurationManager is null.");
			return null;
		}
		final Configuration denyByIPForFailedAuthConfig = configurationManager.getConfiguration("denyByIPForFailedAuthConfig");
		if (denyByIPForFailedAuthConfig == null || denyByIPForFailedAuthConfig.getProperties() == null
				|| denyByIPForFailedAuthConfig.getProperties().isEmpty()) {
			logger.debugString(() -> "denyByIPForFailedAuthConfig is null.");
			return null;
		}
		final String isEnabledStr =(String) denyByIPForFailedAuthConfig.getProperties().get("isEnabled");
		// Only a value that Boolean.parseBoolean reads as true, such as "TRUE" or "true", enables
		// the filter.
		if (StringUtils.isBlank(isEnabledStr) || !Boolean.parseBoolean(isEnabledStr)) {
			logger.debugString(() -> "denyByIPForFailedAuthConfig is disabled.");
			return null;
		}
		return denyByIPForFailedAuthConfig;
	}
	
	/**
	 * Returns an instance of {@code ILoggingContext}.
	 * 
	 * @param messageContext
	 *            - of type {@code MessageContext}
	 * @return Instance of {@code ILoggingContext}
	 */
	protected ILoggingContext getLoggingContext(final MessageContext messageContext) {
		final MessageContext context = messageContext;

		// This adapter reads and writes straight through to the given message context, so property
		// changes made through it are visible on the message.
		return new ILoggingContext() {
			@Override
			public Object getProperty(String key) {
				return context.getProperty(key);
			}
			
			public void setProperty(String key, final Object value) {
				context.setProperty(key, value);
			}
		};
	}

}
