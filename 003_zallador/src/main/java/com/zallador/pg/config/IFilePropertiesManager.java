package com.zallador.pg.config;

import java.util.Properties;

/**
 * File-backed properties store; the two-argument save lets the caller choose whether the
 * management reload logic runs.
 */
public interface IFilePropertiesManager {

    boolean saveProperties(Properties props);

    /**
     * Save properties, optionally triggering the management reload logic.
     */
    boolean saveProperties(Properties props, boolean triggerManagementReloadLogic);

    Properties getProperties();

    boolean addProperties(Properties props);
    
    void init();
}
