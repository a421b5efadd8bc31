/*
 * Reads a Properties set and saves one, reporting success as a boolean.
 */
package com.zallador.pg.config;

import java.util.Properties;

public interface IPropertiesManager {
    String OBSERVABLE_MANAGER_BEAN = "filePropertiesManager";

    boolean saveProperties(Properties props);

    Properties getProperties();
}
