package com.zallador.pg.security.ws.saml;

import java.util.Collection;

/**
 * STS client configuration store
 */
public interface ISTSClientConfigStore extends ILogger {
  /**
   * Deletes STS client configuration with the given name
   * 
   * @param name
   *            - configuration name
   */
  public void delete(String name);

  /**
   * Stores the given STS client configuration
   * 
   * @param config
   *            - {@link ISTSClientConfig} object
   */
  public void store(ISTSClientConfig config);

  /**
   * Loads STS client configurations from persistent store
   * 
   * @return configuration list
   */
  public Collection<ISTSClientConfig> load();
}
