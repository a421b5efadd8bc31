package com.zallador.pg.pgmen;

import java.io.Serializable;

/**
 * This class determine the scope (i.e. the api, the resource path and the method) the policy will be registered to.
 *
 */
public class RuntimeScope implements Serializable {
  private static final long serialVersionUID = 1L;
  private String apiID;
  private String resourcePath;
  private String method;
  
  public RuntimeScope(String apiID, String resourcePath, String method) {
    this.apiID = apiID;
    this.resourcePath = resourcePath;
    this.method = method;
  }

  public String getApiID() {
    return apiID;
  }

  public String getResourcePath() {
    return resourcePath;
  }

  public String getMethod() {
    return method;
  }
  
  @Override
  public String toString() {
    // With apiID "a1", path "/pets" and method "GET" this gives "a1_/pets_GET", or "a1_/pets"
    // without a method. A null path appears as "null".
    if(this.method != null)
      return apiID+"_"+resourcePath+"_"+method;
    else
      return apiID+"_"+resourcePath;
  }
}
