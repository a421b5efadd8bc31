package com.zallador.pg.security.ws.saml;

import java.util.Collection;

/**
 * STS client configuration manager
 */
public interface ISTSClientConfigManager extends ILogger {
  /**
   * Retrieves configuration with given name
   * 
   * @param name
   *            - configuration name
   * @return {@link ISTSClientConfig} object
   */
  public ISTSClientConfig getConfig(String name);

  /**
   * Retrieves all STS client configurations
   * 
   * @return configuration list
   */
  public Collection<ISTSClientConfig> getAllConfigs();

  /**
   * Deletes STS client configuration with the given name
   * 
   * @param name
   *            - configuration name
   */
  public void deleteConfig(String name);

  /**
   * Updates/creates STS client configuration with the given name
   * 
   * @param name
   *            - configuration name
   * @param config
   *            - {@link ISTSClientConfig} object
   */
  public void updateConfig(String name, ISTSClientConfig config);
}
