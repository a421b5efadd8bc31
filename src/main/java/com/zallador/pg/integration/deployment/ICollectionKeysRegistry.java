package com.zallador.pg.integration.deployment;

import java.util.Set;

/**
 * API that allows access to the registry that maps service keys to a set of keys
 * (e.g., Consumer Application keys, Registered Consumer Name keys)
 */
public interface ICollectionKeysRegistry {
  
  /**
   * Fixed name of the registry, kept as one constant so every caller uses the same string.
   */
  public static final String DEFAULT_NAME = "collectionKeysRegistry";
  
  /**
   * Query the number of mapped collections in the registry
   * @return the number of mapped collections in the registry
   */
  int collectionKeysCount();

  /**
   * Query the number of keys in a collection given its service key
   * @param inServiceKey the service key whose collection's keys we want count
   * @return the number of keys in the service's collection
   */
  int collectionKeysCount(String inServiceKey);

  /**
   * Provide the keys in a collection given its service key
   * @param inServiceKey the service key whose collection's keys we want
   * @return the keys in the service's collection
   */
  Set<String> keysForService(String inServiceKey);

  /**
   * Provide the set of service keys that point to collections stored in
   * the registry
   * @return the service keys of collections in the registry
   */
  Set<String> servicesWithKeys();

}
