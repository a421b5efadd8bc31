/*
 * Keeps STS client configurations in an in-memory map keyed by name and mirrors deletes and
 * updates into an ISTSClientConfigStore. setConfigStore must be called before init, which creates
 * the map and fills it from the store; the lookup, delete and update methods all use the map that
 * init creates.
 */
package com.zallador.pg.security.ws.saml.impl;

import com.zallador.pg.security.ws.saml.ISTSClientConfig;
import com.zallador.pg.security.ws.saml.ISTSClientConfigManager;
import com.zallador.pg.security.ws.saml.ISTSClientConfigStore;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Canonical implementation, presumes an ISTSClientConfigStore is configured.
 */
public class DefaultSTSClientConfigManager implements ISTSClientConfigManager {

    private ISTSClientConfigStore configStore;

    private Map<String, ISTSClientConfig> configs;


    public void init() {
        configs = new HashMap<String, ISTSClientConfig>();
        loadExistingConfigs();
    }

    private void shutdown() {
        configStore = null;
        configs.clear();
        configs = null;
    }

    public void loadExistingConfigs() {
        if (configStore != null) {
            Collection<ISTSClientConfig> cfgs = configStore.load();
            if (cfgs != null && cfgs.size() > 0) {
                // A config whose name repeats an earlier one replaces it in the map.
                for (ISTSClientConfig cfg : cfgs) {
                    String cfgName = cfg.getName();
                    logger.trace("0050.0358", cfgName);
                    configs.put(cfgName, cfg);
                }
            } else {
                logger.trace("0050.0359");
            }
        }
    }

    @Override
    public ISTSClientConfig getConfig(String name) {
        return configs.get(name);
    }

    @Override
    public Collection<ISTSClientConfig> getAllConfigs() {
        // Read-only view over the map's values, so later updates and deletes show through it.
        return Collections.unmodifiableCollection(configs.values());
    }

    @Override
    public void deleteConfig(String name) {
        if (StringUtils.isNotEmpty(name)) {
            ISTSClientConfig config = configs.remove(name);
            // Only a name present in the map leads to a store delete; an empty or unknown name
            // does nothing.
            if (config != null) {
                logger.trace("0050.0360", name);
                configStore.delete(name);
            }
        }
    }

    @Override
    public void updateConfig(String name, ISTSClientConfig config) {
        if (config != null) {
            logger.trace("0050.0361", name);            
            ISTSClientConfig existingCfg = configs.get(name);
            if (existingCfg != null) {
                deleteConfig(name);
            }
            // The old entry is removed under the given name but the new one is added under the
            // config's own name, so updateConfig("a", cfg named "b") drops "a" from map and store
            // and then stores "b".
            String cfgName = config.getName();
            configs.put(cfgName, config);
            configStore.store(config);
        }
    }

    public void setConfigStore(ISTSClientConfigStore configStore) {
        this.configStore = configStore;
    }
}
