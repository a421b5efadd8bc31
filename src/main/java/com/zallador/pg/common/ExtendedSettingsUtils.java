package com.zallador.pg.common;

import com.zallador.apigateway.api.model.WsdlMode;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;

import java.util.List;
import java.util.Map;

/**
 * The Class ExtendedSettingsUtils.
 */
public final class ExtendedSettingsUtils {

    private ExtendedSettingsUtils(){}

    /** The extended prop persist auditlogs payload. */
    public static final String EXTENDED_PROP_PERSIST_AUDITLOGS_PAYLOAD = "saveAuditlogsWithPayload";

    /** The extended prop hotdeploy value. */
    public static final String EXTENDED_PROP_HOTDEPLOY = "enableHotDeploy";

    /** The extended prop appmesh mg loglevel. */
    public static final String EXTENDED_PROP_APPMESH_MG_LOGLEVEL = "appMesh.microgateway.logLevel";

    /** The extended prop wsdl port layout. Must be one of the values of {@link WsdlMode#getAllValues()}. */
    public static final String EXTENDED_PROP_WSDL_PORT_LAYOUT = "wsdlPortLayout";

    /**
	 * Set the value to true (boolean) to make new users with same login id overwrite old ones.
	 */
       public static final String EXTENDED_PROP_OVERWRITE_USERS = "pg.overwrite.users.withsameloginid";

    /** Api Key Header Name. */
    public static final String EXTENDED_PROP_API_KEY_HEADER = "apiKeyHeader";

    /**
     * Checks if is save of payload along with auditlogs enabled.
     *
     * @return true, if is save auditlogs with payload
     */

    public static boolean isSaveAuditlogsWithPayload() {
        return getExtendedConfigurationBooleanValue(EXTENDED_PROP_PERSIST_AUDITLOGS_PAYLOAD);
    }

    /**
     * This property will be used to identify gateway enabled for dynamic deployment.
     *
     * @return the hot deployment enabled
     */
    public static boolean isHotDeploymentEnabled() {
        return getExtendedConfigurationBooleanValue(EXTENDED_PROP_HOTDEPLOY);
    }

    /**
     * Reads the overwrite-users flag, which is false unless set to "true".
     */
    public static boolean isOverwriteUsersSameLoginId() {
        return getExtendedConfigurationBooleanValue(EXTENDED_PROP_OVERWRITE_USERS);
    }

    /**
     * Returns the trimmed header name, or "" when it is not configured.
     */
    public static String getApiKeyHeader() {
        return getExtendedConfigurationStringValue(EXTENDED_PROP_API_KEY_HEADER);
    }

    /**
     * This property will be used to get the log level of appmesh microgateway.
     *
     * @return the appmesh microgateway log level
     */
    public static String getAppmeshMicrogatewayLogLevel() {
        return getExtendedConfigurationStringValue(EXTENDED_PROP_APPMESH_MG_LOGLEVEL);
    }

    /**
     * This property will be used to identify wsdl port layout property.
     *
     * @return the wsdl port layout
     */
    public static String getWsdlPortLayout() {
        return getExtendedConfigurationStringValue(EXTENDED_PROP_WSDL_PORT_LAYOUT);
    }

    /**
     * Gets the extended configuration string value.
     *
     * @param key the key of the property for which extendedConfiguration node needs to be read
     * @return the configuration string value
     */
    public static String getExtendedConfigurationStringValue(String key) {
        String propertvalue = null;
        Configuration extendedConfigurations = getExtendedConfiguration();
        if(extendedConfigurations != null)
            propertvalue = (String) extendedConfigurations.getProperties().get(key);
        // A missing key, a null value or an absent configuration all yield the empty string, never
        // null. Present values are trimmed.
        return propertvalue != null ? propertvalue.trim() : "";
    }

    /**
     * Gets the extended configuration boolean value.
     *
     * @param key the key of the property for which extendedConfiguration node needs to be read
     * @return the configuration boolean value
     */
    public static boolean getExtendedConfigurationBooleanValue(String key) {
		String val = getExtendedConfigurationStringValue(key);
		// Only "true", ignoring case, gives true. Empty, missing or any other text gives false.
		return Boolean.parseBoolean(val);
    }

    /**
     * Gets the extended configuration int value.
     *
     * @param key the key of the property for which extendedConfiguration node needs to be read
     * @param defaultValue the default value to be returned in case of exception
     * @return the configuration int value
     */
    public static int getExtendedConfigurationIntValue(String key, int defaultValue) {
        try {
            // Values are trimmed first, so " 42 " parses to 42. A missing key arrives as "" and
            // falls back to defaultValue.
            return Integer.parseInt(getExtendedConfigurationStringValue(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Get the extendedConfiguration object. This has the representation of extendedConfiguration node
     *
     * @return the extended configuration
     */
    public static Configuration getExtendedConfiguration() {
		IConfigurationManager configurationManager =
				(IConfigurationManager)(ConfigProvider.getInstance().getBeanProvider().getBean("configManager"));
		// Without a configManager bean, callers see every extended property as unset.
		return configurationManager != null ? configurationManager.getConfiguration("extended") : null;
    }

    /**
     * Validates the extended configuration properties.
     *
     * @param entry the entry
     */
    public static void validatePropertyAtSave(Map.Entry<String, String> entry) {
        String key = entry.getKey();
        String value = entry.getValue();
        // Keys without a case here are accepted with any value.
        switch (key) {
            case EXTENDED_PROP_WSDL_PORT_LAYOUT:
                List<String> possibleValues = WsdlMode.getAllValues();
                // The submitted value is lowercased but the allowed list is not, so only lowercase
                // entries of WsdlMode.getAllValues() can match. A null value throws
                // NullPointerException here.
                if(!possibleValues.contains(value.toLowerCase()))
                    throw new IllegalArgumentException("Not a proper value for "+ key +", take one from "+possibleValues);
        }
    }
}
